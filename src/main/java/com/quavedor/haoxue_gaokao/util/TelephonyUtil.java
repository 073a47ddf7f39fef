/*
 * Reads device identifiers from TelephonyManager, WifiManager and Settings.Secure through the
 * application context. getUDID returns the id stored under the preference key device_id. If none
 * is stored, it generates one once with getUniqueDeviceId and saves it, so later calls return the
 * same string even if the underlying identifiers change.
 */
package com.quavedor.haoxue_gaokao.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;

import java.util.UUID;

public class TelephonyUtil {

    private static Context getContext() {
        return MicroLessonApplication.getAppContext();
    }

    public static String getUniqueDeviceId() {
        final TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never see null.
        tmDevice = "" + tm.getDeviceId();
        // With no SIM the serial part is the empty string rather than a queried value.
        tmSerial = tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT ? "" : "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString( getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash forms the most significant 64 bits. The low 64 bits are the device
        // id hash shifted left by 32, ORed with the serial hash widened to long.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public static String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static String getIMSI() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simNumber = "";
        // With no SIM the method returns "", otherwise whatever getSimSerialNumber returns.
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            // 取出SIM卡序列号
            simNumber = telephonyManager.getSimSerialNumber();
        }
        return simNumber;
    }

    public static String getMacAddress() {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Returns "" when there is no connection info.
        return wifiInfo != null ? wifiInfo.getMacAddress() : "";
    }

    public static String getUDID() {
        String udid = SharedPreferencesUtil.getString("device_id", "");

        // Both a missing key (the "" default) and a stored empty value lead to regeneration and a
        // fresh save.
        if (TextUtils.isEmpty(udid)) {
            udid = getUniqueDeviceId();
            SharedPreferencesUtil.saveString("device_id", udid);
        }

        return udid;
    }
}
