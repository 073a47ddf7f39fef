/*
 * Keeps a persisted record of fully downloaded courses, keyed by course id, and answers whether a
 * course is downloaded or may be downloaded. The map is cached behind a soft reference and stored
 * as JSON in shared preferences. getDownloadedCourses reloads it when the cache is gone, drops
 * entries no longer FINISHED, saves it and hands it to a callback on the main thread;
 * addDownloaded and deleteDownloaded run that fetch first and edit the map in the callback under
 * the same class lock.
 */
package com.quavedor.haoxue_gaokao.video;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.video.hls.VideoDownloadTask;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Soft reference lets the map be reclaimed under memory pressure, after which get() returns
     * null and the map is read again from preferences.
     */
    private static SoftReference<Map<String, DownloadInfo>> downloadedCourseListReference;
    private static final String SP_KEY_DOWNLOADED_COURSES = "downloaded_courses";

    /**
     * Writes only while the cached map is still held and non-empty; otherwise the stored value
     * stays as it was.
     */
    private static void saveDownloadedInfo() {
        if (downloadedCourseListReference != null) {
            Map<String, DownloadInfo> downloadedCourseList = downloadedCourseListReference.get();
            if (downloadedCourseList == null || downloadedCourseList.isEmpty()) {
                return;
            }

            Gson gson = new Gson();
            String jsonString = gson.toJson(downloadedCourseList);
            MLog.d(TAG, "Save download course map as :" + jsonString);
            SharedPreferencesUtil.saveString(SP_KEY_DOWNLOADED_COURSES, jsonString);
        }
    }

    private static Map<String, DownloadInfo> getLocalDownloadInfo() {
        Gson gson = new Gson();
        String jsonString = SharedPreferencesUtil.getString(SP_KEY_DOWNLOADED_COURSES, "[]");
        return gson.fromJson(
                jsonString,
                new TypeToken<Map<String, DownloadInfo>>() {
                }.getType()
        );
    }

    /**
     * Each call starts its own thread; the callback receives the same map object the cache holds,
     * so edits made there change the cache. A null callback still prunes and saves.
     */
    public static void getDownloadedCourses(final OnDownloadCourseFetched onDownloadCourseFetched) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, DownloadInfo> downloadedCourseList;
                // One fetch at a time, and not while a callback changes the map.
                synchronized (DownloadManager.class) {
                    // Reload when nothing was loaded yet or the soft reference was cleared.
                    if (downloadedCourseListReference == null || downloadedCourseListReference.get() == null) {
                        downloadedCourseList = getLocalDownloadInfo();
                        downloadedCourseListReference = new SoftReference<>(downloadedCourseList);
                    } else {
                        downloadedCourseList = downloadedCourseListReference.get();
                    }

                    Iterator<Map.Entry<String, DownloadInfo>> entryIterator = downloadedCourseList.entrySet().iterator();
                    while (entryIterator.hasNext()) {
                        Map.Entry<String, DownloadInfo> entry = entryIterator.next();
                        // Passing false stops hadBeenDownloaded from putting into this map while
                        // it is being iterated; an entry stays only while its course still reports
                        // FINISHED.
                        if (!hadBeenDownloaded(entry.getValue().course, false)) {
                            entryIterator.remove();
                        }
                    }

                    saveDownloadedInfo();
                }

                if (onDownloadCourseFetched != null) {
                    // Posting to the main looper means callbacks, including the map edits in
                    // addDownloaded and deleteDownloaded, run on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadCourseFetched.onFetched(downloadedCourseList);
                        }
                    });
                }

            }
        });
        thread.start();
    }

    public  static void addDownloaded(final Course course) {
        getDownloadedCourses(new OnDownloadCourseFetched() {
            @Override
            public void onFetched(Map<String, DownloadInfo> downloadedCourses) {
                DownloadInfo downloadCourse = new DownloadInfo(course, 100);
                synchronized (DownloadManager.class) {
                    downloadedCourses.put(course.course_id, downloadCourse);
                    // Re-wrapping reinstates the map as the cache in case the soft reference was
                    // cleared between the fetch and this callback.
                    downloadedCourseListReference = new SoftReference<>(downloadedCourses);
                    saveDownloadedInfo();
                }
            }
        });
    }

    public static void deleteDownloaded(final Course course) {
        getDownloadedCourses(new OnDownloadCourseFetched() {
            @Override
            public void onFetched(Map<String, DownloadInfo> downloadedCourses) {
                VideoDownloadTask.revertVideoDownloading(course.course_id);
                synchronized (DownloadManager.class) {
                    downloadedCourses.remove(course.course_id);
                    downloadedCourseListReference = new SoftReference<>(downloadedCourses);
                    saveDownloadedInfo();
                }
            }
        });

    }

    /**
     * ONLINE, START and END allow a download; getDownloadInfo always returns an object, so no null
     * check is needed.
     */
    public static boolean downloadable(final Course course) {
        DownloadStatus downloadStatus = getDownloadInfo(course).downloadStatus;
        return DownloadStatus.DOWNLOADING != downloadStatus
                && DownloadStatus.FINISHED != downloadStatus;
    }

    private static boolean hadBeenDownloaded(Course course, boolean autoSave) {
        DownloadInfo downloadInfo = getDownloadInfo(course);
        boolean isDownloaded = DownloadStatus.FINISHED == downloadInfo.downloadStatus;

        if (autoSave && isDownloaded) {
            DownloadManager.addDownloaded(downloadInfo);
        }

        return isDownloaded;
    }

    public static boolean hadBeenDownloaded(Course course) {
        return hadBeenDownloaded(course, true);
    }

    /**
     * With a live cache the entry goes straight into the map, without the class lock or a save;
     * otherwise the public overload fetches, adds and saves asynchronously.
     */
    private static void addDownloaded(DownloadInfo downloadInfo) {
        if (downloadedCourseListReference != null && downloadedCourseListReference.get() != null) {
            downloadedCourseListReference.get().put(downloadInfo.course.course_id, downloadInfo);
        } else {
            addDownloaded(downloadInfo.course);
        }
    }

    public static DownloadInfo getDownloadInfo(Course course) {
        // An in-progress DownloadingMonitor entry wins; otherwise an existing video folder gives
        // progress 100 (FINISHED) and a missing one gives 0 (ONLINE).
        DownloadInfo downloadInfo = DownloadingMonitor.getDownloadingCourse(course);
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo(course, VideoDownloadTask.isVideoFolderExisted(course.course_id) ? 100 : 0);
        }
        return downloadInfo;
    }

    public enum DownloadStatus {
        ONLINE // 在线状态
        , START // 点击下载
        , DOWNLOADING
        , FINISHED // 下载完成
        , END // can't download any more (e.g. download aborted)
    }

    public static class DownloadInfo {
        public Course course;
        public DownloadStatus downloadStatus = DownloadStatus.ONLINE;
        public int progress;

        DownloadInfo(Course course, int progress) {
            this.course = course;
            this.progress = progress;
            // Status follows progress: 100 gives FINISHED, 37 gives DOWNLOADING, 0 or a negative
            // value gives ONLINE.
            this.downloadStatus = progress == 100 ? DownloadStatus.FINISHED : progress > 0 ? DownloadStatus.DOWNLOADING : DownloadStatus.ONLINE;
        }
    }

    public interface OnDownloadCourseFetched {
        void onFetched(Map<String, DownloadInfo> downloadedCourses);
    }
}
