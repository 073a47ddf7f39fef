/*
 * Hosts a single BindingFragment for binding a mobile number, opened through checkToShowBinding
 * only when the current user's stored mobile fails a local check.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.BindingFragment;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;

public class BindingActivity extends BaseFragmentActivity {

    public static void checkToShowBinding(Activity activity) {

        // A valid number starts nothing, so callers can call this on every entry.
        if (!verifyMobile()) {
            Intent intent = new Intent(activity, BindingActivity.class);
            activity.startActivity(intent);
        }
    }

    private static boolean verifyMobile() {
        return checkMobileLocally(UserInfo.getInstance().mobile);
    }

    private static boolean checkMobileLocally(String mobile) {
        // The check is by length only: null or empty fails, and any 11-character string passes,
        // whether or not it is all digits.
        if (TextUtils.isEmpty(mobile)) return false;
        if (mobile.length() != 11) return false;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            BindingFragment fragment = new BindingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "mobile-bind")
                    .commitAllowingStateLoss();
        }
    }
}
