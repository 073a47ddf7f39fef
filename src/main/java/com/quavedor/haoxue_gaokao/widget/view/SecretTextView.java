package com.quavedor.haoxue_gaokao.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text fades in on show and out on hide over the set duration.
 */
public class SecretTextView extends TextView {
    private int duration = 1000;
    private boolean visible = true;

    public SecretTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Shows or hides the text at once, without fading.
     */
    public void setIsVisible(boolean visible) {
        this.visible = visible;
        animate().cancel();
        setAlpha(visible ? 1 : 0);
    }

    public void show() {
        fadeTo(true);
    }

    public void hide() {
        fadeTo(false);
    }

    private void fadeTo(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            animate().cancel();
            animate().alpha(visible ? 1 : 0).setDuration(duration).start();
        }
    }
}
