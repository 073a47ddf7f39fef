/*
 * Sends an analytics event through Umeng's MobclickAgent with the application context, after
 * adding the app version and the stored channel to the event's parameters.
 */
package com.quavedor.haoxue_gaokao.log;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.PackageUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志上报
 */
public class LogReporter {

    private static final String TAG = LogReporter.class.getSimpleName();

    /**
     * 日志上报
     */
    public static void send(String eventId, Map<String, String> params) {
        // The caller's map is filled in place, so it gains the two extra keys after this call.
        MobclickAgent.onEvent(MicroLessonApplication.getAppContext(), eventId, appendBasicParams(params));
    }

    /**
     * 添加app基本信息
     */
    private static Map<String, String> appendBasicParams(Map<String, String> params) {
        if (params == null) {
            // A null map is replaced, so an event sent without parameters still carries the
            // version and channel.
            params = new HashMap<>();
        }
        // These puts overwrite any app_version or app_channel values the caller supplied.
        params.put("app_version", PackageUtil.getVersionName());
        params.put("app_channel", SharedPreferencesUtil.getString("UMENG_CHANNEL", ""));
        MLog.d(TAG, "Ready to send logs: " + params.toString());
        return params;
    }
}
