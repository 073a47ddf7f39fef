/*
 * Wraps the Umeng social SDK for sign-in and sharing through two named service instances: one for
 * OAuth login and user info, one for the share panel. A share starts in the four-argument
 * postShare, which asks the server for per-platform share content for a scene and event. It then
 * builds a platform-specific content object for each entry, sets it on the share service and opens
 * the share panel. Handler setup in init runs through configShare the first time content is
 * shared, guarded by shareInit. Any Context given to init, configShare or the postShare methods
 * must be an Activity, since it is cast to one.
 */
package com.quavedor.haoxue_gaokao.umeng;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.ShareContent;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class SnsUtil {
    /**
     * Both services are looked up by name when the class loads. The login one handles OAuth and
     * user info; the share one collects per-platform content and opens the panel.
     */
    private static UMSocialService loginController = UMServiceFactory.getUMSocialService(Configs.CONTROLLER_LOGIN_NAME);
    private static UMSocialService shareController = UMServiceFactory.getUMSocialService(Configs.CONTROLLER_SHARE_NAME);
    /**
     * Set only by configShare. Calling init directly leaves it false, so the next share configures
     * again.
     */
    private static boolean shareInit;

    /**
     * Registers WeChat friend, WeChat moments, QQ and QZone handlers with the SDK. It also adds
     * Sina Weibo single sign-on to the login service and sets the order of the share platforms.
     */
    public static void init(Context context) {
        //设置微信好友分享内容
        UMWXHandler wxHandler = new UMWXHandler(context, Configs.WEICHAT_APP_ID, Configs.WEICHAT_APP_KEY);
        wxHandler.addToSocialSDK();
        //关闭压缩图片提示
        wxHandler.showCompressToast(false);

        //设置微信朋友圈分享内容
        UMWXHandler wxCircleHandler = new UMWXHandler(context, Configs.WEICHAT_APP_ID, Configs.WEICHAT_APP_KEY);
        // A second handler with the same credentials, flagged for moments, so friends and moments
        // register as separate platforms.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        wxCircleHandler.showCompressToast(false);

        //设置QQ和QQ空间分享内容
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context, Configs.QQ_ZONE_APP_ID, Configs.QQ_ZONE_APP_KEY);
        qqSsoHandler.addToSocialSDK();
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) context, Configs.QQ_ZONE_APP_ID, Configs.QQ_ZONE_APP_KEY);
        qZoneSsoHandler.addToSocialSDK();
        //微博授权
        loginController.getConfig().setSsoHandler(new SinaSsoHandler());
        shareController.getConfig().setPlatformOrder(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA);
    }

    public static UMSocialService getAuthController() {
        return loginController;
    }

    /**
     * authorize, logout and getUserInfo forward to the login service's OAuth verify, OAuth delete
     * and platform info calls, and report through the given listener.
     */
    public static void authorize(Context context, SHARE_MEDIA shareMedia, SocializeListeners.UMAuthListener listener) {
        loginController.doOauthVerify(context, shareMedia, listener);
    }

    public static void logout(Context context, SHARE_MEDIA shareMedia, SocializeListeners.SocializeClientListener listener) {
        loginController.deleteOauth(context, shareMedia, listener);
    }

    public static void getUserInfo(Context context, SHARE_MEDIA shareMedia, SocializeListeners.UMDataListener listener) {
        loginController.getPlatformInfo(context, shareMedia, listener);
    }

    public static void configShare(Context context) {
        init(context);
        // Runs init, then sets the share service's platforms to QQ and QZone and marks sharing as
        // configured.
        shareController.getConfig().setPlatforms(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
        shareInit = true;
    }

    /**
     * 友盟分享场景标志
     */
    public enum ShareScene {
        DEFAULT,
        COURSE_DETAIL,
        WATCH_END,
        APP,
        TEACHER,
        SPECIAL
    }

    /**
     * 分享平台
     */
    public enum Platform {
        /**
         * Names are lower-case because postShare resolves the server's sns_platform strings with
         * valueOf, which needs an exact match.
         */
        qq, qzone, weixin, weixin_circle, weibo
    }

    //分享
    public static void postShare( final Context context, final ShareScene shareScene, final Platform platform,
                                 final String shareEventId) {
        // The progress dialog is dismissed on both success and failure. A null or empty content
        // array ends in a failure toast; otherwise the entries go to the overload below, which
        // opens the share panel.
        ProgressUtil.show(context, "");
        NetApi.getShareContent(shareScene, platform, shareEventId, new HttpClient.HttpCallback() {
            @Override public void onSuccess(CommonProtocol result) {
                ShareContent[] shareContents = JsonUtil.json2Bean(result.info, ShareContent[].class);
                if (shareContents == null || shareContents.length < 1) {
                    ToastUtil.show("分享失败!");
                } else {
                    SnsUtil.postShare(context, shareEventId, shareScene, shareContents);
                }
                ProgressUtil.dismiss();
            }

            @Override public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
                ToastUtil.show("分享失败!");
            }
        });
    }

    public static void postShare( Context context,String shareEventId, ShareScene shareScene, ShareContent[] shareContents) {
       // Shares with the default snsPostListener below.
       postShare(context,shareEventId,shareScene,shareContents,snsPostListener);
    }

    /**
     * Reports the share result as a toast. Code 200 means success and -1 gives "分享失败[-1] " with
     * nothing after the space. Only -101 adds the not-authorized note.
     */
    private static SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
        @Override public void onStart() {

        }

        @Override public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            if (eCode == 200) {
                ToastUtil.show("分享成功.");
            } else {
                String eMsg = "";
                if (eCode == -101) {
                    eMsg = "没有授权";
                }
                ToastUtil.show("分享失败[" + eCode + "] " + eMsg);
            }
        }
    };

    /**
     * Configures the SDK on first use, then builds content for each entry's platform and sets it
     * on the share service. Finally it opens the panel with the listener. Entries are changed in
     * place.
     */
    public static void postShare( Context context,String shareEventId, ShareScene shareScene, ShareContent[] shareContents,
            SocializeListeners.SnsPostListener snsPostListener) {
        if (!shareInit) {
            configShare(context);
        }
        for (ShareContent shareContent : shareContents) {
            // sns_platform must be exactly one of the lowercase Platform names. Anything else, or
            // null, is skipped.
            Platform platform;
            try {
                platform = Platform.valueOf(shareContent.sns_platform);
            } catch (IllegalArgumentException | NullPointerException e) {
                continue;
            }
            BaseShareContent platformShareContent = getShareContent(platform);
            if (platformShareContent != null) {
                // Title and brief fill in for each other; if both are empty, both stay empty.
                if (TextUtils.isEmpty(shareContent.title)) {
                    shareContent.title = shareContent.brief;
                }
                if (TextUtils.isEmpty(shareContent.brief)) {
                    shareContent.brief = shareContent.title;
                }
                platformShareContent.setTitle(shareContent.title);
                // Weibo gets the link appended to the text with no separator, e.g. brief AB and
                // link CD become ABCD.
                if (Platform.weibo == platform) {
                    shareContent.brief += shareContent.link;
                }
                platformShareContent.setShareContent(shareContent.brief);
                platformShareContent.setShareImage(new UMImage(context, shareContent.image));
                platformShareContent.setTargetUrl(shareContent.link);
                shareController.setShareMedia(platformShareContent);
            }
        }
        shareController.registerListener(snsPostListener);
        // The panel opens even when no entry had a usable platform.
        shareController.openShare((Activity) context, snsPostListener);
    }

    /**
     * All five Platform values have a branch, so a non-null type always yields content. A null
     * type throws NullPointerException from the switch.
     */
    public static BaseShareContent getShareContent(Platform type) {
        BaseShareContent shareContent = null;
        switch (type) {
            case weibo:
                shareContent = new SinaShareContent();
                break;
            case weixin:
                shareContent = new WeiXinShareContent();
                break;
            case qq:
                shareContent = new QQShareContent();
                break;
            case qzone:
                shareContent = new QZoneShareContent();
                break;
            case weixin_circle:
                shareContent = new CircleShareContent();
                break;
        }
        return shareContent;
    }

    /**
     * Reverses the mapping for the five SDK media used here. Any other SHARE_MEDIA gives null, and
     * a null argument throws NullPointerException.
     */
    public static Platform getSharePlatform(SHARE_MEDIA shareMedia) {
        Platform sharePlatform = null;
        switch (shareMedia) {
            case SINA:
                sharePlatform = Platform.weibo;
                break;
            case WEIXIN:
                sharePlatform = Platform.weixin;
                break;
            case QQ:
                sharePlatform = Platform.qq;
                break;
            case QZONE:
                sharePlatform = Platform.qzone;
                break;
            case WEIXIN_CIRCLE:
                sharePlatform = Platform.weixin_circle;
                break;
        }
        return sharePlatform;
    }
}
