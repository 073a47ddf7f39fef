/* Stand-in for the Umeng social SDK, which no registry serves: written from this app's calls only. */
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Arrays;
import java.util.List;

/**
 * A service's settings: its sign-in handlers by request code and the platforms its share sheet
 * offers.
 */
public class SocializeConfig {
    private final SparseArray<UMSsoHandler> ssoHandlers = new SparseArray<>();
    private List<SHARE_MEDIA> platforms = Arrays.asList(SHARE_MEDIA.values());

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.put(handler.getRequestCode(), handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }

    public void setPlatformOrder(SHARE_MEDIA... order) {
        platforms = Arrays.asList(order);
    }

    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms = Arrays.asList(platforms);
    }

    public List<SHARE_MEDIA> getPlatforms() {
        return platforms;
    }
}
