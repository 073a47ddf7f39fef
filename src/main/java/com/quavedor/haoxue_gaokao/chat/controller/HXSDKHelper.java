package com.quavedor.haoxue_gaokao.chat.controller;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * Sets the chat SDK up once for the app and signs out of it. Made before any Context exists, so
 * the constructor touches none.
 */
public abstract class HXSDKHelper {
    private boolean sdkInited;

    public synchronized boolean onInit(Context context) {
        if (!sdkInited) {
            EMChat.getInstance().init(context);
            sdkInited = true;
        }
        return true;
    }

    public void logout(EMCallBack callback) {
        EMChatManager.getInstance().logout(callback);
    }
}
