/*
 * String keys for entries kept in SharedPreferences, plus a default subscription limit. Every
 * member is a public static final constant, so callers share one spelling of each key. Two of them
 * are used in the shown startup code: the channel key is read from the manifest and saved, and the
 * last-version key drives a once-per-version prompt.
 */
package com.quavedor.haoxue_gaokao;

/**
 * All configs are defined in this class
 */
public class Configs {
    // SharedPreferences key
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_AUTH_TOKEN = "token";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_SEX = "sex";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_USER_ID = "uid";
    public static final String KEY_IDENTITY_CHANGED = "identity_changed";
    public static final String KEY_TEACHER_NICKNAME = "teacher_nickname";
    public static final String KEY_STUDENT_NICKNAME = "student_nickname";
    public static final String KEY_STUDENT_AVATAR = "student_avatar";
    public static final String KEY_TEACHER_AVATAR = "teacher_avatar";
    public static final String KEY_SPLASH_INFO = "splash_info";
    public static final String KEY_JPUSH_REGISTER_ID = "jpush_register_id";
    public static final String KEY_USER_JPUSH_ID = "user_jpush_id";
    public static final String KEY_MEDIA_ID = "media_id";
    public static final String KEY_MOBILE_DOWNLOADING_ENABLE = "enable_mobile_downloading";
    public static final String KEY_MOBILE_WATCHING_ENABLE = "enable_mobile_watching";
    /**
     * Holds the version name that checkToShowPrompt last saw; an empty or different stored value
     * makes the prompt show again.
     */
    public static final String KEY_LAST_APP_VERSION = "last_version";
    public static final String KEY_FIRST_START = "first_start";
    /**
     * Used twice with the same spelling: as the meta-data name read from the manifest in
     * readConfigFromManifest, and as the preference key under which that value is saved.
     */
    public static final String KEY_UMENG_CHANNEL="UMENG_CHANNEL";
    public static final String KEY_GROUPS="groups";
    public static final String KEY_SUBSCRIBE_MAX="subscribe_max";

    //用户最大订阅数量
    public  static final  int SUBSCRIBE_MAX_DEFAULT=20;
}
