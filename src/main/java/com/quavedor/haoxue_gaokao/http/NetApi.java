/*
 * Static client for the app's server API: each public method turns one user action or screen query
 * into a request and returns the result only through the caller's HttpCallback. Most methods build
 * a parameter map, usually stamped with the uid stored in preferences, and pass it to
 * RequestWrapper, which serializes it with Gson and sends it through Constants and HttpClient by
 * GET or POST. The SMS, password-login and registration calls instead build an org.json object and
 * call HttpClient directly, hashing the password on the client first. A few calls also touch
 * shared state: logout clears UserInfo, uploadUserInfo rewrites the user's group and sets push
 * tags, and the channel lookup records a one-time device report in preferences.
 */
package com.quavedor.haoxue_gaokao.http;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.activity.MyCourseActivity;
import com.quavedor.haoxue_gaokao.fragment.RegisterFragment;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.HotCategory;
import com.quavedor.haoxue_gaokao.http.bean.Order;
import com.quavedor.haoxue_gaokao.http.bean.StudyPartner;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.log.LogReporter;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.PackageUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.util.TelephonyUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only state it reads or writes lives in SharedPreferencesUtil and
 * the UserInfo singleton, so calls can be made from anywhere that has those set up.
 */
public class NetApi {
    /**
     * Log tag used by RequestWrapper when it prints the serialized parameters.
     */
    private static final String TAG = NetApi.class.getSimpleName();

    /**
     * Shared send path for the map-based calls: serializes the parameter map to one JSON string
     * and lets Constants turn the action name plus that JSON into a URL or a POST body.
     */
    private static class RequestWrapper {
        /**
         * Method selectors compared by value in request; any value other than METHOD_GET falls
         * through to the POST branch.
         */
        static int METHOD_GET = 1, METHOD_POST = 2;
        /**
         * Default overload, so every call that does not name a method goes out as GET.
         */
        static void request(String action, Map<String, Object> param, HttpClient.HttpCallback callback) {
            request(METHOD_GET, action, param, callback);
        }
        /**
         * Callers pass their map, which is serialized and not kept, so changing it after this
         * returns does not affect the request.
         */
        static void request(int method, String action, Map<String, Object> param, HttpClient.HttpCallback callback) {
            // A null map becomes a one-entry placeholder map so Gson writes a JSON object instead
            // of the literal null; getDiscoverySubjects and getHotCourses depend on this since
            // they pass null.
            if (param == null) {
                param = new HashMap<>();
                param.put("", "");
            }
            // Gson leaves null-valued map entries out by default, so a parameter whose value is
            // null is not sent at all rather than sent as JSON null.
            String paramJson = new Gson().toJson(param);
            MLog.d(TAG, "Params to JSON: " + paramJson);
            // GET puts the whole JSON into the URL built by Constants.apiGet; POST splits into a
            // URL and a parameter object that HttpClient.post sends as the body.
            if (METHOD_GET == method) {
                HttpClient.get(Constants.apiGet(action, paramJson), callback);
            } else {
                Constants.PostData postData = Constants.apiPost(action, paramJson);
                HttpClient.post(postData.url, postData.params, callback);
            }
        }
        /**
         * Always sends a POST: the JSON parameters go into the POST data first, then the file is
         * added as one more part under fileName with the given content type.
         */
        static void uploadFile(String action, Map<String, Object> param,
                               String fileName, String contentType, File file, HttpClient.HttpCallback callback) {
            if (param == null) {
                param = new HashMap<>();
                param.put("", "");
            }
            String paramJson = new Gson().toJson(param);
            MLog.d(TAG, "Params to JSON: " + paramJson);

            // The file part must be added to postData.params after apiPost has built them, because
            // that is the object HttpClient.post sends.
            Constants.PostData postData = Constants.apiPost(action, paramJson);
            // If the file cannot be opened, the exception is printed and execution continues, so
            // the POST below still goes out with only the JSON parameters.
            try {
                postData.params.put(fileName, file, contentType);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            HttpClient.post(postData.url, postData.params, callback);
        }
    }

    /**
     * Requests an SMS code for the given number by GET, serializing a single mobile field with
     * org.json rather than through RequestWrapper.
     */
    public static void verifyMobile(String mobile, HttpClient.HttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is embedded in the GET URL by Constants.apiGet, the same way
        // RequestWrapper's GET branch does it.
        HttpClient.get(Constants.apiGet("send_sms", jsonObject.toString()), callback);
    }

    /**
     * Same send_sms payload as verifyMobile, but carried in a POST body built by
     * Constants.apiPost.
     */
    public static void verifyMobilePost(String mobile, HttpClient.HttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Constants.PostData postData = Constants.apiPost("send_sms", jsonObject.toString());

        HttpClient.post(postData.url, postData.params, callback);

    }

    /**
     * Sends the account name and the client-side hash of the password by POST, so the plain
     * password never appears in the request.
     */
    public static void normalLogin(String accountName, String password, HttpClient.HttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", accountName);
            // The server receives only the output of getEncryptedPassword, so any change to that
            // hashing must match what the server stores.
            jsonObject.put("password", getEncryptedPassword(password));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Constants.PostData postData = Constants.apiPost("login", jsonObject.toString());
        HttpClient.post(postData.url, postData.params, callback);
    }

    /**
     * Two-stage hash: SHA-1 over the UTF-8 bytes of the password, rendered as lowercase hex, then
     * the fixed suffix is appended and the whole string goes through Md5Util.md5. A null password
     * throws at getBytes, so callers must pass a non-null value.
     */
    private static String getEncryptedPassword(String originPassword) {
        String sha1 = "";
        try {
            // reset() right after getInstance is harmless; the digest is fed exactly one update,
            // so the result depends only on the password bytes.
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(originPassword.getBytes("UTF-8"));
            // SHA-1 yields 20 bytes, so byteToHex produces a 40-character string here before the
            // suffix is appended.
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The suffix is appended to the hex text, not to the raw digest bytes, so the MD5 input is
        // the 40 hex characters followed by the constant.
        return Md5Util.md5(sha1 + "%^%!@####111");

    }

    /**
     * Converts each byte to two lowercase hex digits in order, e.g. bytes {0x0a, (byte) 0xff} give
     * "0aff"; the output length is always twice the input length.
     */
    private static String byteToHex(final byte[] hash)
    {
        Formatter formatter = new Formatter();
        for (byte b : hash)
        {
            // For a Byte argument, %x prints the unsigned value of negative bytes, so (byte) -1
            // becomes "ff" instead of a sign, and %02 pads 0x0a to "0a".
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        // Closing the Formatter after toString releases its internal buffer; the string has
        // already been copied out.
        formatter.close();
        return result;
    }

    /**
     * Integer codes sent in the register payload: the type field tells mobile from email
     * registration and reg_type is fixed for this client.
     */
    interface RegisterConstants {
        int TYPE_MOBILE = 1;
        int TYPE_EMAIL = 2;
        int REG_TYPE_ANDROID = 3;
    }

    /**
     * Builds a registration payload whose fields depend on the account kind, hashes the password
     * the same way as normalLogin, and sends it by GET.
     */
    public static void register(String accountName, String password, RegisterFragment.RegisterType type, String verifyCode,
                                HttpClient.HttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the MOBILE type sends mobile plus verify code; every other RegisterType,
            // including null, takes the email branch, which sends no verify code.
            if(RegisterFragment.RegisterType.MOBILE == type) {
                jsonObject.put("mobile", accountName);
                jsonObject.put("type", RegisterConstants.TYPE_MOBILE);
                jsonObject.put("verify", verifyCode);
            } else {
                jsonObject.put("email", accountName);
                jsonObject.put("type", RegisterConstants.TYPE_EMAIL);
            }
            // Password and reg_type are added for both branches, after the branch-specific fields.
            jsonObject.put("password", getEncryptedPassword(password));
            jsonObject.put("reg_type", RegisterConstants.REG_TYPE_ANDROID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike normalLogin this goes out by GET, so the JSON, including the hashed password, is
        // part of the URL.
        HttpClient.get(Constants.apiGet("register", jsonObject.toString()), callback);
    }

    /**
     * Normalizes the token and profile data that different social SDKs return under different keys
     * into one api_login POST. A null platform makes the switch throw, and a non-String value
     * under any of the read keys throws on the cast.
     */
    public static void snsLogin(SHARE_MEDIA platform, Bundle extraBundle, Map<String, Object> infoMap, HttpClient.HttpCallback callback) {
        // Each value tries a primary key and falls back to a second one when the first is null or
        // empty; e.g. a bundle with only access_key set sends that as access_token.
        String accessToken = extraBundle.getString("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = extraBundle.getString("access_key");
        }
        // The openid key is read with get plus a cast rather than getString, so a non-String value
        // there throws ClassCastException instead of yielding null.
        String openId = (String) extraBundle.get("openid");
        if (TextUtils.isEmpty(openId)) {
            openId = extraBundle.getString("uid");
        }
        // Avatar and nickname come from the profile map, not the bundle, again with one fallback
        // key each; if both keys are missing the value is null and Gson leaves the field out.
        String avatar = (String) infoMap.get("profile_image_url");
        if (TextUtils.isEmpty(avatar)) {
            avatar = (String) infoMap.get("headimgurl");
        }
        String nickname = (String) infoMap.get("screen_name");
        if (TextUtils.isEmpty(nickname)) {
            nickname = (String) infoMap.get("nickname");
        }

        // expires_in has no fallback; when absent it is null and expire_time is omitted from the
        // JSON.
        String expiresIn = extraBundle.getString("expires_in");
        int platId = 0;

        // Maps the SDK enum to the numeric platform id; QQ gives 1, SINA 2, WEIXIN 3, and any
        // other platform keeps the initial 0.
        switch (platform) {
            case QQ:
                platId = 1;
                break;
            case SINA:
                platId = 2;
                break;
            case WEIXIN:
                platId = 3;
                break;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("plat_id", platId);
        param.put("access_token", accessToken);
        param.put("open_id", openId);
        param.put("expire_time", expiresIn);
        param.put("avatar", avatar);
        param.put("nickname", nickname);

        // Sent by POST explicitly, so the token does not end up in a URL as it would with the
        // default GET.
        RequestWrapper.request(RequestWrapper.METHOD_POST, "api_login", param, callback);

    }

    /**
     * Checks a known uid and token pair with the server by GET; the outcome is reported only
     * through the callback.
     */
    public static void verifyUser(String uid, String token, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);
        param.put("token", token);
        RequestWrapper.request("check_login", param, callback);
    }

    /**
     * Convenience form that reads the saved uid and token; if either is missing it fails
     * synchronously through onFailure, before any network call, so callers must handle onFailure
     * being invoked on the calling thread.
     */
    public static void verifyUser(final HttpClient.HttpCallback callback) {
        String uid = SharedPreferencesUtil.getString("uid", "");
        String token = SharedPreferencesUtil.getString("token", "");
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            callback.onFailure(CommonProtocol.build("No user had been login."));
            return;
        }

        // Reached only when both stored values are non-empty.
        verifyUser(uid, token, callback);
    }

    /**
     * Passes a null map, so RequestWrapper substitutes its placeholder object; no user id is sent.
     */
    public static void getDiscoverySubjects(HttpClient.HttpCallback callback) {
        RequestWrapper.request("get_discover", null, callback);
    }

    /**
     * Every map-based call below that adds user_id reads it from preferences at call time, so it
     * reflects whoever is logged in when the call is made, not when the screen was built.
     */
    public static void getInvitationSubjectList(HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_invitation_subject_list", param, httpCallback);
    }

    public static void getMyDiscoverySubjects(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_user_subscribe_list", param, callback);
    }

    /**
     * Paged list: start and offset are forwarded unchanged, so their meaning (index versus count)
     * is whatever the server applies; this file does no bounds checks.
     */
    public static void getKnowledgeList(String subjectId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("subject_id", subjectId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_knowledge_point_list", param, callback);
    }

    public static void getKnowledgeDetail(String knowledgeId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("knowledge_id", knowledgeId);

        RequestWrapper.request("get_knowledge_detail", param, callback);
    }

    public static void getHotTeachers(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_popular_teacher", param, callback);
    }

    /**
     * Sends the enum's ordinal as the action field, so reordering or inserting
     * MyCourseActivity.CourseType constants changes the value the server receives.
     */
    public static void getMyCourses(MyCourseActivity.CourseType type, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("action", type.ordinal());
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_user_course_list", param, callback);
    }

    public static void getUserInfo(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_user_info", param, callback);
    }

    /**
     * Uses a fixed window of start 0 and offset 50 instead of taking paging arguments.
     */
    public static void getFeaturedCourses(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", 0);
        param.put("offset", 50);

        RequestWrapper.request("get_wonderful_course", param, callback);
    }

    /**
     * Same fixed 0 and 50 window as getFeaturedCourses, but against the grouped endpoint.
     */
    public static void getHomeFeaturedCourses(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", 0);
        param.put("offset", 50);

        RequestWrapper.request("get_wonderful_course_by_group", param, callback);
    }

    public static void getAttentionList(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_attention_list", param, callback);
    }

    /**
     * Sends no user_id, so the result does not depend on who is logged in.
     */
    public static void getTips(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_tips", param, callback);
    }

    /**
     * Resolves the stored uid and delegates to the overload that takes an explicit uid, which
     * callers can use before the uid has been saved.
     */
    public static void getSubjectsWithSubscribeStatus(HttpClient.HttpCallback callback) {
        String uid = SharedPreferencesUtil.getString("uid", "");
        getSubjectsWithSubscribeStatus(uid, callback);
    }

    /**
     * The do_subscribe action is sent by GET with only the user id.
     */
    public static void getSubjectsWithSubscribeStatus(String uid, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);

        RequestWrapper.request("do_subscribe", param, callback);
    }

    /**
     * Same stored-uid delegation pattern as getSubjectsWithSubscribeStatus.
     */
    public static void subscribingSubjects(String subscribedSubjectIdListJson, HttpClient.HttpCallback callback) {
        subscribingSubjects(SharedPreferencesUtil.getString("uid", ""), subscribedSubjectIdListJson, callback);
    }

    public static void subscribingSubjects(String uid, String subscribedSubjectIdListJson, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);
        // The argument is already JSON text, so Gson writes it as an escaped string value inside
        // the outer object, not as a nested array.
        param.put("subject_ids", subscribedSubjectIdListJson);

        RequestWrapper.request("modify_subscribe", param, callback);
    }

    /**
     * Two overloads share the get_course_list action: this one filters by knowledge_id and sends
     * no user_id, the int overload sends user_id and type instead.
     */
    public static void getCourseList(String knowledgeId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("knowledge_id", knowledgeId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_course_list", param, callback);
    }

    public static void getCourseList(int type, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("type", type);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_course_list", param, callback);
    }

    public static void getAttentionTeacherList(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_attention_teacher_list", param, callback);
    }

    /**
     * Values of the type field for do_attention; only followUser and unFollowUser choose between
     * them.
     */
    private static final int TYPE_FOLLOW = 1;
    private static final int TYPE_UN_FOLLOW = 2;

    /**
     * Single request builder for both follow directions; the public wrappers differ only in the
     * type constant.
     */
    private static void doFollowing(String uid, String followUid, int type, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);
        param.put("attended_user_id", followUid);
        param.put("type", type);

        RequestWrapper.request("do_attention", param, callback);
    }

    /**
     * Follows as the stored user; the target id is sent as attended_user_id.
     */
    public static void followUser(String followUid, HttpClient.HttpCallback callback) {
        doFollowing(SharedPreferencesUtil.getString("uid", ""), followUid, TYPE_FOLLOW, callback);
    }

    public static void unFollowUser(String followUid, HttpClient.HttpCallback callback) {
        doFollowing(SharedPreferencesUtil.getString("uid", ""), followUid, TYPE_UN_FOLLOW, callback);
    }

    /**
     * Teacher info request that also carries paging values, forwarded unchanged.
     */
    public static void getTeacherInfo(String teacherId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("teacher_id", teacherId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_teacher_info", param, callback);
    }

    /**
     * Explicit-uid form; the two-argument overload below fills the uid from preferences.
     */
    public static void getCourseDetail(String uid, String courseId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);
        param.put("course_id", courseId);

        RequestWrapper.request("get_course_info", param, callback);
    }

    public static void getCourseDetail(String courseId, HttpClient.HttpCallback callback) {
        getCourseDetail(SharedPreferencesUtil.getString("uid", ""), courseId, callback);
    }

    /**
     * Comment lists for courses and for specials use parallel endpoints keyed by course_id or
     * special_id; neither sends the user id.
     */
    public static void getCourseCommentList(String courseId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("course_id", courseId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_comment_list", param, callback);
    }

    public static void getSpecialCommentList(String specialId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("special_id", specialId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_special_comment_list", param, callback);
    }

    /**
     * Posting a comment goes by POST explicitly, keeping the comment text out of the URL.
     */
    public static void postComment(String courseId, String commentContent, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("course_id", courseId);
        param.put("content", commentContent);

        RequestWrapper.request(RequestWrapper.METHOD_POST, "do_comment", param, callback);
    }

    /**
     * Special-comment counterpart of postComment, also by POST.
     */
    public static void postSpecialComment(String specialId, String commentContent, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("special_id", specialId);
        param.put("content", commentContent);

        RequestWrapper.request(RequestWrapper.METHOD_POST, "do_special_comment", param, callback);
    }

    /**
     * Type values shared by the course actions (do_estimate) and the special actions
     * (do_special_action).
     */
    private static final int TYPE_LIKE = 1;
    private static final int TYPE_FAVORITE = 2;

    /**
     * Shared builder for like and favorite on a course. The reset field is added only when
     * operation is 1; e.g. operation 0 or 2 sends user_id, course_id and type only.
     */
    private static void like(int type, String courseId, int operation, String uid, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);
        param.put("course_id", courseId);
        param.put("type", type);
        if (operation == 1) {
            param.put("reset", operation);
        }

        RequestWrapper.request("do_estimate", param, callback);
    }

    /**
     * Like on a course by the stored user; operation is passed through to the reset rule above.
     */
    public static void like(String courseId, int operation, HttpClient.HttpCallback callback) {
        like(TYPE_LIKE, courseId, operation, SharedPreferencesUtil.getString("uid", ""), callback);
    }

    /**
     * Favorite uses the same request as like with TYPE_FAVORITE as the type.
     */
    public static void favorite(String courseId, int operation, HttpClient.HttpCallback callback) {
        like(TYPE_FAVORITE, courseId, operation, SharedPreferencesUtil.getString("uid", ""), callback);
    }

    /**
     * Mirror of the course like builder for specials, with the same rule that reset appears only
     * when operation is 1.
     */
    private static void specialLike(int type, String specialId, int operation, String uid, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", uid);
        param.put("special_id", specialId);
        param.put("type", type);
        if (operation == 1) {
            param.put("reset", operation);
        }

        RequestWrapper.request("do_special_action", param, callback);
    }

    /**
     * Special like by the stored user.
     */
    public static void specialLike(String specialId, int operation, HttpClient.HttpCallback callback) {
        specialLike(TYPE_LIKE, specialId, operation, SharedPreferencesUtil.getString("uid", ""), callback);
    }

    /**
     * Special favorite by the stored user, reusing specialLike with TYPE_FAVORITE.
     */
    public static void specialFavorite(String specialId, int operation, HttpClient.HttpCallback callback) {
        specialLike(TYPE_FAVORITE, specialId, operation, SharedPreferencesUtil.getString("uid", ""), callback);
    }

    /**
     * Order type value sent by createOrder's short form, the wallet payments and
     * confirmFreeToLearn.
     */
    private static final int ORDER_TYPE_ANDROID = 3;

    /**
     * Chooses the endpoint by which id is present: a non-empty courseId wins and creates a course
     * order even if specialId is also set; otherwise a non-empty specialId creates a special
     * order. If both are empty, no request is sent and the callback is never called.
     */
    public static void createOrder(String userId, String courseId, String specialId, int orderType, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", userId);
        param.put("order_type", orderType);
        if (!TextUtils.isEmpty(courseId)) {
            param.put("course_id", courseId);
            RequestWrapper.request("create_order", param, callback);
        } else if (!TextUtils.isEmpty(specialId)) {
            param.put("special_id", specialId);
            RequestWrapper.request("create_special_order", param, callback);
        }
    }

    /**
     * Short form filling in the stored uid and ORDER_TYPE_ANDROID.
     */
    public static void createOrder(String courseId, String specialId, HttpClient.HttpCallback callback) {
        createOrder(SharedPreferencesUtil.getString("uid", ""), courseId, specialId, ORDER_TYPE_ANDROID, callback);
    }

    /**
     * Pay method is sent as the enum ordinal, so the order of Order.PayMethod constants is part of
     * the protocol; preRecharge relies on the same ordinals.
     */
    public static void prePay(String orderId, Order.PayMethod payMethod, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("order_sn", orderId);
        param.put("pay_method", payMethod.ordinal());

        RequestWrapper.request("pre_pay", param, callback);
    }

    /**
     * Fire-and-forget logout: the request is issued with a null callback, so the caller gets no
     * result.
     */
    public static void logout() {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        // The push registration id is read from preferences along with the uid so the server can
        // tie the logout to this device.
        param.put("reg_id", SharedPreferencesUtil.getString("jpush_register_id", ""));

        RequestWrapper.request("logout", param, null);
        // Runs after the parameters were captured, so clearing UserInfo does not affect what this
        // request sends; it does not wait for the server reply.
        UserInfo.clear();
    }

    /**
     * Logs out of a social platform via SnsUtil using the application context; both listener
     * methods are empty, so the outcome is not observed.
     */
    private static void snsLogout(SHARE_MEDIA platform) {
        SnsUtil.logout(MicroLessonApplication.getAppContext(), platform, new SocializeListeners.SocializeClientListener() {
            @Override
            public void onStart() {

            }
            @Override
            public void onComplete(int status, SocializeEntity entity) {

            }
        });
    }

    /**
     * Uploads a file as the user's avatar through RequestWrapper.uploadFile, which always sends by
     * POST.
     */
    public static void uploadAvatar(File avatar, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        // The file part is named avatar and labelled image/x-png regardless of the file's actual
        // contents.
        RequestWrapper.uploadFile("modify_user_avatar", param, "avatar", "image/x-png", avatar, callback);
    }

    /**
     * Share scene is sent as an ordinal, so SnsUtil.ShareScene order matters to the server, while
     * the platform is sent by its enum name.
     */
    public static void getShareContent(SnsUtil.ShareScene shareScene, SnsUtil.Platform platform,
                                       String shareAction, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("scene", shareScene.ordinal());
        // A null platform gives a null value, which Gson drops, so sns_platform is then absent
        // rather than empty.
        param.put("sns_platform", platform != null ? platform.name() : null);
        param.put("event_id", shareAction);

        RequestWrapper.request("share", param, callback);
    }

    /**
     * Requests suggested tags for the stored user.
     */
    public static void getStudyCandidateTags(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        RequestWrapper.request("get_suggest_tag", param, callback);
    }

    /**
     * Pushes the locally edited profile held in the UserInfo singleton to the server by POST, then
     * updates push tags if the user is identified.
     */
    public static void uploadUserInfo(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        UserInfo userInfo = UserInfo.getInstance();
        param.put("nickname", userInfo.nickname);
        param.put("introduce", userInfo.introduce);
        param.put("sex", userInfo.sex);
        // Overwrites the singleton's group with STUDENT before sending, so any other group value
        // held locally is replaced by this call.
        userInfo.groups = UserInfo.Group.STUDENT.ordinal();
        param.put("groups", userInfo.groups);
        param.put("tags", userInfo.tags);
        // Location is taken from getLocationForStorage rather than a raw field, so the server
        // receives that stored form.
        param.put("location", userInfo.getLocationForStorage());
        param.put("email", userInfo.email);
        param.put("mobile", userInfo.mobile);

        // The request is only issued here; the push tag update below runs right away and does not
        // depend on the server accepting the profile.
        RequestWrapper.request(RequestWrapper.METHOD_POST, "do_user_setting", param, callback);
        // Tags are set only when identified() is true; otherwise push tags are left as they were.
        if (userInfo.identified()) {
            Set<String> tags = new HashSet<String>();
            // Group ordinal is mapped back to its enum name, so the tag set holds exactly one
            // entry, here the STUDENT name.
            tags.add(UserInfo.Group.values()[userInfo.groups].name());
            // Alias is passed as null and only the tag set is given.
            JPushInterface.setAliasAndTags(MicroLessonApplication.getAppContext(), null, tags);
        }
    }

    /**
     * The Context argument is not read; the request carries only the stored uid and the course id.
     */
    public static void getVideoPlayInfo(Context context, String courseId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("course_id", courseId);

        RequestWrapper.request("get_video_play_url", param, callback);
    }

    /**
     * Issues the same get_video_play_url request with the same fields as getVideoPlayInfo.
     */
    public static void getVideoDownloadInfo(Context context, String courseId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("course_id", courseId);

        RequestWrapper.request("get_video_play_url", param, callback);
    }

    /**
     * Paged featured-course query filtered by a caller-supplied type value.
     */
    public static void getMoreFeaturedCourses(int type, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("type", type);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_wonderful_course_by_type", param, callback);
    }

    /**
     * Like getDiscoverySubjects, passes a null map and so sends the placeholder object.
     */
    public static void getHotCourses(HttpClient.HttpCallback callback) {
        RequestWrapper.request("hot_search", null, callback);
    }

    /**
     * Values for the type field of search; search itself forwards whatever int it is given.
     */
    public static final int SEARCH_TYPE_COURSE = 1, SEARCH_TYPE_TEACHER = 2;
    public static void search(int start, int offset, String keyword, int searchType, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("start", start);
        param.put("offset", offset);
        param.put("keyword", keyword);
        param.put("type", searchType);

        RequestWrapper.request("search", param, callback);
    }

    /**
     * Feedback text is sent by GET, so it travels inside the URL.
     */
    public static void postAdvise(String content, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("content", content);

        RequestWrapper.request("do_advise", param, callback);
    }

    /**
     * Reports a play session; the three long values are forwarded as given, and this method does
     * not check that endTime is after startTime.
     */
    public static void sendPlayInfo(String courseId, long startTime, long endTime, long playTime, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("course_id", courseId);
        param.put("start_time", startTime);
        param.put("end_time", endTime);
        param.put("play_time", playTime);

        // Fixed platform value; getUpdateInfo, getEventList and claimActivityReward send the same
        // constant.
        param.put("platform", 1);

        RequestWrapper.request("do_video_play_log", param, callback);
    }

    /**
     * Sends the caller's version code with the uid to fetch splash content.
     */
    public static void getSplashInfo(int versionCode, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("version_code", versionCode);

        RequestWrapper.request("get_splash", param, callback);
    }

    /**
     * Submits a teacher application for the stored user with name, subject and contact as given.
     */
    public static void applyTeacher(String truename, String teach, String contact, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("truename", truename);
        param.put("teach", teach);
        param.put("contact", contact);

        RequestWrapper.request("do_change_identity", param, callback);
    }

    /**
     * Version details come from PackageUtil at call time, so the server sees the running build's
     * package name, version name and version code.
     */
    public static void getUpdateInfo(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("package_name", PackageUtil.getPackageName());
        param.put("version_name", PackageUtil.getVersionName());
        param.put("version_code", PackageUtil.getVersionCode());
        param.put("platform", 1);

        RequestWrapper.request("get_upgrade_info_gaokao", param, callback);
    }

    /**
     * group_id is included only when groupId is non-null and non-empty; e.g. a null groupId sends
     * just user_id, start and offset.
     */
    public static void getSpecialList(String groupId, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        if(!TextUtils.isEmpty(groupId)) {
            param.put("group_id", groupId);
        }

        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_special_list", param, httpCallback);
    }

    /**
     * Shares a method name with the group-id overload but hits the per-user endpoint and sends the
     * CourseType ordinal as type.
     */
    public static void getSpecialList(MyCourseActivity.CourseType courseType, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("type", courseType.ordinal());

        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_user_special_list", param, httpCallback);
    }

    /**
     * Requests the course URL for the stored user.
     */
    public static void getCourseUrl(String courseId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("course_id", courseId);

        RequestWrapper.request("get_course_url", param, httpCallback);
    }

    /**
     * Detail and detail-with-catalog use separate endpoints with the same two fields.
     */
    public static void getSpecialDetail(String specialId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("special_id", specialId);

        RequestWrapper.request("get_special_detail", param, callback);
    }

    public static void getSpecialWithCatalog(String specialId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("special_id", specialId);

        RequestWrapper.request("get_special_detail_with_catalog", param, callback);
    }

    /**
     * Sends the push registration id with alias and tags by GET and a null callback; a null alias
     * is dropped by Gson, and the tag array is written as a JSON array.
     */
    public static void registerJPushUserInfo(String alias, String[] tags) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("reg_id", SharedPreferencesUtil.getString("jpush_register_id", ""));
        param.put("alias", alias);
        param.put("tags", tags);

        RequestWrapper.request("register_jpush_user_info", param, null);
    }

    /**
     * Builds the single tag from the stored group ordinal; an ordinal outside Group.values()
     * throws ArrayIndexOutOfBoundsException here.
     */
    public static void registerJPushUserInfo() {
        String[] tags = {UserInfo.Group.values()[UserInfo.getInstance().groups].name()};
        registerJPushUserInfo(null, tags);
    }

    /**
     * Partner name is sent under the username key together with the course id.
     */
    public static void getInvitationContent(String partnerName, String courseId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();

        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("username", partnerName);
        param.put("course_id", courseId);

        RequestWrapper.request("do_partner_invitation", param, httpCallback);
    }

    /**
     * Slide list and banner list are separate endpoints with identical parameters.
     */
    public static void getAdBanner(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_slide_list", param, callback);
    }

    public static void getBannerList(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_banner_list", param, callback);
    }

    /**
     * Fetches special categories for the stored user.
     */
    public static void getSpecialCategories(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_special_group_list", param, callback);
    }


    /**
     * Hits the same get_special_list action as getSpecialList but sends the featured type and no
     * group_id, with a fixed window of start 0 and offset 20.
     */
    public static void getFeaturedSpecial(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("type", SPECIAL_TYPE_FEATURED);
        param.put("start", 0);
        param.put("offset", 20);
        RequestWrapper.request("get_special_list", param, callback);
    }

    /**
     * Declared after its use in getFeaturedSpecial, which is legal because it is a static
     * constant.
     */
    private static final int SPECIAL_TYPE_FEATURED = 1;

    /**
     * Fetches study partner info for the stored user.
     */
    public static void getStudyPartnerInfo(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_study_partner_info", param, callback);
    }

    /**
     * Paged list forwarding start and offset unchanged.
     */
    public static void getAdAppList(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_ad_app_list", param, callback);
    }

    /**
     * Lists recharge options; the coinId passed to preRecharge is sent as option_id.
     */
    public static void getHaoXueCoinList(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_recharge_option_list", param, callback);
    }

    /**
     * Starts a recharge; as in prePay, the pay method is sent as its ordinal.
     */
    public static void preRecharge(String coinId, Order.PayMethod payMethod, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("option_id", coinId);
        param.put("pay_method", payMethod.ordinal());

        RequestWrapper.request("do_recharge", param, callback);
    }

    /**
     * Paged trade history for the stored user.
     */
    public static void getTradeRecord(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_deal_list", param, callback);
    }

    /**
     * Balance lookup; the balance payments below draw on what this reports.
     */
    public static void getWalletBalance(HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_wallet_balance", param, callback);
    }

    /**
     * Besides paging, sends the channel string stored under UMENG_CHANNEL and the app version name
     * so the server can filter activities by build.
     */
    public static void getEventList(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("start", start);
        param.put("offset", offset);
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("platform", 1);
        param.put("channel", SharedPreferencesUtil.getString("UMENG_CHANNEL", ""));
        param.put("app_version", PackageUtil.getVersionName());

        RequestWrapper.request("get_activity_list", param, callback);
    }

    /**
     * Carries the same platform, channel and version fields as getEventList, plus the activity id.
     */
    public static void claimActivityReward(String eventId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("activity_id", eventId);
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("platform", 1);
        param.put("channel", SharedPreferencesUtil.getString("UMENG_CHANNEL", ""));
        param.put("app_version", PackageUtil.getVersionName());

        RequestWrapper.request("do_activity", param, httpCallback);
    }

    /**
     * Pays for a course from the wallet balance, tagged with ORDER_TYPE_ANDROID like createOrder's
     * short form.
     */
    public static void balancePayForCourse(String courseId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("course_id", courseId);
        param.put("order_type", ORDER_TYPE_ANDROID);

        RequestWrapper.request("do_wallet_pay", param, callback);
    }

    /**
     * Special-course counterpart of balancePayForCourse on its own endpoint.
     */
    public static void balancePayForSpecial(String specialId, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("special_id", specialId);
        param.put("order_type", ORDER_TYPE_ANDROID);

        RequestWrapper.request("do_wallet_special_pay", param, callback);
    }

    /**
     * Looks up the channel for this device; the only result handling is the one-time report on
     * success, and failures are ignored.
     */
    public static void getChannelInfo() {
        Map<String, Object> param = new HashMap<>();
        // Device id comes from TelephonyUtil at call time.
        param.put("device", TelephonyUtil.getUDID());

        RequestWrapper.request("get_channel", param, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol response) {
                // The response's info field is treated as the media id and passed on for the
                // one-time report.
                reportNewDeviceIfNeeded(response.info);
            }

            @Override
            public void onFailure(CommonProtocol response) {
            }
        });
    }

    /**
     * Reports the first non-empty media id once per install: after a report, the stored media_id
     * is non-empty and later calls do nothing, even with a different id.
     */
    private static void reportNewDeviceIfNeeded(String mediaId) {
        // An empty or null media id skips everything, so nothing is stored and a later call can
        // still report.
        if(!TextUtils.isEmpty(mediaId)) {
            String hasReportedMediaId = SharedPreferencesUtil.getString("media_id", "");
            if(TextUtils.isEmpty(hasReportedMediaId)) {
                Map<String, String> param = new HashMap<>();
                param.put("media_channel", mediaId);
                // The report is sent before the id is saved, so an exception from LogReporter.send
                // would leave nothing stored and allow another attempt.
                LogReporter.send("new_device", param);
                // Saving the id is what makes later calls skip the report.
                SharedPreferencesUtil.saveString("media_id", mediaId);
            }
        }
    }

    /**
     * The partner array is serialized by Gson into a JSON array of objects under partner_groups.
     */
    public static void confirmFreeToLearn(StudyPartner[] partnerList, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("partner_groups", partnerList);
        param.put("order_type", ORDER_TYPE_ANDROID);

        RequestWrapper.request("confirm_free_to_learn", param, httpCallback);
    }

    /**
     * Binds a mobile number to the stored user using an SMS code such as one requested through
     * verifyMobile.
     */
    public static void bindMobile(String mobile, String verifyCode, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("mobile", mobile);
        param.put("verify", verifyCode);

        RequestWrapper.request("do_binding_mobile_phone", param, httpCallback);
    }

    /**
     * Requests an upload token for the stored user.
     */
    public static void getResourceUploadToken(HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_resource_upload_token", param, httpCallback);
    }

    /**
     * The stored uid is sent as student here rather than user_id, and the method is named
     * explicitly as GET, which is also the default.
     */
    public static void submitTeacherInvitation(String teacherId, String subjectId, int resourceType, String imageUrl, String audioUrl, long audioDuration, String content, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("student", SharedPreferencesUtil.getString("uid", ""));
        param.put("teacher", teacherId);
        param.put("category", subjectId);
        param.put("type", resourceType);
        param.put("picture", imageUrl);
        param.put("audio", audioUrl);
        param.put("audio_duration", audioDuration);
        param.put("text", content);

        RequestWrapper.request(RequestWrapper.METHOD_GET, "do_invite", param, httpCallback);
    }

    /**
     * Paged history of the stored user's questions.
     */
    public static void getAskingHistory(int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_student_asking_history", param, callback);
    }

    /**
     * Reply list keyed by asking_id, paged as given.
     */
    public static void getInvitationReplyList(String invitationItemId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("asking_id", invitationItemId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_reply_list", param, callback);
    }

    /**
     * Answering sends the question id as id, unlike the asking_id key used by the neighbouring
     * calls.
     */
    public static void replyInvitation(String questionId, String imageUrl, String audioUrl, long audioDuration, String content, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("id", questionId);
        param.put("picture", imageUrl);
        param.put("audio", audioUrl);
        param.put("audio_duration", audioDuration);
        param.put("text", content);

        RequestWrapper.request(RequestWrapper.METHOD_GET, "answer_asking", param, httpCallback);
    }

    /**
     * Marks one reply as adopted for a question, both ids as given.
     */
    public static void adoptInvitationReply(String invitationId, String replyId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("asking_id", invitationId);
        param.put("reply_id", replyId);

        RequestWrapper.request("do_adopt_asking", param, httpCallback);
    }

    /**
     * Category list for the discovery screen; its HotCategory entries feed
     * getDiscoveryCategoryContent.
     */
    public static void getDiscoveryCategoryList(HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_discover_list", param, httpCallback);
    }

    /**
     * Reads pid and type from the category object, so a null category throws before any request is
     * built.
     */
    public static void getDiscoveryCategoryContent(HotCategory category, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("pid", category.pid);
        param.put("type", category.type);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_discover_source", param, httpCallback);
    }

    /**
     * Paged message list for the stored user.
     */
    public static void getMessageList(int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_message_list", param, httpCallback);
    }

    /**
     * Confirms a message for the stored user, sent as message_id.
     */
    public static void confirmNotification(String notificationId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("message_id", notificationId);

        RequestWrapper.request("confirm_notification", param, httpCallback);
    }

    /**
     * Question detail keyed by asking_id.
     */
    public static void getInvitationDetail(String invitationId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("asking_id", invitationId);

        RequestWrapper.request("get_asking_detail", param, httpCallback);
    }

    /**
     * Asks for a message count with a fixed status value of 1.
     */
    public static void getNewMessages(HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("status", 1);

        RequestWrapper.request("get_messages_count", param, httpCallback);
    }

    /**
     * Fetches the home screen's recommended subject list.
     */
    public static void getHomeRecommendSubjectListIcon(HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("get_index_recommend_subject_list", param, httpCallback);
    }

    /**
     * Redeems a card code for the stored user; the code is sent as card_number.
     */
    public static void exchangeCourseByCode(String code, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("card_number", code);

        RequestWrapper.request("exchange_lesson_card", param, httpCallback);
    }

    /**
     * Subject info for the stored user.
     */
    public static void getSubjectInfo(String subjectId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("subject_id", subjectId);

        RequestWrapper.request("get_subject_info", param, httpCallback);
    }

    /**
     * Order and filter values are forwarded as plain ints; this file defines no constants for
     * them.
     */
    public static void getCourseListInSubject(String knowledgeId, int orderBy, int filter, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("knowledge_id", knowledgeId);
        param.put("order_by", orderBy);
        param.put("filter", filter);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_course_list_in_subject", param, httpCallback);
    }

    /**
     * Same shape as getCourseListInSubject but keyed by subject_id for specials.
     */
    public static void getSpecialListInSubject(String subjectId, int orderBy, int filter, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("subject_id", subjectId);
        param.put("order_by", orderBy);
        param.put("filter", filter);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_special_list_in_subject", param, httpCallback);
    }

    /**
     * Teacher ranking within a subject; the order argument is sent under order_by.
     */
    public static void getTeacherListInSort(String subjectId, int order, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("subject_id", subjectId);
        param.put("order_by", order);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_teacher_list_in_sort", param, httpCallback);
    }

    /**
     * Checks the messaging account for the stored user.
     */
    public static void verifyEasymobAccount(HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));

        RequestWrapper.request("verify_easymob_account", param, httpCallback);
    }

    /**
     * The stored uid goes out as student_id, paired with the given teacher id.
     */
    public static void bindEasymobFriend(String teacherId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("student_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("teacher_id", teacherId);

        RequestWrapper.request("bind_easymob_friend", param, httpCallback);
    }

    /**
     * Looks up a messaging user by its id alone, without the stored uid.
     */
    public static void getEasymobUser(String easymobId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("username", easymobId);

        RequestWrapper.request("get_hx_user", param, httpCallback);
    }

    /**
     * Teacher course list, paged, with no user id.
     */
    public static void getTeacherCourseList(String teacherId, int start, int offset, HttpClient.HttpCallback callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("teacher_id", teacherId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_teacher_course_list", param, callback);
    }

    /**
     * Teacher timeline, paged, with no user id.
     */
    public static void getTimelineList(String teacherId, int start, int offset, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("teacher_id", teacherId);
        param.put("start", start);
        param.put("offset", offset);

        RequestWrapper.request("get_teacher_tweet_list", param, httpCallback);
    }

    /**
     * The isLike int is forwarded unchanged as is_like; no values are checked here.
     */
    public static void timelineLike(String timelineItemId, int isLike, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("tweet_id", timelineItemId);
        param.put("is_like", isLike);

        RequestWrapper.request("do_support", param, httpCallback);
    }

    /**
     * Comments on a timeline item as the stored user; sent by GET, so the content is in the URL.
     */
    public static void postTimelineComment(String timelineItemId, String content, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("tweet_id", timelineItemId);
        param.put("content", content);

        RequestWrapper.request("do_tweet_comment", param, httpCallback);
    }

    /**
     * Both user_id and sender_id carry the stored uid, and receiver_id carries the senderId
     * argument.
     */
    public static void postTimelineReplyComment(String senderId, String receiverId, String timelineItemId, String content, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("tweet_id", timelineItemId);
        param.put("content", content);
        param.put("sender_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("receiver_id", senderId);

        RequestWrapper.request("do_comment_reply", param, httpCallback);
    }

    /**
     * Timeline item detail for the stored user.
     */
    public static void timelineDetail(String timelineItemId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("tweet_id", timelineItemId);

        RequestWrapper.request("get_tweet_detail", param, httpCallback);
    }

    /**
     * Unlike the other list calls, the timeline comment list takes no paging arguments.
     */
    public static void getTimelineComments(String timelineItemId, HttpClient.HttpCallback httpCallback) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", SharedPreferencesUtil.getString("uid", ""));
        param.put("tweet_id", timelineItemId);

        RequestWrapper.request("get_tweet_comment_list", param, httpCallback);
    }
}
