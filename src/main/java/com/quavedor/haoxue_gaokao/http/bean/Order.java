/*
 * Parcelable payment order whose amounts arrive as strings and doubles in yuan and are parsed
 * lazily, each cached in a private field once positive. Amounts display with two decimals and
 * thousands grouping. Only order_sn, balance_cost and rest_cost cross a Parcel, so an unparcelled
 * order has no paymentInfo, and getApiKey returns null for it.
 */
package com.quavedor.haoxue_gaokao.http.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.util.DesUtil;

import java.text.DecimalFormat;

public class Order implements Parcelable {
    private static final String TWO_DECIMAL_PLACES_WITH_COMMA = "###,##0.00";
    private static DecimalFormat decimalFormat = new DecimalFormat(TWO_DECIMAL_PLACES_WITH_COMMA);
    public String order_sn;
    public String subject;
    private double price = 0;
    private int restCostInFen = 0;
    private double restCost = 0;
    private double balance_cost;
    private String rest_cost;
    public String course_id;
    public String special_id;
    public PaymentInfo paymentInfo;

    public Order() {
    }

    private Order(Parcel in) {
        order_sn = in.readString();
        balance_cost = in.readDouble();
        rest_cost = in.readString();
    }

    public String getPriceString() {
        // 非普通商品订单金额会为0, 金额 = 余额支付 + 需要支付的费用
        if (price <= 0) {
            // e.g. balance_cost 3.5 and rest_cost "6.5" give 10.0, shown as "10.00"; the sum is
            // cached in price.
            price = balance_cost + Double.parseDouble(rest_cost);
        }
        return decimalFormat.format(this.price);
    }

    public int getRestCostInFen() {
        // 余额够支付, 直接使用订单金额
        if (TextUtils.isEmpty(rest_cost) && paymentInfo != null) {
            // Called for its side effect: it parses total_fee into the private totalFee read on
            // the next line, e.g. "12.34" becomes 1234 fen.
            paymentInfo.getTotalFee();
            return (int) Math.round(paymentInfo.totalFee * 100);
        }

        if (this.restCostInFen <= 0) {
            double restCost = 0;
            try {
                restCost = Double.parseDouble(this.rest_cost);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // An unparseable rest_cost gives 0 fen, and since only positive values are cached, it
            // is parsed again on each call.
            this.restCostInFen = (int) Math.round(restCost * 100);
        }
        return this.restCostInFen;
    }

    public String getRestCostStringInYuan() {
        // 余额够支付, 直接使用订单金额
        if (TextUtils.isEmpty(rest_cost) && paymentInfo != null) {
            return paymentInfo.getTotalFee();
        }

        // rest_cost must be numeric here; the parsed value is cached only when positive.
        if (this.restCost <= 0) {
            this.restCost = Double.parseDouble(this.rest_cost);
        }
        return decimalFormat.format(this.restCost);
    }

    public String getBalanceCostString() {
        return decimalFormat.format(this.balance_cost);
    }

    public String getRestCostString() {
        return this.rest_cost;
    }

    public Double getRestCostDouble() {
        // rest_cost must be numeric; no formatting or caching applies.
        return Double.valueOf(this.rest_cost);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes order_sn, balance_cost and rest_cost in the order the Parcel constructor reads them.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(order_sn);
        out.writeDouble(balance_cost);
        out.writeString(rest_cost);
    }

    public static final Parcelable.Creator<Order> CREATOR
            = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public String getApiKey() {
        if (paymentInfo != null && !TextUtils.isEmpty(paymentInfo.api_key)) {
            // api_key is kept only in its encrypted form and is decrypted on every call.
            return DesUtil.decryptDES(paymentInfo.api_key);
        } else {
            return null;
        }
    }

    public static class PaymentInfo {
        public String order_sn;
        public String total_fee;
        private double totalFee;
        public String order_timeout;
        public String order_body;
        public String order_subject;
        private String api_key;
        public String notify_url;
        public String return_url;

        public String getTotalFee() {
            // Parses total_fee once while the cache is not positive; an empty total_fee leaves 0
            // and gives "0.00".
            if (!TextUtils.isEmpty(total_fee) && totalFee <= 0) {
                totalFee = Double.parseDouble(total_fee);
            }
            return decimalFormat.format(totalFee);
        }
    }

    /**
     * 支付方式
     */
    public enum PayMethod {
        // 默认
        DEFAULT,
        // 使用“余额支付”
        BALANCE,
        // 使用“支付宝”
        ALIPAY,
        // 使用“微信支付”
        WEICHAT
    }
}
