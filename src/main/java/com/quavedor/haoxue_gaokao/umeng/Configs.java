package com.quavedor.haoxue_gaokao.umeng;

/**
 * Holds the WeChat and QQ app credentials that SnsUtil.init passes to its handlers, and the names
 * that key its login and share services.
 */
public class Configs {
    //微信
    static final String WEICHAT_APP_ID = "YOUR_WEIXIN_APP_ID";
    static final String WEICHAT_APP_KEY = "YOUR_WEIXIN_APP_KEY";
    //QQ空间
    static final String QQ_ZONE_APP_ID = "YOUR_QQ_APP_ID";
    static final String QQ_ZONE_APP_KEY = "YOUR_QQ_APP_KEY";
    //控制器名字
    public static final String CONTROLLER_LOGIN_NAME = "com.umeng.login";
    public static final String CONTROLLER_SHARE_NAME = "com.umeng.share";
}
