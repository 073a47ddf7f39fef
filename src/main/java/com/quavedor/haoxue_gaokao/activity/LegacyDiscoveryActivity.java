/*
 * Opens the subjects grid at a category number: show puts the int into the intent, and onCreate
 * passes it to DiscoveryFragment.show on first creation.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.DiscoveryFragment;

/**
 * Hosts DiscoveryFragment, the subjects grid, starting on the given category.
 */
public class LegacyDiscoveryActivity extends BaseFragmentActivity {
    private static final String PARAM_KEY_TYPE = "type";

    public static void show(Activity activity, int type) {
        activity.startActivity(new Intent(activity, LegacyDiscoveryActivity.class).putExtra(PARAM_KEY_TYPE, type));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        if (savedInstanceState == null) {
            // A missing extra reads as 0, so starting this screen without show opens category 0.
            DiscoveryFragment.show(this, getIntent().getIntExtra(PARAM_KEY_TYPE, 0));
        }
    }
}
