/*
 * Shows an order's subject and price, then lets the user pay with Alipay or with the in-app coin
 * balance, or close the screen. The order arrives as a Parcelable argument set by show() and read
 * in onCreate, and onCreateView relies on it being present. On every start the wallet balance is
 * loaded into a string field. The coin button compares that balance with the order's remaining
 * cost to choose between a recharge dialog and a purchase confirmation. Alipay first asks the
 * server to pre-pay the order, stores the returned payment info on the order, and then hands the
 * order to AlipayHelper.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Order;
import com.quavedor.haoxue_gaokao.log.Constants;
import com.quavedor.haoxue_gaokao.log.LogReporter;
import com.quavedor.haoxue_gaokao.payment.PayActivity;
import com.quavedor.haoxue_gaokao.payment.alipay.AlipayHelper;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单付款
 */
public class PayFragment extends Fragment implements View.OnClickListener {
    private static final String ARGS_KEY_ORDER = "order";

    private Order order;

    private View rootView;
    private TextView orderDetail, coursePrice;
    private CustomDialog purchaseDialog;

    public static void show(FragmentActivity activity, Order order) {
        Fragment fragment = new PayFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_ORDER, order);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            order = args.getParcelable(ARGS_KEY_ORDER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order must already be set by onCreate, because its subject and price are read here
        // without a null check.
        rootView = inflater.inflate(R.layout.fragment_pay, null);
        orderDetail = (TextView) rootView.findViewById(R.id.course_name);
        coursePrice = (TextView) rootView.findViewById(R.id.course_price);
        rootView.findViewById(R.id.alipay_button).setOnClickListener(this);
        rootView.findViewById(R.id.haoxue_coin_pay_button).setOnClickListener(this);
        rootView.findViewById(R.id.close).setOnClickListener(this);
        // Clicks on the root view fall through the switch in onClick without a matching case, so
        // they have no effect.
        rootView.setOnClickListener(this);
        orderDetail.setText(order.subject);
        coursePrice.setText(order.getPriceString() + " 元");
        return rootView;
    }

    /**
     * Holds the server's balance text. It stays null until loadBalance succeeds, and it stays at
     * its last value when a load fails.
     */
    private String balance;

    @Override
    public void onStart() {
        super.onStart();
        // The balance is requested again on each start, so the coin check uses a value fetched
        // when the fragment last became visible.
        loadBalance();
    }

    private void loadBalance() {
        ProgressUtil.show(getActivity(), null);
        NetApi.getWalletBalance(new HttpClient.HttpCallback() {
            @Override public void onSuccess(CommonProtocol commonProtocol) {
                ProgressUtil.dismiss();
                balance = commonProtocol.info;
            }

            @Override public void onFailure(CommonProtocol commonProtocol) {
                ProgressUtil.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alipay_button:
                pay(Order.PayMethod.ALIPAY);
                // The pre-pay event is logged immediately, without waiting for the prePay request
                // to answer.
                logPrePay(order);
                break;
            case R.id.close:
                getActivity().finish();
                break;
            case R.id.haoxue_coin_pay_button:
                // The check only runs once a balance has loaded. For example, a balance of "30.5"
                // against a remaining cost of 50.0 offers recharging. An empty balance skips the
                // check and goes straight to the purchase confirmation.
                if (!TextUtils.isEmpty(balance)) {
                    if (Double.parseDouble(balance) < order.getRestCostDouble()) {
                        showPurchaseDialog("好学币不足，请充值后购买 ！", "去充值", clickToRecharge);
                        return;
                    }
                }
                showPurchaseDialog("确认购买此课程 ？", "确定", consumeCoin);
                break;

        }
    }

    /**
     * The special id takes precedence over the course id. The event id stays 0 when both ids are
     * empty or the chosen one is not numeric, while order_sn is always added to the parameters.
     */
    private void logPrePay(Order order) {
        int id = 0;
        Map<String,String> params = new HashMap<>();
        String specialId = order.special_id;
        String courseId = order.course_id;
        try{
            if(!TextUtils.isEmpty(specialId)){
                id = Integer.parseInt(specialId);
                params.put("special_id",specialId);
            }else if(!TextUtils.isEmpty(courseId)){
                id = Integer.parseInt(courseId);
                params.put("course_id",courseId);
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
        }

        params.put("order_sn",order.order_sn);
        LogReporter.send(Constants.generatePrePayEventId(id),params);
    }

    /**
     * Each call builds a new dialog and stores it in purchaseDialog, so the confirm listeners
     * dismiss the dialog that is currently showing.
     */
    private void showPurchaseDialog(String title, String confirmButtonText, View.OnClickListener onConfirmClickListener) {
        purchaseDialog = new CustomDialog(getActivity());
        purchaseDialog.setOnClickListener(onConfirmClickListener);
        purchaseDialog.setDialogBody(title);
        purchaseDialog.setCancelText(getActivity().getResources().getString(R.string.cancel));
        purchaseDialog.setEnterText(confirmButtonText);
        purchaseDialog.show();
    }

    private View.OnClickListener clickToRecharge = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RechargeFragment.showForResult(getActivity());
            purchaseDialog.dismiss();
        }
    };

    private View.OnClickListener consumeCoin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The course id is checked before the special id. When both are empty, no request is
            // sent, but the dialog is still dismissed.
            if (!TextUtils.isEmpty(order.course_id)) {
                NetApi.balancePayForCourse(order.course_id, new HttpClient.HttpCallback() {
                    @Override public void onSuccess(CommonProtocol commonProtocol) {
                        ToastUtil.show(commonProtocol.message);
                        // PAY_STATUS_SUCCESS is sent back on success. The failure callbacks do nothing,
                        // so the screen stays open.
                        PayActivity.sendPayResultBack(getActivity(), PayActivity.PAY_STATUS_SUCCESS, null);
                    }

                    @Override public void onFailure(CommonProtocol commonProtocol) {

                    }
                });
            } else if (!TextUtils.isEmpty(order.special_id)) {
                NetApi.balancePayForSpecial(order.special_id, new HttpClient.HttpCallback() {
                    @Override public void onSuccess(CommonProtocol commonProtocol) {
                        ToastUtil.show(commonProtocol.message);
                        PayActivity.sendPayResultBack(getActivity(), PayActivity.PAY_STATUS_SUCCESS, null);
                    }

                    @Override public void onFailure(CommonProtocol commonProtocol) {

                    }
                });
            }
            // The dialog closes as soon as the request is sent, before any reply arrives.
            purchaseDialog.dismiss();
        }
    };

    /**
     * The payment info parsed from the reply is set on the order before AlipayHelper receives it.
     * Only ALIPAY starts a payment client, and the progress dialog is dismissed on both success
     * and failure.
     */
    private void pay(final Order.PayMethod payMethod) {
        ProgressUtil.show(getActivity(), "开始支付...");
        NetApi.prePay(order.order_sn, payMethod, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol commonProtocol) {
                order.paymentInfo = JsonUtil.json2Bean(commonProtocol.info, Order.PaymentInfo.class);
                if (Order.PayMethod.ALIPAY.equals(payMethod)) {
                    new AlipayHelper(getActivity(), order).pay();
                }
                ProgressUtil.dismiss();
            }

            @Override
            public void onFailure(final CommonProtocol commonProtocol) {
                ProgressUtil.dismiss();
            }
        });
    }
}
