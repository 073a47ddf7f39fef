/*
 * Turns JSON text into a bean through one shared Gson instance, logging and returning null instead
 * of throwing on malformed input.
 */
package com.quavedor.haoxue_gaokao.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final String TAG = JsonUtil.class.getSimpleName();
    private static final Gson gson = new Gson();

    /**
     * Null when the text is not JSON of that shape.
     */
    public static <T> T json2Bean(String json, Class<T> clazz) {
        try {
            // Gson returns null for null or empty text, so callers check for null in those cases
            // too.
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            MLog.w(TAG, "Invalid JSON for " + clazz.getSimpleName() + ": " + json);
            return null;
        }
    }
}
