/*
 * Holds the event-ID strings used as analytics log keys and derives a per-course event ID from a
 * course ID. Course IDs fall into ten buckets of one thousand by integer division, and each bucket
 * has one group of six keys, one per event kind. Each of the six generate methods handles one
 * event kind: it maps bucket 0 to GROUP1 through bucket 9 to GROUP10, and returns an empty string
 * for any other bucket. Adding a group means adding its six constants and a matching case in every
 * generator, or the new IDs silently produce empty event IDs.
 */
package com.quavedor.haoxue_gaokao.log;

/**
 * Log constants
 * 日志静态变量
 *
 */
public class Constants {

    /* launch 启动方式 */
    public static final String LAUNCH = "launch";

    /* First time started */
    /* 首次打开 */
    public static final String NEW_DEVICE = "new_device";

    /* Advertisement record log keys */
    /* ************************* */

    /* Ad app view (exposure) log key */
    /* 广告曝光量 */
    public static final String AD_APP_VIEW = "ad_app_view";
    /* Download button clicked count */
    /* 广告下载按钮点击量 */
    public static final String AD_APP_DOWNLOAD_CLICK = "ad_app_download_click";
    /* Ad body clicked count */
    /* 广告主体点击量 */
    public static final String AD_APP_BODY_CLICK = "ad_app_body_click";
    /* Download finished count */
    /* 广告下载完成量 */
    public static final String AD_APP_DOWNLOAD_FINISH = "ad_app_download_finish";

    /* Group1 log keys */
    /* **************** */

    public static final String GROUP1_PAY_METHOD = "pay_method_group1";
    /**
     * Group 1 serves course IDs 0 to 999. Group N below serves IDs from (N-1)*1000 to N*1000-1, so
     * group 4 is 3000 to 3999.
     */
    public static final String GROUP1_COURSE_DETAIL = "course_detail_group1";
    public static final String GROUP1_COURSE_PURCHASE_CLICK = "group1_course_purchase_click";
    public static final String GROUP1_COURSE_PURCHASE_SUCCESS = "group1_course_purchase_success";
    public static final String GROUP1_COURSE_DOWNLOAD = "group1_course_download";
    public static final String GROUP1_COURSE_PLAY = "group1_course_play";

    /* Group2 log keys */
    /* **************** */

    public static final String GROUP2_PAY_METHOD = "pay_method_group2";
    /**
     * Group 2 serves course IDs 1000 to 1999. The pay-method and course-detail keys put the group
     * number at the end of the string, while the other four keys put it right after the word group
     * at the start.
     */
    public static final String GROUP2_COURSE_DETAIL = "course_detail_group2";
    public static final String GROUP2_COURSE_PURCHASE_CLICK = "group2_course_purchase_click";
    public static final String GROUP2_COURSE_PURCHASE_SUCCESS = "group2_course_purchase_success";
    public static final String GROUP2_COURSE_DOWNLOAD = "group2_course_download";
    public static final String GROUP2_COURSE_PLAY = "group2_course_play";

    /* Group3 log keys */
    /* **************** */

    public static final String GROUP3_PAY_METHOD = "pay_method_group3";
    /**
     * Group 3 serves course IDs 2000 to 2999.
     */
    public static final String GROUP3_COURSE_DETAIL = "course_detail_group3";
    public static final String GROUP3_COURSE_PURCHASE_CLICK = "group3_course_purchase_click";
    public static final String GROUP3_COURSE_PURCHASE_SUCCESS = "group3_course_purchase_success";
    public static final String GROUP3_COURSE_DOWNLOAD = "group3_course_download";
    public static final String GROUP3_COURSE_PLAY = "group3_course_play";

    /* Group4 log keys */
    /* **************** */

    public static final String GROUP4_PAY_METHOD = "pay_method_group4";
    /**
     * Group 4 serves course IDs 3000 to 3999.
     */
    public static final String GROUP4_COURSE_DETAIL = "course_detail_group4";
    public static final String GROUP4_COURSE_PURCHASE_CLICK = "group4_course_purchase_click";
    public static final String GROUP4_COURSE_PURCHASE_SUCCESS = "group4_course_purchase_success";
    public static final String GROUP4_COURSE_DOWNLOAD = "group4_course_download";
    public static final String GROUP4_COURSE_PLAY = "group4_course_play";

    /* Group5 log keys */
    /* **************** */

    public static final String GROUP5_PAY_METHOD = "pay_method_group5";
    /**
     * Group 5 serves course IDs 4000 to 4999.
     */
    public static final String GROUP5_COURSE_DETAIL = "course_detail_group5";
    public static final String GROUP5_COURSE_PURCHASE_CLICK = "group5_course_purchase_click";
    public static final String GROUP5_COURSE_PURCHASE_SUCCESS = "group5_course_purchase_success";
    public static final String GROUP5_COURSE_DOWNLOAD = "group5_course_download";
    public static final String GROUP5_COURSE_PLAY = "group5_course_play";

    /* Group6 log keys */
    /* **************** */

    public static final String GROUP6_PAY_METHOD = "pay_method_group6";
    /**
     * Group 6 serves course IDs 5000 to 5999.
     */
    public static final String GROUP6_COURSE_DETAIL = "course_detail_group6";
    public static final String GROUP6_COURSE_PURCHASE_CLICK = "group6_course_purchase_click";
    public static final String GROUP6_COURSE_PURCHASE_SUCCESS = "group6_course_purchase_success";
    public static final String GROUP6_COURSE_DOWNLOAD = "group6_course_download";
    public static final String GROUP6_COURSE_PLAY = "group6_course_play";

    /* Group7 log keys */
    /* **************** */

    public static final String GROUP7_PAY_METHOD = "pay_method_group7";
    /**
     * Group 7 serves course IDs 6000 to 6999.
     */
    public static final String GROUP7_COURSE_DETAIL = "course_detail_group7";
    public static final String GROUP7_COURSE_PURCHASE_CLICK = "group7_course_purchase_click";
    public static final String GROUP7_COURSE_PURCHASE_SUCCESS = "group7_course_purchase_success";
    public static final String GROUP7_COURSE_DOWNLOAD = "group7_course_download";
    public static final String GROUP7_COURSE_PLAY = "group7_course_play";

    /* Group8 log keys */
    /* **************** */

    public static final String GROUP8_PAY_METHOD = "pay_method_group8";
    /**
     * Group 8 serves course IDs 7000 to 7999.
     */
    public static final String GROUP8_COURSE_DETAIL = "course_detail_group8";
    public static final String GROUP8_COURSE_PURCHASE_CLICK = "group8_course_purchase_click";
    public static final String GROUP8_COURSE_PURCHASE_SUCCESS = "group8_course_purchase_success";
    public static final String GROUP8_COURSE_DOWNLOAD = "group8_course_download";
    public static final String GROUP8_COURSE_PLAY = "group8_course_play";

    /* Group9 log keys */
    /* **************** */

    public static final String GROUP9_PAY_METHOD = "pay_method_group9";
    /**
     * Group 9 serves course IDs 8000 to 8999.
     */
    public static final String GROUP9_COURSE_DETAIL = "course_detail_group9";
    public static final String GROUP9_COURSE_PURCHASE_CLICK = "group9_course_purchase_click";
    public static final String GROUP9_COURSE_PURCHASE_SUCCESS = "group9_course_purchase_success";
    public static final String GROUP9_COURSE_DOWNLOAD = "group9_course_download";
    public static final String GROUP9_COURSE_PLAY = "group9_course_play";

    /* Group10 log keys */
    /* **************** */

    public static final String GROUP10_PAY_METHOD = "pay_method_group10";
    /**
     * Group 10 serves course IDs 9000 to 9999, the highest bucket any generator handles.
     */
    public static final String GROUP10_COURSE_DETAIL = "course_detail_group10";
    public static final String GROUP10_COURSE_PURCHASE_CLICK = "group10_course_purchase_click";
    public static final String GROUP10_COURSE_PURCHASE_SUCCESS = "group10_course_purchase_success";
    public static final String GROUP10_COURSE_DOWNLOAD = "group10_course_download";
    public static final String GROUP10_COURSE_PLAY = "group10_course_play";

    /**
     * These special-purchase keys belong to no course group, and none of the generators below
     * returns them.
     */
    public static final String PURCHASE_SPECIAL = "purchase_special";
    // 支付方式选择
    public static final String PURCHASE_SPECIAL_METHOD_CLICK = "purchase_special_method_click";
    // 支付成功
    public static final String PURCHASE_SPECIAL_SUCCESS = "purchase_special_success";


    /**
     * Generate ec event ID
     * 根据课程ID，生成预支付事件事件ID
     *
     * @param courseId course id
     * @return Event ID
     */
    public static String generatePrePayEventId(int courseId) {
        // This stays the empty string when the bucket matches no case.
        String id = "";

        // Integer division gives the bucket. For example, 2500 / 1000 = 2, which selects GROUP3.
        // Java truncates toward zero, so -999 to -1 also give 0 and GROUP1, while -1000 gives -1
        // and 10000 gives 10, and neither matches a case.
        switch (courseId / 1000) {
            // Each case value is one less than the group number it selects.
            case 0:
                id = GROUP1_PAY_METHOD;
                break;
            case 1:
                id = GROUP2_PAY_METHOD;
                break;
            case 2:
                id = GROUP3_PAY_METHOD;
                break;
            case 3:
                id = GROUP4_PAY_METHOD;
                break;
            case 4:
                id = GROUP5_PAY_METHOD;
                break;
            case 5:
                id = GROUP6_PAY_METHOD;
                break;
            case 6:
                id = GROUP7_PAY_METHOD;
                break;
            case 7:
                id = GROUP8_PAY_METHOD;
                break;
            case 8:
                id = GROUP9_PAY_METHOD;
                break;
            case 9:
                id = GROUP10_PAY_METHOD;
                break;
        }
        // The result is never null. It is empty for course IDs below -999 or above 9999.
        return id;
    }

    /**
     * Generate ec event ID
     * 根据课程ID，生成课程详情页面事件ID
     *
     * @param courseId course id
     * @return Event ID
     */
    public static String generateViewCourseDetailEventId(int courseId) {
        // Starts empty and is returned as is when no case matches.
        String id = "";

        // Buckets work as in the pre-pay generator. For example, course 7123 / 1000 = 7, which
        // selects GROUP8_COURSE_DETAIL.
        switch (courseId / 1000) {
            // Bucket 0 covers course IDs -999 to 999 because of truncating division.
            case 0:
                id = GROUP1_COURSE_DETAIL;
                break;
            case 1:
                id = GROUP2_COURSE_DETAIL;
                break;
            case 2:
                id = GROUP3_COURSE_DETAIL;
                break;
            case 3:
                id = GROUP4_COURSE_DETAIL;
                break;
            case 4:
                id = GROUP5_COURSE_DETAIL;
                break;
            case 5:
                id = GROUP6_COURSE_DETAIL;
                break;
            case 6:
                id = GROUP7_COURSE_DETAIL;
                break;
            case 7:
                id = GROUP8_COURSE_DETAIL;
                break;
            case 8:
                id = GROUP9_COURSE_DETAIL;
                break;
            case 9:
                id = GROUP10_COURSE_DETAIL;
                break;
        }
        // Empty for course IDs outside -999 to 9999.
        return id;
    }

    /**
     * Generate ec event ID
     * 根据课程id，生成课程下载事件id
     *
     * @param courseId course id
     * @return Event ID
     */
    public static String generateCourseDownloadEventId(int courseId) {
        // Left empty when no case below matches.
        String id = "";

        // Course 999 / 1000 = 0 gives GROUP1, while 1000 / 1000 = 1 gives GROUP2, so each group
        // boundary sits at a multiple of one thousand.
        switch (courseId / 1000) {
            case 0:
                id = GROUP1_COURSE_DOWNLOAD;
                break;
            case 1:
                id = GROUP2_COURSE_DOWNLOAD;
                break;
            case 2:
                id = GROUP3_COURSE_DOWNLOAD;
                break;
            case 3:
                id = GROUP4_COURSE_DOWNLOAD;
                break;
            case 4:
                id = GROUP5_COURSE_DOWNLOAD;
                break;
            case 5:
                id = GROUP6_COURSE_DOWNLOAD;
                break;
            case 6:
                id = GROUP7_COURSE_DOWNLOAD;
                break;
            case 7:
                id = GROUP8_COURSE_DOWNLOAD;
                break;
            case 8:
                id = GROUP9_COURSE_DOWNLOAD;
                break;
            // The last case handles 9000 to 9999. Course 12000 gives bucket 12 and falls through
            // to the empty string.
            case 9:
                id = GROUP10_COURSE_DOWNLOAD;
                break;
        }
        // Empty for IDs that map to no group.
        return id;
    }

    /**
     * Generate ec event ID
     * 根据课程id，生成课程购买成功事件id
     *
     * @param courseId course id
     * @return Event ID
     */
    public static String generateCoursePurchaseSuccessEventId(int courseId) {
        // Stays empty for a bucket without a case.
        String id = "";

        // Course 4000 / 1000 = 4, which selects GROUP5_COURSE_PURCHASE_SUCCESS. Course 3999 gives
        // 3 and GROUP4.
        switch (courseId / 1000) {
            case 0:
                id = GROUP1_COURSE_PURCHASE_SUCCESS;
                break;
            case 1:
                id = GROUP2_COURSE_PURCHASE_SUCCESS;
                break;
            case 2:
                id = GROUP3_COURSE_PURCHASE_SUCCESS;
                break;
            case 3:
                id = GROUP4_COURSE_PURCHASE_SUCCESS;
                break;
            case 4:
                id = GROUP5_COURSE_PURCHASE_SUCCESS;
                break;
            case 5:
                id = GROUP6_COURSE_PURCHASE_SUCCESS;
                break;
            case 6:
                id = GROUP7_COURSE_PURCHASE_SUCCESS;
                break;
            case 7:
                id = GROUP8_COURSE_PURCHASE_SUCCESS;
                break;
            case 8:
                id = GROUP9_COURSE_PURCHASE_SUCCESS;
                break;
            case 9:
                id = GROUP10_COURSE_PURCHASE_SUCCESS;
                break;
        }
        // Empty for course IDs outside -999 to 9999.
        return id;
    }

    /**
     * Generate ec event ID
     * 根据课程id，生成课程点击购买事件id
     *
     * @param courseId course id
     * @return Event ID
     */
    public static String generateCoursePurchaseEventId(int courseId) {
        // Returned empty when no bucket matches.
        String id = "";

        // Course 8500 / 1000 = 8, which selects GROUP9_COURSE_PURCHASE_CLICK. This is the click
        // key, while generatePrePayEventId returns the pay-method key for the same bucket.
        switch (courseId / 1000) {
            case 0:
                id = GROUP1_COURSE_PURCHASE_CLICK;
                break;
            case 1:
                id = GROUP2_COURSE_PURCHASE_CLICK;
                break;
            case 2:
                id = GROUP3_COURSE_PURCHASE_CLICK;
                break;
            case 3:
                id = GROUP4_COURSE_PURCHASE_CLICK;
                break;
            case 4:
                id = GROUP5_COURSE_PURCHASE_CLICK;
                break;
            case 5:
                id = GROUP6_COURSE_PURCHASE_CLICK;
                break;
            case 6:
                id = GROUP7_COURSE_PURCHASE_CLICK;
                break;
            case 7:
                id = GROUP8_COURSE_PURCHASE_CLICK;
                break;
            case 8:
                id = GROUP9_COURSE_PURCHASE_CLICK;
                break;
            case 9:
                id = GROUP10_COURSE_PURCHASE_CLICK;
                break;
        }
        // Empty for course IDs outside -999 to 9999.
        return id;
    }

    /**
     * Generate ec event ID
     * 根据课程id，生成视频播放事件id
     *
     * @param courseId course id
     * @return Event ID
     */
    public static String generateCoursePlayEventId(int courseId) {
        // Stays empty when no case below applies.
        String id = "";

        // Course 6050 / 1000 = 6, which selects GROUP7_COURSE_PLAY. Negative IDs below -999 give
        // negative buckets and match nothing.
        switch (courseId / 1000) {
            case 0:
                id = GROUP1_COURSE_PLAY;
                break;
            case 1:
                id = GROUP2_COURSE_PLAY;
                break;
            case 2:
                id = GROUP3_COURSE_PLAY;
                break;
            case 3:
                id = GROUP4_COURSE_PLAY;
                break;
            case 4:
                id = GROUP5_COURSE_PLAY;
                break;
            case 5:
                id = GROUP6_COURSE_PLAY;
                break;
            case 6:
                id = GROUP7_COURSE_PLAY;
                break;
            case 7:
                id = GROUP8_COURSE_PLAY;
                break;
            case 8:
                id = GROUP9_COURSE_PLAY;
                break;
            case 9:
                id = GROUP10_COURSE_PLAY;
                break;
        }
        // Empty for course IDs outside -999 to 9999.
        return id;
    }
}
