/*
 * Routes app launch: on the very first start it shows the guide fragment inside a container
 * layout, and otherwise goes straight to AuthenticationActivity.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.jpush.android.api.JPushInterface;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.GuideFragment;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

public class StartActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (firstLaunch()) {
            setContentView(R.layout.activity_container);
            GuideFragment.show(this);
        } else {
            AuthenticationActivity.show(this);
        }
    }

    /**
     * Reads the "first_start" flag, defaulting to true, and clears it at once, so the guide
     * appears on only one launch even if the user leaves it early.
     */
    private boolean firstLaunch() {
        boolean firstLaunch = SharedPreferencesUtil.getBoolean("first_start", true);
        if (firstLaunch) {
            SharedPreferencesUtil.saveBoolean("first_start", false);
        }
        return firstLaunch;
    }

    /**
     * Resume and pause are reported to the JPush SDK alongside the activity lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
