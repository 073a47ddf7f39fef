/*
 * Holds a single play URL for a video.
 */
package com.quavedor.haoxue_gaokao.http.bean;

public class Video {

    public String play_url;

    public Video() {

    }
}
