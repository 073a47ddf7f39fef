/*
 * Shows the about screen: a styled contact footer, the app version, an update-check link, and a
 * hidden dialog listing version, account, channel and device values read from shared preferences.
 * onCreate wires both click handlers, and the tap counter field is the only state kept between
 * clicks.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.update.ApkUpdater;
import com.quavedor.haoxue_gaokao.util.PackageUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;

public class AboutActivity extends BaseActivity {
    private TextView version;
    private TextView footTip;
    private TextView checkUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        version = (TextView) findViewById(R.id.version);
        footTip = (TextView) findViewById(R.id.footer_tip);
        checkUpdate = (TextView) findViewById(R.id.check_update);
        // Html.fromHtml turns the font tags into coloured spans and each br into a line break, so
        // the footer renders as three lines.
        String foot = "好学用户交流QQ群:<font color=#FF6765>100000001</font>,  暗号 : 好好学,天天向上<br>客服电话 : <font color=#FF6765>400-000-0000</font><br>官方网站 : <font color=#FF6765>www.study-app.example</font>";
        footTip.setText(Html.fromHtml(foot));
        version.setText("V " + PackageUtil.getVersionName());

        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress indicator is raised before the check starts, so the user sees
                // activity while ApkUpdater works.
                ProgressUtil.show(AboutActivity.this, "");
                new ApkUpdater().checkToUpdate(AboutActivity.this, true);
            }
        });

        // The debug text is built once here, so values stored after the screen opens do not appear
        // until the activity is recreated; final lets the click listener below capture it.
        final StringBuilder contentBuilder = new StringBuilder("Wohahaha...\n");
        contentBuilder.append("version_code: ").append(PackageUtil.getVersionCode()).append("\n")
                .append("version_name: ").append(PackageUtil.getVersionName()).append("\n")
                .append("uid: ").append(SharedPreferencesUtil.getString("uid", "")).append("\n")
                .append("token: ").append(SharedPreferencesUtil.getString("token", "")).append("\n")
                .append("channel: ").append(SharedPreferencesUtil.getString("UMENG_CHANNEL", "")).append("\n")
                .append("media: ").append(SharedPreferencesUtil.getString("media_id", "")).append("\n")
                .append("udid: ").append(SharedPreferencesUtil.getString("device_id", "")).append("\n")
                .append("jpush_id: ").append(SharedPreferencesUtil.getString("jpush_register_id", ""));

        // Tapping the icon more than ten times shows the debug info dialog
        findViewById(R.id.about_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconTapCount++;
                // The dialog opens on the 11th tap: taps 1 to 10 do nothing, tap 11 shows it and
                // sets the count back to 0, so another 11 taps are needed to open it again.
                if (iconTapCount > 10) {
                    iconTapCount = 0;
                    CustomDialog dialog = new CustomDialog(AboutActivity.this);
                    dialog.setDialogBody(contentBuilder.toString());
                    dialog.setEnterText("确定");
                    dialog.show();
                }
            }
        });
    }


    /**
     * Counts icon taps across clicks for the lifetime of this activity instance, starting at 0.
     */
    private int iconTapCount;
}
