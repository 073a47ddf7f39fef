/* Stand-in for the Umeng analytics SDK, which no registry serves: events go to the log. */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i("MobclickAgent", "event " + eventId + " " + params);
    }
}
