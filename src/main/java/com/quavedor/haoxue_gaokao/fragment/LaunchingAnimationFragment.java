/*
 * Runs a timed rocket-launch mini game. A countdown timer steps a circular progress view through
 * jittered levels, and the progress listener records the distance and posts the speed readout. A
 * launch, from the timer's end or the button, flies the rocket off and opens
 * LaunchingResultFragment with the last distance and percent. Shared fields tie these together:
 * index picks the next level, distance and percent hold the values to report, and launched stops
 * the flight from starting twice. The countdown starts in onCreateView and is cancelled in
 * onDestroyView.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.quavedor.haoxue_gaokao.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Random;

public class LaunchingAnimationFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = LaunchingAnimationFragment.class.getSimpleName();
    static final long MILLIS_IN_FUTURE = 20 * 1000; // total 20s
    static final long CD_INTERVAL = 300;
    /**
     * Progress is measured on this scale, and conversions to and from percent use integer
     * division, so they truncate.
     */
    static final int PROGRESS_MAX_VALUE = 1919;
    static final int MSG_WHAT_UPDATE_SPEED = 1;

    private TextView speedBoard;
    private View rocket;
    private CircleProgressView circleProgressView;
    private boolean launched;

    // feedback data
    private int distance;
    private int percent;

    private View rootView;

    public static void show(FragmentActivity activity) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new LaunchingAnimationFragment())
                .commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_launching_platform, null);
        speedBoard = (TextView) rootView.findViewById(R.id.speed_value);
        rocket = rootView.findViewById(R.id.rocket);
        circleProgressView = (CircleProgressView) rootView.findViewById(R.id.circleView);
        circleProgressView.setMaxValue(PROGRESS_MAX_VALUE);
        circleProgressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(float value) {
                distance = (int) value;
                updateSpeed(value);
            }
        });
        rootView.findViewById(R.id.launch_button).setOnClickListener(this);
        countDownTimer.start();
        return rootView;
    }

    int levelCount = -1;

    /**
     * Caches the number of levels, six, on first use. levelCount starts at -1, so the first call
     * fills it.
     */
    int getLevelCount() {
        if (levelCount <= 0) {
            levelCount = ProgressLevel.values().length;
        }
        return levelCount;
    }

    /**
     * Maps a tick index onto the levels in a cycle and scales the level's percent to the progress
     * range with integer math. For example, a real level of 50 gives 50 * 1919 / 100 = 959.
     */
    int getProgressValue(int index) {
        return ProgressLevel.values()[index % getLevelCount()].getRealLevel() * PROGRESS_MAX_VALUE / 100;
    }

    private int index = 0;
    /**
     * Ticks every 300 ms for 20 s. Each tick advances index, so the levels run LEVEL_0 to LEVEL_5
     * and then start over.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(MILLIS_IN_FUTURE, CD_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            int progressValue = getProgressValue(index ++);
            // Each animated move lasts one tick interval, so it spans the time until the next
            // tick.
            circleProgressView.setValueAnimated(progressValue, CD_INTERVAL);
            // percent is recomputed from the already truncated progress value. For example, 959
            // gives 95900 / 1919 = 49, not 50.
            percent = (progressValue * 100) / PROGRESS_MAX_VALUE;
        }

        @Override
        public void onFinish() {
            launch();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start so the view can launch again when it comes back from the back
        // stack.
        launched = false;
    }

    /**
     * Cancels the countdown so no further tick moves the ring during the flight. The fade and the
     * rise run together for 2.5 s, and only when they end is the rocket hidden and the result
     * screen shown.
     */
    private void launch() {
        if (!launched) {
            countDownTimer.cancel();

            AnimatorSet animatorSet = new AnimatorSet();
            ValueAnimator fadeOut = ObjectAnimator.ofFloat(rocket, "alpha", 0);
            fadeOut.setDuration(2500);
            ValueAnimator translationY = ObjectAnimator.ofFloat(rocket, "translationY", -1200);
            translationY.setDuration(2500).setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rocket.setVisibility(View.GONE);
                    // The result gets distance and percent as they stand when the flight ends, not
                    // when launch was called.
                    LaunchingResultFragment.show(getActivity(), distance, percent);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.playTogether(fadeOut, translationY);
            animatorSet.start();
            launched = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the countdown again.
        countDownTimer.cancel();
    }

    /**
     * Bound to the main looper, so the speed text is set on the UI thread whichever thread sends
     * the message.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_UPDATE_SPEED:
                    speedBoard.setText("" + msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The speed travels in arg1 as a truncated int and is shown one interval later, so the readout
     * trails the ring by 300 ms.
     */
    private void updateSpeed(float value) {
        Message message = uiHandler.obtainMessage(MSG_WHAT_UPDATE_SPEED, (int) value, 0);
        uiHandler.sendMessageDelayed(message, CD_INTERVAL);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.launch_button:
                launch();
                break;
            default:
                break;
        }
    }

    /**
     * Target percentages for the progress ring. getRealLevel jitters the middle ones.
     */
    enum ProgressLevel {
        LEVEL_0{
            @Override
            int levelInPercent() {
                return LEVEL_ZERO;
            }
        }, LEVEL_1{
            @Override
            int levelInPercent() {
                return 20;
            }
        }, LEVEL_2{
            @Override
            int levelInPercent() {
                return 40;
            }
        }, LEVEL_3{
            @Override
            int levelInPercent() {
                return 60;
            }
        }, LEVEL_4{
            @Override
            int levelInPercent() {
                return 80;
            }
        }, LEVEL_5{
            @Override
            int levelInPercent() {
                return LEVEL_MAX;
            }
        };

        private static final int LEVEL_MAX = 100;
        private static final int LEVEL_ZERO = 0;

        abstract int levelInPercent();

        /**
         * Levels 0 and 100 are returned exactly. Any other level gets nextInt(5) - 10 added, an
         * offset from -10 to -6, so 20 becomes 10 to 14 and 80 becomes 70 to 74. The check below
         * keeps results from going under 0.
         */
        int getRealLevel() {
            int level = levelInPercent();
            switch (level) {
                case LEVEL_MAX:
                case LEVEL_ZERO:
                    break;
                default:
                    level += new Random().nextInt(5) - 10;
                    break;
            }
            if (level <= 0) {
                level = 0;
            }
            return level;
        }
    }
}
