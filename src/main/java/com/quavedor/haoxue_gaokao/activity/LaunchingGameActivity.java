/*
 * Shows the launch animation by setting a bare container layout and letting
 * LaunchingAnimationFragment.show attach itself to this activity.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.LaunchingAnimationFragment;

public class LaunchingGameActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        LaunchingAnimationFragment.show(this);
    }
}
