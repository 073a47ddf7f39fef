/* Stand-in for the Alipay payment SDK (billing), which no registry serves. No payment can be
 * made here: every order comes back unpaid, as when the user leaves the cashier. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Alipay's result text: resultStatus 6001 is an order the user did not pay.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
