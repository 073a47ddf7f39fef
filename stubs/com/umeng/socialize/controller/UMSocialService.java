/* Stand-in for the Umeng social SDK, which no registry serves: written from this app's calls only. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in and sharing without the platforms' apps: sign-in completes at once with an account made
 * from the platform's name, and a share is reported done on the first platform of the sheet.
 * Answers arrive on the main thread, as the real service gives them.
 */
public class UMSocialService {
    private static final int STATUS_OK = 200;
    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BaseShareContent> shareMedia = new ArrayList<>();

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        final Bundle value = new Bundle();
        String account = accountOf(platform);
        value.putString("uid", account);
        value.putString("openid", account);
        value.putString("access_token", "token_" + account);
        value.putString("expires_in", "7776000");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        listener.onStart();
        final Map<String, Object> info = new HashMap<>();
        info.put("screen_name", platform.name().toLowerCase() + "_user");
        info.put("profile_image_url", "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(STATUS_OK, info);
            }
        });
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(STATUS_OK, new SocializeEntity(descriptor));
            }
        });
    }

    public void setShareMedia(BaseShareContent content) {
        shareMedia.add(content);
    }

    /**
     * openShare reports to the listener it is given, which is this one in the app.
     */
    public void registerListener(SocializeListeners.SnsPostListener listener) {
    }

    public void openShare(Activity activity, final SocializeListeners.SnsPostListener listener) {
        final SHARE_MEDIA platform = config.getPlatforms().get(0);
        listener.onStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, STATUS_OK, new SocializeEntity(descriptor));
            }
        });
    }

    private static String accountOf(SHARE_MEDIA platform) {
        return platform.name().toLowerCase() + "_account";
    }
}
