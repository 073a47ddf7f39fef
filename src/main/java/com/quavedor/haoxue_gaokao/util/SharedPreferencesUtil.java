/*
 * Every getter and saver opens the same private preferences file by name through the application
 * context on each call. Callers therefore need no Context, and every read sees what any earlier
 * saver wrote.
 */
package com.quavedor.haoxue_gaokao.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;

/**
 * The app's settings and session, in one preferences file of the application context.
 */
public class SharedPreferencesUtil {
    private static final String PREFERENCES_NAME = "haoxue_gaokao";

    private static SharedPreferences getPreferences() {
        return MicroLessonApplication.getAppContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void saveString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so an immediate read
        // sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        // Reading a key that was stored as another type throws ClassCastException, as with all
        // SharedPreferences getters.
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
