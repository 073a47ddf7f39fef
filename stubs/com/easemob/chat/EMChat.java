/* Stand-in for the Easemob chat SDK, which no registry serves: written from this app's calls only. */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        EMChatManager.getInstance().listen(context.getApplicationContext());
    }
}
