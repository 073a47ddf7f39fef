/*
 * Runs the payment flow. A launch carries a pay type, plus ids for a course or special. For a
 * course or special it asks the server to create an order and then shows PayFragment for it; for a
 * recharge it shows RechargeFragment. The pay type travels as an enum ordinal in the intent.
 * sendPayResultBack starts this activity again with a status. onNewIntent handles that status: a
 * success logs a purchase event with the courseId and order that createOrder saved, then either
 * pops a fragment or finishes with RESULT_OK.
 */
package com.quavedor.haoxue_gaokao.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.BaseFragmentActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.fragment.PayFragment;
import com.quavedor.haoxue_gaokao.fragment.RechargeFragment;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Order;
import com.quavedor.haoxue_gaokao.log.Constants;
import com.quavedor.haoxue_gaokao.log.LogReporter;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;

import java.util.HashMap;
import java.util.Map;

public class PayActivity extends BaseFragmentActivity {

	/**
	 * Intents store these by ordinal, so the order of the constants is part of the intent format.
	 */
	public enum PayType {
		COURSE, SPECIAL, RECHARGE
	}

	private static final String KEY_COURSE_ID = "course_id";
	private static final String KEY_SPECIAL_ID = "special_id";
	private static final String KEY_PAY_TYPE = "pay_type";

	private static final String KEY_PAY_STATUS = "pay_status";
	private static final String KEY_PAY_DATA = "pay_data";

	public static final int PAY_STATUS_SUCCESS = 1;

	private Intent intent;
	private PayType payType;

	private String courseId;
	private Order order;
	
	/**
	 * Starts the screen for a result; the caller gets RESULT_OK from onNewIntent when payment
	 * succeeds while no fragment is on the back stack.
	 */
	public static void show(Activity caller, String courseId, String specialId, int requestCode, PayType payType) {
		Intent intent = new Intent();
		intent.setClass(caller, PayActivity.class);
		intent.putExtra(KEY_COURSE_ID, courseId);
		intent.putExtra(KEY_SPECIAL_ID, specialId);
		intent.putExtra(KEY_PAY_TYPE, payType.ordinal());
		caller.startActivityForResult(intent, requestCode);
	}

	/**
	 * Carries only the pay type, so a COURSE or SPECIAL launched this way finds no ids and creates
	 * no order; no result is returned.
	 */
	public static void show(Activity caller, PayType payType) {
		Intent intent = new Intent();
		intent.putExtra(KEY_PAY_TYPE, payType.ordinal());
		intent.setClass(caller, PayActivity.class);
		caller.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();
		
		if (intent != null) {
			// A missing extra defaults to 0, which is COURSE.
			payType = PayType.values()[intent.getIntExtra(KEY_PAY_TYPE, 0)];
		}

		setContentView(R.layout.activity_pay);

		if (PayType.COURSE == payType || PayType.SPECIAL == payType) {
			createOrder();
		} else if (PayType.RECHARGE == payType) {
			startToRecharge();
		}
	}

	/**
	 * Carries no pay type, so a status other than success falls through in onNewIntent to reading
	 * the type, which then defaults to COURSE.
	 */
	public static void sendPayResultBack(Activity src, int payStatus, String payData) {
		Intent intent = new Intent();
		intent.setClass(src, PayActivity.class);
		intent.putExtra(KEY_PAY_STATUS, payStatus);
		intent.putExtra(KEY_PAY_DATA, payData);
		src.startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the new intent so that later getIntent calls see this status intent rather than
		// the launch intent.
		setIntent(intent);

		if (intent != null) {
			int payStatus = intent.getIntExtra(KEY_PAY_STATUS, 0);
			if (PAY_STATUS_SUCCESS == payStatus) {
				// courseId is set only by createOrder, and order must also be set by then, because
				// order.order_sn is read below.
				if (!TextUtils.isEmpty(courseId)) {
					// Throws NumberFormatException if courseId is not a decimal integer.
					int numericCourseId = Integer.parseInt(courseId);
					Map<String, String> args = new HashMap<>();
					args.put("course_id", courseId);
					args.put("order_sn", order.order_sn);
					LogReporter.send(Constants.generateCoursePurchaseSuccessEventId(numericCourseId), args);
				}

				// With fragments on the back stack, going back pops the top one instead of
				// finishing the activity.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					onBackPressed();
				} else {
					setResult(RESULT_OK);
					finish();
				}
			} else {
				// A status intent that is not a success re-reads the pay type; only RECHARGE acts
				// on it, by showing the recharge fragment again.
				payType = PayType.values()[intent.getIntExtra(KEY_PAY_TYPE, 0)];
				if (PayType.RECHARGE == payType) {
					startToRecharge();
				}
			}
		}
	}

	private void createOrder() {
		Intent intent = getIntent();
		if (intent != null) {
			courseId = intent.getStringExtra(KEY_COURSE_ID);
			final String specialId = intent.getStringExtra(KEY_SPECIAL_ID);
			// Either id is enough. With both empty no request is made and the activity stays on
			// its bare layout.
			if (!TextUtils.isEmpty(courseId) || !TextUtils.isEmpty(specialId)) {
				ProgressUtil.show(this, "");
				NetApi.createOrder(courseId, specialId, new HttpClient.HttpCallback() {
					@Override
					public void onSuccess(CommonProtocol result) {
						Order currentOrder;
						// If info does not map to an Order, no fragment is shown and no event is
						// logged, but the progress dialog is still dismissed below.
						if ((currentOrder = JsonUtil.json2Bean(result.info, Order.class)) != null) {
							order = currentOrder;
							order.course_id = courseId;
							order.special_id = specialId;
							showPayFragment();

							Map<String, String> args = new HashMap<>();
							int numericId = 0;
							// The special id wins for the event id when both are present: course
							// "12" with special "7" logs event id 7, and args holds only
							// special_id.
							if (!TextUtils.isEmpty(specialId)) {
								numericId = Integer.parseInt(specialId);
								args.put("special_id", specialId);
							} else if (!TextUtils.isEmpty(courseId)) {
								numericId = Integer.parseInt(courseId);
								args.put("course_id", courseId);
							}
							
							args.put("order_sn", order.order_sn);
							LogReporter.send(Constants.generateCoursePurchaseEventId(numericId), args);
						}
						ProgressUtil.dismiss();
					}

					@Override
					public void onFailure(CommonProtocol result) {
						// A failed order request closes the activity.
						ProgressUtil.dismiss();
						finish();
					}
				});
			}
		}
	}

	private void showPayFragment() {
		PayFragment.show(this, order);
	}

	private void startToRecharge() {
		RechargeFragment.show(this);
	}
}
