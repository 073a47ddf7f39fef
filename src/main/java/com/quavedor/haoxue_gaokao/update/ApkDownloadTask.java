/*
 * Downloads an update APK and opens the system package installer on it. The constructor copies the
 * server's update info into an ApkItem. download() first looks for an archive already at the
 * item's save path with the same versionName and, if found, opens the installer and stops;
 * otherwise it posts an ongoing notification and runs a DownloadFileTask. The task's callback
 * updates that notification's progress and, when finished, turns it into a tap-to-install entry
 * and opens the installer. download() sets the context and notification fields the callback uses,
 * so the callback depends on download() having run first.
 */
package com.quavedor.haoxue_gaokao.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.download.DownloadFileTask;
import com.quavedor.haoxue_gaokao.download.DownloadItem;
import com.quavedor.haoxue_gaokao.http.bean.ApkInfo;
import com.quavedor.haoxue_gaokao.util.FileUtil;
import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 下载行为抽象，如下载以及下载完成之后的安装行为处理等
 */
public class ApkDownloadTask {
    private static final String TAG = ApkDownloadTask.class.getSimpleName();
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setEnableRedirects(true);
    }

    ApkItem apkItem;
    Context context;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Every task posts under this one id, so a second download's notification replaces the first
     * one's.
     */
    private static int notificationId = 123;

    public ApkDownloadTask(ApkInfo info) {
        // Only title, url and versionName come from the server info; name is fixed, and
        // versionCode and md5 keep their defaults.
        ApkItem apkItem = new ApkItem();
        apkItem.title = info.title;
        apkItem.name = "haoxueyike";
        apkItem.downloadUrl = info.download_link;
        apkItem.versionName = info.version_name;
        this.apkItem = apkItem;
    }

    public void download() {
        context = MicroLessonApplication.getAppContext();
        // Reuses a previously downloaded file of the same version instead of fetching it again.
        if (tryToInstallDirectly(context, apkItem)) {
            return;
        }

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(apkItem.title)
                    .setContentText("开始下载...")
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
            notificationManager.notify(notificationId, notificationBuilder.build());
            DownloadFileTask task = new DownloadFileTask(apkItem);
            task.execute(downloadProgressCallback);
    }

    private DownloadFileTask.DownloadProgressCallback downloadProgressCallback = new DownloadFileTask.DownloadProgressCallback() {
        @Override
        public void onFailure(DownloadItem item) {
            notificationManager.cancel(notificationId);
        }

        @Override
        public void onLoading(DownloadItem item) {
            // The bar is out of 100, so item.progress is read as a percentage: 40 gives a bar at
            // 40/100 and the text "已下载 40%".
            notificationBuilder.setProgress(100, item.progress, false).setContentText("已下载 " + item.progress + "%");
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        public void onFinished(DownloadItem item) {
            // setProgress(0, 0, false) removes the bar, and the PendingIntent lets a tap reopen
            // the installer; auto-cancel removes the notification once it is tapped.
            notificationBuilder.setAutoCancel(true)
                    .setContentText("下载完成! 点击安装")
                    .setProgress(0, 0, false).setContentIntent(PendingIntent.getActivity(context, notificationId, buildInstallIntent(item.getDownloadFilePath()), 0))
                    .setAutoCancel(true);
            notificationManager.notify(notificationId, notificationBuilder
                    .build());

            // Opens the installer right away as well, without MD5 verification, since the
            // two-argument overload passes verify=false.
            if (!viewApkToInstall(context, item)) {
                ToastUtil.show("下载失败，请重试！");
            }
        }
    };

    /**
     * Returns true only if the file at the item's path parses as an archive, its versionName
     * equals the expected one exactly, and the installer was started. getDownloadFilePath() may
     * compute and cache the path here as a side effect.
     */
    public static boolean tryToInstallDirectly(Context context, ApkItem apkItem) {
        PackageInfo info;
        try {
            String filePath = apkItem.getDownloadFilePath();
            info = context.getPackageManager().getPackageArchiveInfo(filePath,
                    PackageManager.GET_META_DATA);
        } catch (NullPointerException e) {
            return false;
        }
        return info != null && info.versionName.equals(apkItem.versionName) && viewApkToInstall(context, apkItem);
    }

    /**
     * Hashes the file and compares it with the server MD5. Any exception, such as a missing file
     * or a null remoteMd5 hitting equals, yields false. The stream is closed in finally on every
     * path.
     */
    static boolean apkVerified(String apkFilePath, String remoteMd5) {
        String calcMD5 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(apkFilePath);
            calcMD5 = Md5Util.md5Digest(in);
            Log.d(TAG, "Downloaded MD5: " + calcMD5 + " : Online MD5: " + remoteMd5);
            return remoteMd5.equals(calcMD5);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean viewApkToInstall(Context context, DownloadItem downloadItem) {
        return viewApkToInstall(context, downloadItem, false);
    }

    public static boolean viewApkToInstall(Context context, DownloadItem downloadItem, boolean verify) {
        // With verify false the check is skipped and the install always starts.
        if (!verify || apkVerified(downloadItem.getDownloadFilePath(), downloadItem.md5)) {
            Intent intent = buildInstallIntent(downloadItem.getDownloadFilePath());
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static Intent buildInstallIntent(String path) {
        // Mode 644 gives group and others read access, so the installer, which runs outside this
        // app, can open the file.
        chmod("644", path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the callers start this intent from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + path),
                "application/vnd.android.package-archive");
        return intent;
    }

    private static void chmod(String permission, String path) {
        try {
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            // exec only starts the chmod process and does not wait for it; an IOException is
            // printed and otherwise ignored.
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Download item for the APK, carrying version data used to name the file and to match an
     * already downloaded archive.
     */
    static class ApkItem extends DownloadItem {

        public String packageName;

        public String versionName;

        public int versionCode;

        public String md5;

        @Override
        public String getDownloadFilePath() {
            // The path is computed lazily and cached in downloadFilePath. Every dot in title plus
            // "_" plus version becomes an underscore, so title "Update" and version "2.1.0" give
            // "Update_2_1_0.apk". On failure the field is set back to null, so the next call tries
            // again.
            if (TextUtils.isEmpty(downloadFilePath)) {
                String fileName = (title + "_" + versionName)
                        .replace(".", "_") + ".apk";
                try {
                    downloadFilePath = FileUtil.generateSaveFile(
                            MicroLessonApplication.getAppContext(), fileName, null, 0L);
                } catch (FileUtil.GenerateSaveFileException e) {
                    if (FileUtil.STATUS_INSUFFICIENT_SPACE_ERROR == e.getStatus())
                        ToastUtil.show("没有足够的存储空间!");
                    downloadFilePath = null;
                    e.printStackTrace();
                }
            }
            return downloadFilePath;
        }
    }
}
