/*
 * Shows the outcome of the launch game. show passes distance and percent as arguments, onCreate
 * reads them back, and onCreateView renders an HTML summary. The teacher count in it comes from a
 * random total scaled by the percent. The retry button pops back to the game, and the end button
 * finishes the activity.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;

import java.util.Random;

public class LaunchingResultFragment extends Fragment implements View.OnClickListener {

    private static final String ARGS_KEY_DISTANCE = "distance";
    private static final String ARGS_KEY_PERCENT = "percent";

    // feedback data
    private int distance;
    private int percent;

    private View rootView;

    public static void show(FragmentActivity activity, int distance, int percent) {
        Fragment fragment = new LaunchingResultFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_DISTANCE, distance);
        args.putInt(ARGS_KEY_PERCENT, percent);
        // Added to the back stack, so back or retry reverses this replace and brings the launch
        // screen back. Its onCreateView then starts the countdown again.
        fragment.setArguments(args);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("launching-game-result")
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Relies on the arguments bundle that show sets; the reads have no null check.
        distance = args.getInt(ARGS_KEY_DISTANCE);
        percent = args.getInt(ARGS_KEY_PERCENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_launching_result, null);
        ((TextView) rootView.findViewById(R.id.mileage)).setText(getMileage());
        rootView.findViewById(R.id.retry_button).setOnClickListener(this);
        rootView.findViewById(R.id.end_game).setOnClickListener(this);
        return rootView;
    }

    /**
     * Returns a random total from 199 to 998 on each call.
     */
    private int getTeacherSum() {
        return new Random().nextInt(800) + 199;
    }

    public Spanned getMileage() {
        // For example, a total of 500 and a percent of 49 give 500 * 49 / 100 = 245 teachers.
        // Html.fromHtml turns the br tags into line breaks.
        String text = "约讲号本次飞行 <big color=#FF6765>" + distance + "</big> 公里<br>" +
                "将你的约讲传送给了<br><big color=#FF6765>" + (getTeacherSum() * percent / 100) +
                "</big> 位老师<br>占老师总数的 <big color=#FF6765>" + percent + "</big>%";
        return Html.fromHtml(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry_button:
                getActivity().onBackPressed();
                break;
            case R.id.end_game:
                getActivity().finish();
                break;
            default:
                break;

        }
    }

}
