/*
 * Wraps android.util.Log with one method per priority. Each method first asks interceptLog whether
 * the global logMode consumes the message; otherwise printLog writes it under a prefixed tag.
 * Because logMode is a public static, changing it affects every caller at once.
 */
package com.quavedor.haoxue_gaokao.util;

import android.util.Log;

public class MLog {

    enum LogMode {
        NORMAL, NONE, ALL
    }

    public static LogMode logMode = LogMode.NORMAL;

    private static final String TAG_ = "HaoXueYiKe_";

    public static void v(String tag, String msg) {
        if (interceptLog(tag, msg)) {
            return;
        }
        printLog(Log.VERBOSE, tag, msg);
    }

    public static void i(String tag, String msg) {
        if (interceptLog(tag, msg)) {
            return;
        }
        printLog(Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        if (interceptLog(tag, msg)) {
            return;
        }
        printLog(Log.DEBUG, tag, msg);
    }

    public static void w(String tag, String msg) {
        if (interceptLog(tag, msg)) {
            return;
        }
        printLog(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        if (interceptLog(tag, msg)) {
            return;
        }
        printLog(Log.ERROR, tag, msg);
    }

    private static boolean interceptLog(String tag, String msg) {
        boolean isIntercepted = false;
        // The cases fall through. ALL prints the message at WARN and then also sets the flag, so
        // the caller skips its own print. NONE only sets the flag, and NORMAL reaches default so
        // the caller prints at its own priority.
        switch (logMode) {
            case ALL:
                printLog(Log.WARN, tag, msg);
            case NONE:
                isIntercepted = true;
            default:
                break;
        }
        return isIntercepted;
    }

    private static void printLog(int priority, String tag, String msg) {
        // For example, tag "Net" is written as the prefix immediately followed by "Net".
        tag = TAG_ + tag;
        try {
            Log.println(priority, tag, msg);
        }catch (Exception exception) {
            exception.printStackTrace();
            // If printing fails, the exception text is written at WARN under the same prefixed
            // tag.
            Log.println(Log.WARN, tag, exception.toString());
        }
    }

}
