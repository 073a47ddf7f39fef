/*
 * Settings screen that restores two mobile-data toggles from shared preferences, shows the app
 * cache size in megabytes, and routes taps on its rows to profile, teacher application, sharing,
 * feedback, about, cache clearing and logout. Both the initial restore and later toggle changes go
 * through switchMobileDataLoading, which writes the preference and sets the button together.
 * Clearing the cache deletes the cache directory recursively with deleteDir, then recomputes the
 * shown size through getCache and formatSizeInfo. Logout clears the user and, one second later,
 * finishes with RESULT_OK to the caller that opened the screen through show.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request code passed by show, so the caller's onActivityResult can tell this screen's
     * RESULT_OK (sent after logout) from other results.
     */
    public static final int REQUEST_CODE_SETTINGS = 7;
    private ToggleButton mobileWatchingSwitch;
    private ToggleButton mobileDownloadingSwitch;
    /**
     * Shows the cache size as a bare megabyte number with one decimal, without a unit.
     */
    private TextView cacheSize;
    private UserInfo userInfo;
    private TextView nickname;
    private SimpleDraweeView userAvatar;

    public static void show(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        userInfo = UserInfo.getInstance();
        userAvatar = (SimpleDraweeView) findViewById(R.id.user_avatar);
        nickname = (TextView) findViewById(R.id.nickname);
        mobileWatchingSwitch = (ToggleButton) findViewById(R.id.mobile_watching_switch);
        mobileDownloadingSwitch = (ToggleButton) findViewById(R.id.mobile_download_switch);
        // Listeners are attached before the stored state is restored, so if setChecked below
        // changes a button's state, onCheckedChanged fires and writes the same key and value
        // again.
        mobileWatchingSwitch.setOnCheckedChangeListener(this);
        mobileDownloadingSwitch.setOnCheckedChangeListener(this);
        // Both switches default to off when no preference has been saved yet.
        boolean enable = SharedPreferencesUtil.getBoolean("enable_mobile_watching", false);
        switchMobileDataLoading(mobileWatchingSwitch, "enable_mobile_watching", enable);
        enable = SharedPreferencesUtil.getBoolean("enable_mobile_downloading", false);
        switchMobileDataLoading(mobileDownloadingSwitch, "enable_mobile_downloading", enable);

        cacheSize = (TextView) findViewById(R.id.cache_size);
        cacheSize.setText(getCache());

        findViewById(R.id.profile_panel).setOnClickListener(this);
        findViewById(R.id.feedback_item).setOnClickListener(this);
        findViewById(R.id.about_item).setOnClickListener(this);
        findViewById(R.id.clear_item).setOnClickListener(this);
        findViewById(R.id.logout_button).setOnClickListener(this);
        findViewById(R.id.share_app).setOnClickListener(this);
        findViewById(R.id.apply_teacher).setOnClickListener(this);
    }

    /**
     * Saves first, then updates the button, so the preference is already written by the time any
     * checked-change listener runs.
     */
    private void switchMobileDataLoading(ToggleButton toggleButton, String key, boolean enable) {
        SharedPreferencesUtil.saveBoolean(key, enable);
        toggleButton.setChecked(enable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Avatar and nickname are reloaded on every start rather than once in onCreate, so values
        // saved while another screen was in front appear on return.
        ImageLoader.loadImageAsync(userAvatar, SharedPreferencesUtil.getString("avatar", ""));
        nickname.setText(SharedPreferencesUtil.getString("nickname", ""));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_panel:
                ProfileActivity.show(this);
                break;

            case R.id.apply_teacher:
                Intent intent = new Intent(this,ApplyTeacherActivity.class);
                startActivity(intent);
                break;

            case R.id.share_app:
                SnsUtil.postShare(this, SnsUtil.ShareScene.APP, null, null);
                break;

            case R.id.feedback_item:
                FeedbackActivity.show(this, feedbackDelegate);
                break;

            case R.id.about_item:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.clear_item:
                clearCache();
                break;

            case R.id.logout_button:
                logout();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any button other than the download switch falls back to the watching key.
        String key = "enable_mobile_watching";
        if (mobileDownloadingSwitch == buttonView) {
            key = "enable_mobile_downloading";
        }
        switchMobileDataLoading((ToggleButton) buttonView, key, isChecked);
    }

    private void logout() {
        // User data is cleared immediately, and the progress dialog stays up for a fixed 1000 ms
        // before the screen closes.
        MicroLessonApplication.logout(null);
        ProgressUtil.show(this,"登出中...");
        UserInfo.clear();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.dismiss();
                // RESULT_OK reaches the activity that started this screen with
                // REQUEST_CODE_SETTINGS.
                setResult(RESULT_OK);
                finish();
            }
        },1000);
    }

    /**
     * Adds the length of each direct entry of the app cache directory and converts the total to
     * megabytes.
     */
    public String getCache() {
        long cacheSize = 0;
        File cacheDirectory = getCacheDir();
        File[] files = cacheDirectory.listFiles();
        for (File f : files) {
            cacheSize += f.length();
        }
        return formatSizeInfo(cacheSize);
    }

    private void clearCache() {
        try {
            final File cache = getCacheDir();
            if (cache != null && cache.isDirectory()) {
                // This also deletes the cache directory itself, not only its contents.
                deleteDir(cache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The size is recomputed after deletion so the label shows what remains.
        cacheSize.setText(getCache());
        cacheSize.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted through the label's view with a 300 ms delay, so it runs on the UI thread
                // after the label update.
                ToastUtil.show(getString(R.string.clear_cache_successfully));
            }
        },300L);

    }

    /**
     * Deletes depth-first: each child, recursively, before the directory itself. It stops at the
     * first child that fails and returns false. It returns true only when dir itself was removed,
     * and false for null. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        boolean deleted = false;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return deleted;
                }
            }
        }

        if (dir != null && dir.delete()) {
            deleted = true;
        }

        return deleted;
    }


    static final class StorageSize {
        public static final int KILO = 1024;
        public static final int MEGA = KILO * KILO;
        /**
         * GIGA is 1,073,741,824, which still fits in an int (maximum 2,147,483,647).
         */
        public static final int GIGA = KILO * MEGA;
    }


    /**
     * Divides bytes by MEGA (1,048,576) and keeps one decimal. For example, 1,572,864 bytes gives
     * 1.5 and is returned as "1.5".
     */
    static String formatSizeInfo(double size) {
        DecimalFormat df = new DecimalFormat("0.0");
        double megaSize = size / StorageSize.MEGA;
        return df.format(megaSize);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    //反馈功能的回调
    FeedbackActivity.FeedbackDelegate feedbackDelegate = new FeedbackActivity.FeedbackDelegate() {

        @Override
        public String title() {
            return getString(R.string.comments_label);
        }

        @Override
        public String hint() {
            return getResources().getString(R.string.advise);
        }

        @Override
        public Spanned foot() {
            String foot = "好学用户交流QQ群:<font color=#FF6765>100000000</font>, 暗号:好好学,天天向上" +
                    "<br>官方微信公众号 : <font color=#FF6765>studyofficial</font>"+
                    "<br>官方网站 : <font color=#FF6765>www.studyapp.example</font>";
            // Html.fromHtml turns the font color tags into colored spans and the br tags into line
            // breaks.
            return Html.fromHtml(foot);
        }

        @Override
        public void onSubmit(Activity activity, String content) {
            // Empty or null content is rejected locally with a toast and never sent.
            if(TextUtils.isEmpty(content)) {
                ToastUtil.show(getString(R.string.invalid_submit_content));
            } else {
                NetApi.postAdvise(content, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        // On success, the server's own message text is shown to the user.
                        ToastUtil.show(result.message);
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
            }
        }
    };

}
