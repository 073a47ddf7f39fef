package com.quavedor.haoxue_gaokao.chat;

import com.quavedor.haoxue_gaokao.chat.controller.HXSDKHelper;

/**
 * The app's chat helper.
 */
public class DemoHXSDKHelper extends HXSDKHelper {
}
