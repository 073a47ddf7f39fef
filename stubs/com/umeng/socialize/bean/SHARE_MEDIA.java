/* Stand-in for the Umeng social SDK, which no registry serves: written from this app's calls only. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
