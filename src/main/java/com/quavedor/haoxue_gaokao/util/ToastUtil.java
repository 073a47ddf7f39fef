/*
 * Lets any thread show a toast. show posts to a handler on the main looper, and the toast uses the
 * application context, so it needs no activity.
 */
package com.quavedor.haoxue_gaokao.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;

public class ToastUtil {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows a short toast on the main thread; an empty message shows nothing.
     */
    public static void show(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The toast is posted even when show is called on the main thread, so it appears on a
        // later loop turn rather than inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MicroLessonApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
