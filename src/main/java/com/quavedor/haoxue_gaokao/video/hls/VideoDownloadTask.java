/*
 * Downloads a course's HLS video into a per-course folder on external storage and rewrites its
 * playlist so that playback goes through the local HLS server. download registers the task in a
 * static map keyed by course id, posts a notification and fetches the playlist. When that
 * finishes, replace rewrites the segment and key URLs to local ones and hands the segment list to
 * VideoListItem. VideoListItem fetches the segments one at a time, each finished callback starting
 * the next. The chain shares currentDownloadTask, the cancelled flag and the notification builder
 * with the outer task, and a failure or cancel deletes the course folder and clears the
 * notification.
 */
package com.quavedor.haoxue_gaokao.video.hls;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.activity.MyCourseActivity;
import com.quavedor.haoxue_gaokao.download.DownloadFileTask;
import com.quavedor.haoxue_gaokao.download.DownloadItem;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Video;
import com.quavedor.haoxue_gaokao.log.Constants;
import com.quavedor.haoxue_gaokao.log.LogReporter;
import com.quavedor.haoxue_gaokao.util.FileUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.StorageManager;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.video.DownloadingMonitor;
import com.quavedor.haoxue_gaokao.video.hls.server.HlsServer;
import com.quavedor.haoxue_gaokao.video.player.VideoPlayerActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoDownloadTask {
    private static final String HTML_SUFFIX = ".html";
    private static final String VIDEO_ROOT_FOLDER = "/haoxue/video/";

    private static final String TAG = VideoDownloadTask.class.getSimpleName();

    /**
     * Lets the static cancel(String) reach a running task. Entries are removed only by the
     * instance cancel. If the weak reference has been cleared, get returns null and the cancel
     * request does nothing.
     */
    private static Map<String, WeakReference<VideoDownloadTask>> downloadingTask = new HashMap<>();

    /**
     * Set by cancel and read when a segment finishes, so that the chain stops instead of starting
     * the next segment.
     */
    private boolean cancelled;
    private String courseId;
    private Video video;
    private Course course;
    /**
     * Zero means not yet computed; see getNotificationId.
     */
    private int notificationId;

    private File downloadDirectory;

    private Context context;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    private DownloadFileTask currentDownloadTask;

    /**
     * Derived lazily from the numeric course id plus 168, so course "12" gives 180. It is also
     * used as the PendingIntent request code. A non-numeric course id throws NumberFormatException
     * here.
     */
    private int getNotificationId() {
        if (notificationId == 0) {
            notificationId = Integer.parseInt(this.courseId) + 168;
        }
        return notificationId;
    }

    public static VideoDownloadTask newTask(Video video, Course course) {
        return new VideoDownloadTask(video, course);
    }

    /**
     * The folder is created here and is null when the storage path is empty or mkdirs fails; the
     * item paths are then null too.
     */
    private VideoDownloadTask(Video video, Course course) {
        this.course = course;
        this.courseId = course.course_id;
        this.video = video;
        downloadDirectory = getVideoStorageDir(courseId);
    }

    /**
     * The flag is set first so that a segment finishing afterwards is not chained. The in-flight
     * transfer is then stopped, the folder deleted, the notification removed and the registry
     * entry dropped. The context, notification manager and current transfer it uses are set by
     * download.
     */
    private void cancel() {
        cancelled = true;
        currentDownloadTask.cancel();
        revertVideoDownloading(courseId);
        notificationManager.cancel(getNotificationId());
        downloadingTask.remove(courseId);
    }

    public static void cancel(String courseId) {
        WeakReference<VideoDownloadTask> videoDownloadTaskWeakReference = downloadingTask.get(courseId);
        if (videoDownloadTaskWeakReference != null) {
            VideoDownloadTask videoDownloadTask = videoDownloadTaskWeakReference.get();
            if (videoDownloadTask != null) {
                videoDownloadTask.cancel();
            }
        }
    }

    /**
     * Registers the task before anything else so that cancel(String) can reach it as soon as the
     * transfer starts.
     */
    public void download(DownloadingMonitor.VideoDownloadProgressCallback progressCallback) {
        downloadingTask.put(courseId, new WeakReference<>(this));
        DownloadItem videoListItem = new VideoListItem(downloadDirectory, courseId);
        videoListItem.downloadUrl = video.play_url;

        //setup notification
        context = MicroLessonApplication.getAppContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle("『好学一课』 " + course.name).setContentText("开始下载...").setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(PendingIntent.getActivity(context, getNotificationId(), MyCourseActivity.redirectPage(context), 0));
        // Posted as ongoing, and tapping it opens the course page. Every later update reuses the
        // same id, so each one replaces this notification.
        notificationManager.notify(getNotificationId(), notificationBuilder.build());

        // The monitor is told about the course and its progress callback before the playlist
        // transfer starts.
        DownloadingMonitor.startDownloadingCourse(course, progressCallback);
        currentDownloadTask = new DownloadFileTask(videoListItem);
        currentDownloadTask.execute(videoDownloadProgressCallback);

        // Parsed again for the analytics event id; this throws on a non-numeric course id, just as
        // getNotificationId does.
        int id = Integer.parseInt(courseId);
        Map<String, String> params = new HashMap<>();
        params.put("course_name", course.name);
        params.put("course_id", course.course_id);
        LogReporter.send(Constants.generateCourseDownloadEventId(id), params);
    }

    /**
     * Handles only the playlist transfer. A failure shows a toast and cancels; a finish passes the
     * item to replace, which starts the segment chain.
     */
    private DownloadFileTask.DownloadProgressCallback videoDownloadProgressCallback =
            new DownloadFileTask.DownloadProgressCallback() {
                @Override
                public void onFailure(DownloadItem downloadItem) {
                    ToastUtil.show(course.name + "\n下载失败！");
                    cancel();
                }

                @Override
                public void onLoading(DownloadItem downloadItem) {

                }

                @Override
                public void onFinished(DownloadItem downloadItem) {
                    replace((VideoListItem) downloadItem);
                }
            };

    /**
     * Static so that it can be called without a live task. getVideoStorageDir creates the folder
     * if it is missing before its contents are deleted.
     */
    public static void revertVideoDownloading(String courseId) {
        DownloadingMonitor.abortDownloading(courseId);
        File videoDirectory = getVideoStorageDir(courseId);
        if (videoDirectory != null) {
            FileUtil.deleteAllFile(videoDirectory);
        }
    }

    /**
     * Unlike getVideoStorageDir, this only checks the path and never creates it; it returns false
     * when the storage path is empty.
     */
    public static boolean isVideoFolderExisted(String courseId) {
        boolean exists = false;
        String storageDirectory = StorageManager.getInstance
                (MicroLessonApplication.getAppContext()).getExternalStorageDirectory();
        if (!TextUtils.isEmpty(storageDirectory)) {
            String path = storageDirectory + VIDEO_ROOT_FOLDER + courseId + "/";
            File videoDirectory = new File(path);
            exists = videoDirectory.exists();
        }
        return exists;
    }

    /**
     * The rewritten playlist goes to tmp.m3u8 in the same folder and only replaces the original
     * after every line has been written.
     */
    public static void replace(VideoListItem videoListItem) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        List<TsItem> tsItemList = new ArrayList<>();
        File newFile = new File(videoListItem.directory, "tmp.m3u8");

        try {
            br = new BufferedReader(new FileReader(videoListItem.getDownloadFilePath()));
            bw = new BufferedWriter(new FileWriter(newFile));

            String line;
            String tsFileName;
            int tsCount = 0;
            while ((line = br.readLine()) != null) {
                MLog.d(TAG, "Video file content --> \t" + line);
                // A line starting with "http" and containing "ts" anywhere counts as a segment.
                // Segments are numbered from zero, so the third one is saved as ts2.ts and served
                // as LOCAL_HOST/video/<course id>/ts2.ts.
                if (line.startsWith("http") && line.contains("ts")) {
                    tsFileName = "ts" + tsCount++;
                    TsItem tsItem = new TsItem(videoListItem.directory, tsFileName);
                    tsItem.downloadUrl = line;
                    tsItemList.add(tsItem);
                    line = HlsServer.LOCAL_HOST + "/video/" + videoListItem.name + "/" + tsFileName + ".ts";
                } else if (line.startsWith("#EXT-X-KEY")) {
                    line = replaceWithLocalCheckUrl(line, videoListItem.name);
                }
                bw.write(line + "\n");
                MLog.d(TAG, "Video file content new --> \t" + line);
            }
        } catch (Exception e) {
            // This uses VideoListItem's own callback, which shows a toast and cancels. Returning
            // here skips the rename, so tmp.m3u8 is left to be removed with the folder.
            videoListItem.downloadProgressCallback.onFailure(videoListItem);
            return;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    //can't do anything
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    //can't do anything
                }
            }
        }
        File oldFile = new File(videoListItem.getDownloadFilePath());
        // The original file is deleted first so that the rename can take its name. The results of
        // delete and renameTo are not checked.
        oldFile.delete();
        newFile.renameTo(oldFile);

        // If the playlist had no segment lines, downloadTsFiles starts nothing and no completion
        // is reported.
        videoListItem.tsItemList = tsItemList;
        videoListItem.downloadTsFiles();
    }

    /**
     * Splits the tag on commas, rewrites only the attribute that starts with "URI", and then
     * rejoins the parts by appending a comma after each one.
     */
    private static String replaceWithLocalCheckUrl(String line, String cid) {
        String[] parts = line.split(",");
        StringBuilder newLineBuilder = new StringBuilder();

        for (String part : parts) {
            if (part.startsWith("URI")) {
                part = "URI=\"" + HlsServer.LOCAL_HOST + "/" + HlsServer.HLS_CHECK_ACTION + "/" + getCidFromRemoteUrl(part, cid) + "\"";
                MLog.d(TAG, "New check URI: " + part);
            }
            newLineBuilder.append(part).append(",");
        }

        int length = newLineBuilder.length();
        // Drops the trailing comma; split always yields at least one part, so there is at least
        // one comma to remove.
        newLineBuilder.setLength(length - 1);
        return newLineBuilder.toString();
    }

    /**
     * Takes the last "/" segment of the URL and strips ".html", so a URL ending in "/55.html"
     * gives "55". Otherwise the course id passed in as defValue is returned. replace removes every
     * ".html", not only the last one.
     */
    private static String getCidFromRemoteUrl(String checkUrl, String defValue) {
        MLog.d(TAG, "Remote check url: " + checkUrl + "\n Optional cid: " + defValue);
        if (!TextUtils.isEmpty(checkUrl)) {
            String[] urlParts = checkUrl.split("/");
            if (urlParts.length > 0) {
                String cidUrl = urlParts[urlParts.length - 1];
                if (!TextUtils.isEmpty(cidUrl) && cidUrl.endsWith(HTML_SUFFIX)) {
                    defValue = cidUrl.replace(HTML_SUFFIX, "");
                }
            }
        }
        return defValue;
    }

    /**
     * Returns null when the storage path is empty or the folder cannot be created. Creating the
     * folder is a side effect of every call.
     */
    private static File getVideoStorageDir(String videoName) {
        File storageDir = null;
        String storageDirectory = StorageManager.getInstance
                (MicroLessonApplication.getAppContext()).getExternalStorageDirectory();

        if (!TextUtils.isEmpty(storageDirectory)) {
            String path = storageDirectory + VIDEO_ROOT_FOLDER + videoName + "/";
            File file = new File(path);
            if (file.exists() || file.mkdirs()) {
                storageDir = new File(path);
            }
        }
        return storageDir;
    }

    /**
     * One segment, saved as <name>.ts in the course folder.
     */
    static class TsItem extends DownloadItem {

        File directory;

        public TsItem(File directory, String name) {
            this.directory = directory;
            this.name = name;
        }

        @Override
        public String getDownloadFilePath() {
            return (directory == null || TextUtils.isEmpty(name)) ? null
                    : directory.getAbsolutePath() + "/" + name + ".ts";
        }
    }

    /**
     * An inner class, so its callback can reach the outer task's course, notification,
     * currentDownloadTask and cancel. index is the number of segments started, and length is the
     * segment total.
     */
    class VideoListItem extends DownloadItem {
        File directory;
        List<TsItem> tsItemList;
        int index;
        int length;

        public VideoListItem(File directory, String name) {
            this.directory = directory;
            this.name = name;
        }

        @Override
        public String getDownloadFilePath() {
            return (directory == null || TextUtils.isEmpty(name)) ? null :
                    directory.getAbsolutePath() + "/" + name + ".m3u8";
        }

        /**
         * Called by replace once tsItemList has been set; length is fixed here before the first
         * segment starts.
         */
        void downloadTsFiles() {
            if (!tsItemList.isEmpty()) {
                length = tsItemList.size();
                downloadTsFile();
            }
        }

        void downloadTsFile() {
            // Post-increment: after segment k finishes, index equals k + 1, the number of
            // completed segments.
            currentDownloadTask = new DownloadFileTask(tsItemList.get(index++));
            currentDownloadTask.execute(downloadProgressCallback);
        }

        DownloadFileTask.DownloadProgressCallback downloadProgressCallback = new DownloadFileTask.DownloadProgressCallback() {
            @Override
            public void onFailure(DownloadItem downloadItem) {
                ToastUtil.show(course.name + "\n下载失败！");
                cancel();
            }

            @Override
            public void onLoading(DownloadItem downloadItem) {

            }

            @Override
            public void onFinished(DownloadItem downloadItem) {
                // A segment that lands after cancellation triggers cancel again to clean up,
                // rather than starting the next one.
                if (cancelled) {
                    cancel();
                } else {
                    // Float division keeps early steps from becoming zero: index 3 of length 8
                    // gives 3 / 8 * 100 = 37.5, which is truncated to 37.
                    int progress = (int) (((float) index) / length * 100);
                    notificationBuilder.setProgress(100, progress, false).setContentText("已下载 "
                            + progress + "%");
                    DownloadingMonitor.updateProgress(course, progress);
                    notificationManager.notify(getNotificationId(), notificationBuilder.build());
                    // Segments are chained from this callback, so only one transfer runs at a
                    // time.
                    if (index < length) {
                        downloadTsFile();
                    } else {
                        MLog.d(TAG, "Ts files had been downloaded already.");
                        DownloadingMonitor.updateProgress(course, 100);
                        // The final notification is no longer ongoing and clears itself on tap,
                        // which opens the player on the local video URL.
                        notificationBuilder.setContentText("下载完成!").setProgress(0, 0, false).setOngoing(false)
                                .setContentIntent(PendingIntent.getActivity(context, getNotificationId(),
                                        VideoPlayerActivity.buildVideoPlayIntent(
                                                context, course.addVideoUrl(course.getLocalVideoUrl())), 0))
                                .setAutoCancel(true);
                        notificationManager.notify(getNotificationId(), notificationBuilder.build());
                        ToastUtil.show(course.name + "\n下载完成！");
                    }
                }
            }
        };

    }
}
