/*
 * Content for one share: target platform, title, brief, image and link.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class ShareContent {

    public String sns_platform;
    public String title;
    public String brief;
    public String image;
    public String link;

}
