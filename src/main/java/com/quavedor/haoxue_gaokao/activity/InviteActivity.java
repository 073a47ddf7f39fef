/*
 * Opens the invite screen for one course: show puts the Course into the intent as a parcelable
 * extra, and onCreate hands it to InviteFragment.show on first creation.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.InviteFragment;
import com.quavedor.haoxue_gaokao.http.bean.Course;

/**
 * Hosts InviteFragment: invite a friend to learn the course for free together.
 */
public class InviteActivity extends BaseFragmentActivity {
    private static final String PARAM_KEY_COURSE = "course";

    public static void show(Activity activity, Course course) {
        activity.startActivity(new Intent(activity, InviteActivity.class).putExtra(PARAM_KEY_COURSE, course));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // After a recreation savedInstanceState is non-null and the framework restores the
        // fragments it had, so the fragment is shown only on first creation.
        if (savedInstanceState == null) {
            InviteFragment.show(this, (Course) getIntent().getParcelableExtra(PARAM_KEY_COURSE));
        }
    }
}
