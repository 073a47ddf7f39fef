/*
 * Answers connectivity questions from ConnectivityManager's active network. It also gates
 * mobile-data use behind a per-feature flag stored through SharedPreferencesUtil. When that flag
 * is off on mobile data, allowMobileDownloading shows a dialog offering SettingsActivity and
 * returns false at once, so callers must stop rather than wait for the dialog.
 */
package com.quavedor.haoxue_gaokao.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.SettingsActivity;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;

public class NetworkUtil {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Being connected is not enough: the active network must be the mobile type, so Wi-Fi
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True off mobile data, and on mobile data when the user allowed it under the given settings
     * key ("enable_mobile_watching" or "enable_mobile_downloading"); otherwise it asks the user to
     * allow it in the settings.
     */
    public static boolean allowMobileDownloading(final Context context, String settingKey) {
        // No connection at all also returns true here, because only a mobile connection is tested.
        // A key that was never saved counts as not allowed.
        if (!isMobileNetworkConnected(context) || SharedPreferencesUtil.getBoolean(settingKey, false)) {
            return true;
        }
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setDialogBody(context.getString(R.string.mobile_network_disabled));
        dialog.setEnterText(context.getString(R.string.go_to_settings));
        dialog.setCancelText(context.getString(R.string.cancel));
        // The dialog closes before the settings open. Nothing re-runs the caller's action after
        // the user changes the setting.
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.startActivity(new Intent(context, SettingsActivity.class));
            }
        });
        dialog.show();
        return false;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager is read the same as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
