/*
 * Plain holder for one payment record; fee and status are strings, action an integer.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class TradeRecord {

    public String user_id, pay_method;
    public String out_trade_no, order_sn;
    public String fee, create_time, pay_status, pay_msg;
    public int action;
    public String pay_msg_color;
    public String type, unit;
}
