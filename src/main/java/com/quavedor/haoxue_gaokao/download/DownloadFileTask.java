/*
 * Downloads one DownloadItem's URL into the file at its getDownloadFilePath(), using an
 * AsyncHttpClient owned by this task that follows redirects. It reports failure, progress and
 * completion first to an inner logging callback, then to an outer one if given. Progress events
 * write current, size and progress into the shared DownloadItem, but they are throttled. After
 * each delivered update, further ones are dropped until a 2000 ms timer clears the coolDown flag.
 * Completion sets progress to 100, so the item reads as finished even if the last progress event
 * fell inside a cooldown.
 */
package com.quavedor.haoxue_gaokao.download;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class DownloadFileTask {

    private static final String TAG = DownloadFileTask.class.getSimpleName();

    /**
     * Each task has its own client, so cancel() stops only this task's requests.
     */
    private AsyncHttpClient client;
    DownloadItem downloadItem;

    DownloadProgressCallback outerDownloadProgressCallback;
    InnerDownloadProgressCallback innerDownloadProgressCallback = new InnerDownloadProgressCallback();

    public DownloadFileTask(DownloadItem downloadItem) {
        this.client = new AsyncHttpClient();
        this.downloadItem = downloadItem;

        client.setEnableRedirects(true);
    }

    public void cancel() {
        // The true argument asks the client to interrupt requests already running, not only queued
        // ones.
        client.cancelAllRequests(true);
    }

    public void execute() {
        execute(null);
    }

    public void execute(DownloadProgressCallback outerCallback) {
        // Kept in a field because the handler's callbacks read it later. The no-argument execute()
        // leaves it null, so every use is null-checked.
        this.outerDownloadProgressCallback = outerCallback;
        client.get(downloadItem.downloadUrl, new RangeFileAsyncHttpResponseHandler(new File(downloadItem.getDownloadFilePath())) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The inner callback runs first and the optional outer one second; onSuccess and
                // updateLoading keep the same order.
                innerDownloadProgressCallback.onFailure(downloadItem);
                if (outerDownloadProgressCallback != null) {
                    outerDownloadProgressCallback.onFailure(downloadItem);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                downloadItem.progress = 100;
                innerDownloadProgressCallback.onFinished(downloadItem);
                if (outerDownloadProgressCallback != null) {
                    outerDownloadProgressCallback.onFinished(downloadItem);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                updateLoading(bytesWritten, totalSize);
            }
        });

    }

    boolean coolDown = false;
    CountDownTimer loadingUpdateCountDown;

    final static int COUNT_DOWN_LENGTH = 2000;
    Context context = MicroLessonApplication.getAppContext();

    private void updateLoading(long current, long totalSize) {
        // skip progress updates while cooling down, so the UI isn't updated too often.
        if (coolDown) {
            Log.v(TAG, "Update CD... don't update UI too frequently.");
            return;
        }

        // update now
        downloadItem.current = current;
        downloadItem.size = totalSize;
        // Example: current 512 and totalSize 2048 give 0.25 * 100 = 25. Pure long division would
        // give 512 / 2048 = 0 for any partial download.
        downloadItem.progress = (int) ((current * 1.0) / totalSize * 100);
        innerDownloadProgressCallback.onLoading(downloadItem);
        if (outerDownloadProgressCallback != null) {
            outerDownloadProgressCallback.onLoading(downloadItem);
        }

        // start cool down
        Log.d(TAG, "Start to update CD.");
        coolDown = true;
        // The timer is built once and reused; each start() on a later update opens a fresh 2000 ms
        // window.
        if (loadingUpdateCountDown == null) {
            // Total length and interval are both COUNT_DOWN_LENGTH, so only onFinish matters and
            // onTick stays empty.
            loadingUpdateCountDown = new CountDownTimer(COUNT_DOWN_LENGTH, COUNT_DOWN_LENGTH) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // cool down end
                    coolDown = false;
                    Log.d(TAG, "CD end.");
                }
            };
        }
        loadingUpdateCountDown.start();
    }

    public interface DownloadProgressCallback {
        void onFailure(DownloadItem downloadItem);

        void onLoading(DownloadItem downloadItem);

        void onFinished(DownloadItem downloadItem);
    }

    class InnerDownloadProgressCallback implements DownloadProgressCallback {

        @Override
        public void onFailure(DownloadItem downloadItem) {

        }

        @Override
        public void onLoading(DownloadItem downloadItem) {
            MLog.d(TAG, downloadItem.name + ": " + downloadItem.progress);
        }

        @Override
        public void onFinished(DownloadItem downloadItem) {

        }
    }
}
