/*
 * pay() checks that the order has payment info and a key, then builds Alipay's quoted key="value"
 * order string. It appends an MD5 signature over that string plus the key and runs the blocking
 * PayTask on a new thread. The answer is parsed on the UI thread with valueOf. An unpaid result is
 * toasted with its memo, and PayActivity.sendPayResultBack always gets the outcome with the raw
 * answer. Each helper serves one order and holds its activity until the payment thread ends.
 */
package com.quavedor.haoxue_gaokao.payment.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.quavedor.haoxue_gaokao.http.bean.Order;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.ToastUtil;

import java.net.URLEncoder;

/**
 * Pays an order through Alipay: the order text from the order's payment info, signed with its key,
 * goes to Alipay's cashier off the UI thread, and its answer goes back to PayActivity.
 */
public class AlipayHelper {
    private static final String TAG = AlipayHelper.class.getSimpleName();
    /**
     * The only resultStatus counted as paid. Any other status, or a missing one, is sent back as
     * 0.
     */
    private static final String RESULT_STATUS_PAID = "9000";

    private final Activity activity;
    private final Order order;

    public AlipayHelper(Activity activity, Order order) {
        this.activity = activity;
        this.order = order;
    }

    public void pay() {
        Order.PaymentInfo paymentInfo = order.paymentInfo;
        String apiKey = order.getApiKey();
        // In this case nothing reaches Alipay or PayActivity, only a toast.
        if (paymentInfo == null || TextUtils.isEmpty(apiKey)) {
            ToastUtil.show("支付信息有误!");
            return;
        }
        // The signature below is computed over exactly this string, so any change to its fields,
        // order or quoting changes what gets signed.
        String orderInfo = "out_trade_no=\"" + paymentInfo.order_sn + "\""
                + "&subject=\"" + paymentInfo.order_subject + "\""
                + "&body=\"" + paymentInfo.order_body + "\""
                + "&total_fee=\"" + paymentInfo.total_fee + "\""
                + "&notify_url=\"" + paymentInfo.notify_url + "\""
                + "&return_url=\"" + paymentInfo.return_url + "\""
                + "&it_b_pay=\"" + paymentInfo.order_timeout + "\""
                + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
        String payInfo;
        try {
            // The signature is the MD5 hex of the order string with the key appended, then
            // URL-encoded. Any failure here is logged and pay returns without sending a result
            // back.
            payInfo = orderInfo + "&sign=\"" + URLEncoder.encode(Md5Util.md5(orderInfo + apiKey), "UTF-8")
                    + "\"&sign_type=\"MD5\"";
        } catch (Exception e) {
            MLog.w(TAG, e.toString());
            return;
        }
        // payInfo is assigned inside the try, so it is copied to a final local for the anonymous
        // Runnable.
        final String finalPayInfo = payInfo;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The call blocks until the cashier finishes, which is why it runs on its own
                // thread and not the UI thread.
                final String result = new PayTask(activity).pay(finalPayInfo, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both the toast and the result back to PayActivity are issued from the UI
                        // thread.
                        boolean paid = RESULT_STATUS_PAID.equals(valueOf(result, "resultStatus"));
                        if (!paid) {
                            ToastUtil.show("支付未完成: " + valueOf(result, "memo"));
                        }
                        PayActivity.sendPayResultBack(activity, paid ? PayActivity.PAY_STATUS_SUCCESS : 0, result);
                    }
                });
            }
        }).start();
    }

    /**
     * A field of Alipay's answer, which reads key={value};key={value}.
     */
    private static String valueOf(String result, String key) {
        // For resultStatus={9000};memo={} and key resultStatus, the part resultStatus={9000}
        // matches. The substring then drops the key, the "={" and the closing "}", giving 9000. A
        // key with no matching part gives an empty string.
        for (String part : result.split(";")) {
            if (part.startsWith(key + "={") && part.endsWith("}")) {
                return part.substring(key.length() + 2, part.length() - 1);
            }
        }
        return "";
    }
}
