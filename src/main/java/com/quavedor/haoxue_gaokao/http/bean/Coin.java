/*
 * Holds one coin exchange option: id, description, rate, the price shown and the currency unit.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class Coin {
    public String option_id;
    public String description;
    public String exchange_rate;
    public String price; //兑换时显示的价格
    public String unit; // 金币兑换币制单位
}
