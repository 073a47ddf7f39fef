/*
 * Re-arms the app's alarm each time a broadcast reaches this receiver, after logging the action.
 * One AlarmReceiver is created per receiver object and used only for its setAlarm call.
 */
package com.quavedor.haoxue_gaokao.alarmservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavedor.haoxue_gaokao.util.MLog;

public class SystemStatusChangeReceiver extends BroadcastReceiver {

	AlarmReceiver alarmReceiver;

	public SystemStatusChangeReceiver() {
        super();
        alarmReceiver = new AlarmReceiver();
    }
	
	// 处理广播消息的回调函数
	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.d("SystemStatusChangeReceiver", "Intent action: " + intent.getAction());
		alarmReceiver.setAlarm(context);
	}
}
