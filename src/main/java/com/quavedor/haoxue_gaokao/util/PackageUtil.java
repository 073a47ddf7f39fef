/*
 * Caches the app's own version name, version code and package name in static fields, loaded lazily
 * from PackageManager via the application context. A getter that finds its field unset calls
 * getPackageInfo, which fills all three fields at once. isInstallApp checks a package name against
 * the names of all installed packages.
 */
package com.quavedor.haoxue_gaokao.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

    private static PackageManager packageManager;

    /**
     * -1 marks the code as not yet loaded, and getVersionCode retries the lookup while it stays
     * negative.
     */
    private static int versionCode = -1;

    private static String versionName;

    private static String packageName;

    private static PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = MicroLessonApplication.getAppContext().getPackageManager();
        }

        return packageManager;
    }

    public static String getVersionName() {
        // TextUtils.isEmpty treats null and an empty string alike, so an empty system value also
        // triggers a lookup on every call.
        if (TextUtils.isEmpty(versionName)) {
            getPackageInfo();
        }

        return versionName;
    }

    public static String getPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            getPackageInfo();
        }
        return packageName;
    }

    private static void getPackageInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(MicroLessonApplication.getAppContext().getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            packageName = info.packageName;

        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the fields keep their previous values, so getters return
            // null or -1 and retry on the next call.
            e.printStackTrace();
        }
    }

    public static int getVersionCode() {
        if (versionCode < 0) {
            getPackageInfo();
        }
        return versionCode;
    }

    /**
     * Unlike the other members this is an instance method, so callers need a PackageUtil object.
     * Each call queries the full installed list afresh.
     */
    public boolean isInstallApp(String packageName) {
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);

        // 用于存储所有已安装程序的包名
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo pi : packageInfos) {
            packageNames.add(pi.packageName);
        }
        return packageNames.contains(packageName);
    }
}
