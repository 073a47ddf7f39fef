package com.quavedor.haoxue_gaokao.video.player.widget.media;

import android.content.Context;
import android.widget.MediaController;

/**
 * The platform's media controller: play and pause, the progress bar and seeking.
 */
public class AndroidMediaController extends MediaController {

    public AndroidMediaController(Context context) {
        super(context);
    }
}
