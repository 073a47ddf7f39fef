/*
 * Collects a nickname, a sex and one of four groups on a sign-up screen, then stores them and
 * signals that login can proceed. The seek bar picks the group: when the user lets go, its
 * position snaps to one of four fixed stops, which also highlights the matching label and swaps
 * the picture. Taps on the two sex icons set the sex field. The start button checks the nickname,
 * copies the three choices into the shared UserInfo instance, saves it and uploads it.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.util.ToastUtil;

/**
 * 身份选择
 */
public class IdentityFragment extends Fragment implements View.OnClickListener {

    private ImageView selectedBoyIcon;
    private ImageView selectedGirlIcon;
    private TextView students;
    private TextView collegeStudents;
    private TextView staff;
    private TextView others;
    private SeekBar identitySetting;
    /**
     * Starts as STUDENT to match the seek bar's first stop. It is saved as its ordinal, so the
     * order of the Group declaration decides the stored number.
     */
    private UserInfo.Group group = UserInfo.Group.STUDENT;
    private ImageView identityPicture;
    private EditText nicknameInput;
    /**
     * 0 until an icon is tapped, then 1 for boy and 2 for girl; a 0 is turned into 1 on save.
     */
    private int sex;

    /**
     * Pops every back-stack entry first, so this screen sits on the base content only; it is added
     * without going on the back stack itself.
     */
    public static void show(FragmentActivity activity) {
        //回退至首页
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new IdentityFragment()).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Toggles the soft keyboard as the fragment is created, ready for the nickname field.
        super.onCreate(savedInstanceState);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_identity, null);
        rootView.findViewById(R.id.start).setOnClickListener(this);

        identityPicture = (ImageView) rootView.findViewById(R.id.identity_picture);

        selectedBoyIcon = (ImageView) rootView.findViewById(R.id.selected_boy);
        selectedGirlIcon = (ImageView) rootView.findViewById(R.id.selected_girl);
        selectedBoyIcon.setOnClickListener(this);
        selectedGirlIcon.setOnClickListener(this);
        students = (TextView) rootView.findViewById(R.id.students);
        collegeStudents = (TextView) rootView.findViewById(R.id.college_students);
        staff = (TextView) rootView.findViewById(R.id.staff);
        others = (TextView) rootView.findViewById(R.id.others);

        identitySetting = (SeekBar) rootView.findViewById(R.id.identity_setting);
        nicknameInput = (EditText) rootView.findViewById(R.id.nick_name);
        nicknameInput.setFocusable(true);
        // Progress 2 is the first of the four stops used in onStopTrackingTouch, the student
        // position.
        identitySetting.setProgress(2);
        identitySetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only the release is handled, so the bar moves freely while dragged and snaps once
            // the finger lifts.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int seekProgress = identitySetting.getProgress();
                // Thresholds 17, 50 and 82 split the bar between the stops 2, 34, 66 and 98. For
                // example, a release at 40 is not below 17 but is below 50, so it becomes
                // COLLEGE_STUDENT and the bar snaps to 34.
                if (seekProgress < 17) {
                    // group must be set before setIdentity, because setIdentity reads it to pick
                    // the picture.
                    group = UserInfo.Group.STUDENT;

                    setIdentity(2, students);
                } else if (seekProgress < 50) {
                    group = UserInfo.Group.COLLEGE_STUDENT;

                    setIdentity(34, collegeStudents);
                } else if (seekProgress < 82) {
                    group = UserInfo.Group.STAFF;

                    setIdentity(66, staff);
                } else {
                    group= UserInfo.Group.OTHERS;

                    setIdentity(98, others);
                }
            }
        });

        return rootView;
    }

    /**
     * Moves the bar to the stop and greys all four labels before coloring the chosen one, so only
     * one label stands out. The picture comes from the group field set by the caller.
     */
    private void setIdentity(int progress, TextView selected) {
        identitySetting.setProgress(progress);
        students.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        collegeStudents.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        staff.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        others.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        selected.setTextColor(getResources().getColor(R.color.background_color_blue));
        identityPicture.setBackgroundResource(group.pictureResId());
    }

    private void saveProfileEditorInfo() {
        String nickname=nicknameInput.getText().toString().trim();
        // A nickname that is empty after trimming only shows a toast, and nothing is saved.
        if(TextUtils.isEmpty(nickname)){
            ToastUtil.show("请输入您的称呼");
        }else{
            // With neither icon tapped, the profile is saved as sex 1, the same as choosing boy.
            if (sex == 0) {
                sex = 1;
            }
            UserInfo userInfo=UserInfo.getInstance();
            userInfo.nickname = nickname;
            userInfo.sex = sex;
            userInfo.groups= group.ordinal();

            // Persists locally, then uploads with a null callback, so the login notice below goes
            // out without looking at the upload's outcome.
            UserInfo.save();
            NetApi.uploadUserInfo(null);
            //通知登录就绪
            AuthenticationActivity.notifyLoginReady(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                saveProfileEditorInfo();
                break;
            case R.id.selected_boy:
                switchSex(true, false);
                break;
            case R.id.selected_girl:
                switchSex(false, true);
                break;
        }
    }

    /**
     * Callers pass exactly one true flag. The flags also drive the icons' selected states, so the
     * tapped icon is marked and the other cleared.
     */
    private void switchSex(boolean boy, boolean girl) {
        if(boy) {
            sex = 1;
        } else if(girl) {
            sex = 2;
        }

        selectedBoyIcon.setSelected(boy);
        selectedGirlIcon.setSelected(girl);
    }
}
