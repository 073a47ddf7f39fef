/*
 * Checks the server for a newer app version, at most once a day unless forced, and shows a dialog
 * about it. checkToUpdate() runs the check when forced or when the saved timestamp is more than a
 * day old. A successful response is parsed into ApkInfo, passed to showUpdateDialog(), and then
 * the timestamp is saved, even if no dialog appears. A newer server version_code gets a dialog
 * whose confirm button starts ApkDownloadTask. A forced check with no newer version gets a tip
 * dialog that only closes; otherwise nothing is shown.
 */
package com.quavedor.haoxue_gaokao.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.ApkInfo;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.PackageUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;

public class ApkUpdater {

    private static final String TIME_STAMP = "last_check_update_timestamp";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY_TIME_MILLIS = 86400000L;
    private Activity context;
    private CustomDialog updateDialog;
    private View.OnClickListener onClickListener;

    public void checkToUpdate(Activity context, boolean forceUpdate) {
        this.context = context;
        if (forceUpdate || noCheckForOneDay()) {
            doCheckToUpdate(context, forceUpdate);
        }
    }

    private boolean noCheckForOneDay() {
        // A missing or unparseable stored value stays 0, which is always more than a day ago, so
        // the check then runs.
        Long lastTimestamp = 0L;
        try {
            lastTimestamp = Long.parseLong(SharedPreferencesUtil.getString(TIME_STAMP, "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Strictly greater: a value saved exactly 86,400,000 ms ago still skips the check.
        return System.currentTimeMillis() - lastTimestamp > ONE_DAY_TIME_MILLIS;
    }

    private void doCheckToUpdate(Activity context, final boolean forceUpdate) {
        this.context = context;
        NetApi.getUpdateInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                final ApkInfo apkInfo = JsonUtil.json2Bean(result.info, ApkInfo.class);
                showUpdateDialog(apkInfo, forceUpdate);
                // Saved only on success, so a failed request is retried on the next call instead
                // of waiting a day.
                SharedPreferencesUtil.saveString(TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }


    private void showUpdateDialog(final ApkInfo apkInfo, boolean forceUpdate) {
        updateDialog = new CustomDialog(context);
        boolean gotNewVersion = false;
        // A non-numeric version_code throws NumberFormatException, which is not caught here.
        // Server "15" against installed 14 counts as new.
        if (Integer.parseInt(apkInfo.version_code) > PackageUtil.getVersionCode()) {
            gotNewVersion = true;
        }

        if (forceUpdate || gotNewVersion) {
            // The forced case without a newer version sets no cancel text and closes on confirm.
            if (!gotNewVersion) {
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        safeDismissingDialog(updateDialog);
                    }
                };
                updateDialog.setDialogBody(context.getResources().getString(R.string.new_version_tip));
            } else {
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download uses the application context, so it keeps running after the
                        // dialog closes.
                        new ApkDownloadTask(apkInfo).download();
                        ToastUtil.show("开始下载...");
                        safeDismissingDialog(updateDialog);
                    }
                };
                updateDialog.setCancelText(context.getResources().getString(R.string.cancel));
                updateDialog.setDialogBody(apkInfo.message);
            }

            updateDialog.setTitle(apkInfo.title);
            updateDialog.setEnterText(context.getResources().getString(R.string.sure));
            updateDialog.setOnClickListener(onClickListener);
            safeShowingDialog(updateDialog);
        }
    }

    private void safeShowingDialog(Dialog dialog) {
        // The null checks and catch keep a failed show or dismiss, such as when the activity
        // window is gone, from crashing the app.
        if (dialog != null && context != null) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void safeDismissingDialog(Dialog dialog) {
        if (dialog != null && context != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
