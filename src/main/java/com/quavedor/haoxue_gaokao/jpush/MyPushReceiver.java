/*
 * Receives JPush broadcasts, stores the device's registration ID on every one of them, and acts
 * only on notification taps. A tapped notification's extra JSON is read for jump_type, jump_to and
 * title. These go to JumpToAction.jumpTo when a uid is stored, or the authentication page opens
 * when none is. onReceive sets the context field first and jumpTo reads it later, so jumpTo relies
 * on being reached within the same onReceive call.
 */
package com.quavedor.haoxue_gaokao.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;

import org.json.JSONObject;

/**
 * Custom receiver
 *
 */
public class MyPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * JumpToAction uses this as both the key and the value of the extra it adds for launches from
	 * a non-Activity context.
	 */
	public static final String JPUSH = "jpush";
	// Target code
	private static final String JUMP_TYPE = "jump_type";
	// Target ID
	private static final String JUMP_TO = "jump_to";
	// Target title
	private static final String TITLE = "title";

	private Context context;
	private String regId;



	@Override
	public void onReceive(Context context, Intent intent) {
        this.context = context;

        Bundle bundle = intent.getExtras();

        regId = JPushInterface.getRegistrationID(context);
        MLog.d(TAG, "regId: " + regId);
        // This runs before the action check, so every broadcast type overwrites the stored ID with
        // whatever JPush currently returns.
        SharedPreferencesUtil.saveString("jpush_register_id", regId);

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// Nothing to do

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// Nothing to do

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// Nothing to do

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			openNotification(context, bundle);

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			// Nothing to do

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Nothing to do

		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

    /**
     * 点击通知，打开对应内容
     *
     * @param context
     * @param bundle
     */
	private void openNotification(Context context, Bundle bundle) {

		String messageStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject jsonObject = new JSONObject(messageStr);
			// optInt gives 0 for a missing or non-numeric jump_type, which maps to DEFAULT.
			// optString gives an empty string for a missing field, so an absent title is not
			// passed on.
			int jumpType = jsonObject.optInt(JUMP_TYPE);
			String jumpTo = jsonObject.optString(JUMP_TO);
			String title = jsonObject.optString(TITLE);
			jumpTo(jumpType, jumpTo, title);
		} catch (Exception e) {
			// A malformed or absent extra makes the JSONObject constructor throw, and the tap is
			// then only logged.
			e.printStackTrace();
		}
	}

    /**
     * 跳转到相关页面
     *
     * @param jumpType 跳转页面类型
     * @param jumpTo 跳转页面相关数据
     * @param title 页面标题
     */
	private void jumpTo(int jumpType, String jumpTo, String title) {
		// An empty stored uid counts as not logged in. The notification's target is then dropped
		// and the authentication page opens instead.
		if(!TextUtils.isEmpty(SharedPreferencesUtil.getString("uid", ""))){
			JumpToAction.jumpTo(context, jumpType, jumpTo, title);
		} else {
			AuthenticationActivity.show(context);
		}
	}
}
