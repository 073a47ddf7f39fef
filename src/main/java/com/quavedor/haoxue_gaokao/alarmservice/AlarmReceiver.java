/*
 * Receives its own repeating alarm and starts both daemon services each time it fires. setAlarm
 * arms it every fifteen minutes of elapsed time and wakes the device.
 */
package com.quavedor.haoxue_gaokao.alarmservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.quavedor.haoxue_gaokao.util.MLog;

/**
 * A repeating alarm to itself that starts the daemon services each time it goes off.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_ALARM = "com.quavedor.haoxue_gaokao.action.DAEMON_ALARM";
	private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.d("AlarmReceiver", "Alarm: restarting the daemon services");
		context.startService(new Intent(context, DaemonService1.class));
		context.startService(new Intent(context, DaemonService2.class));
	}

	/**
	 * Arming it again replaces the alarm already set.
	 */
	public void setAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_ALARM);
		// Request code 0 and the same intent give an equal PendingIntent on each call, which is
		// what lets AlarmManager treat a new alarm as the old one. Apps targeting Android 12 and
		// later must state a mutability flag, and FLAG_IMMUTABLE is that flag.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent);
	}
}
