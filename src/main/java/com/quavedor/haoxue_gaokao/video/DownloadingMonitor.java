/*
 * Tracks courses whose download is in progress in a static map keyed by course id and relays
 * progress to listeners. startDownloadingCourse adds an entry; updateProgress moves it to
 * DOWNLOADING or, at 100, to FINISHED, records it through DownloadManager.addDownloaded and drops
 * it; abortDownloading marks it END and drops it. Each change notifies the entry's callbacks, held
 * as weak references so the monitor does not keep them alive. The map is unsynchronized and meant
 * for the main thread; calls from other threads only log a warning.
 */
package com.quavedor.haoxue_gaokao.video;

import android.os.Looper;

import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.util.MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadingMonitor {
    private static final String TAG = DownloadingMonitor.class.getSimpleName();
    /**
     * Holds only unfinished, unaborted downloads; DownloadManager.getDownloadInfo reads it first,
     * so an entry here overrides the video-folder check.
     */
    private static Map<String, DownloadCourse> downloadingCourseList = new HashMap<>();

    static DownloadingMonitor.DownloadCourse getDownloadingCourse(Course course) {
        return downloadingCourseList.get(course.course_id);
    }

    /**
     * Builds a new list on each call, so callers can change it without touching the map.
     */
    public static List<Course> getDownloadingCourses() {
        List<Course> result = new ArrayList<>();
        for (DownloadCourse downloadCourse : downloadingCourseList.values()) {
            result.add(downloadCourse.course);
        }
        return result;
    }

    /**
     * Only logs; the caller goes ahead on any thread.
     */
    private static void checkIfInMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MLog.w(TAG, "Don't communicate with DownloadingMonitor in an non-UI thread!!");
        }
    }

    /**
     * For a course already present the existing entry is returned and the given callback is not
     * registered. A new entry starts at 0, but updateProgress(course, 0) turns it to DOWNLOADING
     * and notifies the callback at once.
     */
    public static DownloadingMonitor.DownloadCourse startDownloadingCourse(Course course, VideoDownloadProgressCallback downloadProgressCallback) {
        checkIfInMainThread();
        DownloadingMonitor.DownloadCourse downloadCourse = downloadingCourseList.get(course.course_id);
        if (downloadCourse != null) {
            MLog.d(TAG, "Duplicated download for course-" + course.course_id);
        } else {
            downloadCourse = new DownloadingMonitor.DownloadCourse(course, 0);
            if (downloadProgressCallback != null) {
                downloadCourse.registerDownloadProgressCallback(downloadProgressCallback);
            }
            downloadingCourseList.put(course.course_id, downloadCourse);
            updateProgress(course, 0);
        }
        return downloadCourse;
    }

    public static void abortDownloading(String courseId) {
        checkIfInMainThread();
        DownloadCourse downloadCourse = downloadingCourseList.get(courseId);
        if (downloadCourse != null) {
            // Notifying before removal lets a callback that asks DownloadManager.getDownloadInfo
            // still find this entry with status END; after removal the course falls back to the
            // video-folder check.
            downloadCourse.downloadStatus = DownloadManager.DownloadStatus.END;
            downloadCourse.notifyProgressChanged(downloadCourse.progress, downloadCourse.course);
            downloadingCourseList.remove(courseId);
        }
    }

    public static void updateProgress(Course course, int progress) {
        checkIfInMainThread();
        updateProgress(course.course_id, progress);
    }

    public static void updateProgress(String courseId, int progress) {
        checkIfInMainThread();
        DownloadingMonitor.DownloadCourse downloadCourse = downloadingCourseList.get(courseId);
        if (downloadCourse != null) {
            MLog.d(TAG, "CourseId: " + courseId + " | progress: " + progress);
            downloadCourse.progress = progress;
            // At 100 the callbacks run while the entry is still in the map, then the course is
            // handed to the downloaded record and the entry removed; any other value, including 0,
            // sets DOWNLOADING.
            if (progress == 100) {
                downloadCourse.downloadStatus = DownloadManager.DownloadStatus.FINISHED;
                downloadCourse.notifyProgressChanged(progress, downloadCourse.course);
                DownloadManager.addDownloaded(downloadCourse.course);
                downloadingCourseList.remove(courseId);
            } else {
                downloadCourse.downloadStatus = DownloadManager.DownloadStatus.DOWNLOADING;
                downloadCourse.notifyProgressChanged(progress, downloadCourse.course);
            }

        }
    }

    public static void registerDownloadProgressCallback(Course course, VideoDownloadProgressCallback downloadProgressCallback) {
        checkIfInMainThread();
        DownloadingMonitor.DownloadCourse downloadCourse = downloadingCourseList.get(course.course_id);
        if (downloadCourse != null) {
            downloadCourse.registerDownloadProgressCallback(downloadProgressCallback);
            // Replays the current progress so the new listener sees it at once; this also notifies
            // every other registered listener again.
            updateProgress(course, downloadCourse.progress);
        }
    }

    public static void unregisterDownloadProgressCallback(Course course, VideoDownloadProgressCallback downloadProgressCallback) {
        checkIfInMainThread();
        DownloadingMonitor.DownloadCourse downloadCourse = downloadingCourseList.get(course.course_id);
        if (downloadCourse != null) {
            downloadCourse.unregisterDownloadProgressCallback(downloadProgressCallback);
        }
    }

    public static class DownloadCourse extends DownloadManager.DownloadInfo {
        List<WeakReference<VideoDownloadProgressCallback>> progressCallbackList = new ArrayList<>();

        DownloadCourse(Course course, int progress) {
            super(course, progress);
        }

        void registerDownloadProgressCallback(VideoDownloadProgressCallback downloadProgressCallback) {
            for (WeakReference<VideoDownloadProgressCallback> callbackWeakReference : progressCallbackList) {
                // Identity comparison of referents ignores a callback already registered; cleared
                // references are left in place.
                if (callbackWeakReference != null && callbackWeakReference.get() == downloadProgressCallback) {
                    return;
                }
            }
            progressCallbackList.add(new WeakReference<>(downloadProgressCallback));
        }

        void unregisterDownloadProgressCallback(VideoDownloadProgressCallback downloadProgressCallback) {
            Iterator<WeakReference<VideoDownloadProgressCallback>> iterator = progressCallbackList.iterator();
            while (iterator.hasNext()) {
                WeakReference<VideoDownloadProgressCallback> weakRef = iterator.next();
                // Removes each reference whose referent is the given callback, compared by
                // identity.
                if (weakRef.get() == downloadProgressCallback) {
                    iterator.remove();
                }
            }
        }

        void notifyProgressChanged(int progress, Course course) {
            Iterator<WeakReference<VideoDownloadProgressCallback>> iterator = progressCallbackList.iterator();
            while (iterator.hasNext()) {
                WeakReference<VideoDownloadProgressCallback> weakRef = iterator.next();
                if (weakRef != null) {
                    VideoDownloadProgressCallback callback = weakRef.get();
                    if (callback != null) {
                        callback.onProgressUpdate(progress, course);
                        // A finished download gets no further updates, so each live callback is
                        // dropped after its final call; references whose referent was collected
                        // are skipped but kept in the list.
                        if (100 == progress) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public interface VideoDownloadProgressCallback {
        void onProgressUpdate(int progress, Course course);
    }
}
