/* Stand-in for android-gif-drawable (pl.droidsonroids.gif), which is served but whose decoder is native
 * code built for Android: under Robolectric its GifDrawable can't be created ("libpl_droidsonroids_gif.so
 * not found"). Written from this app's calls only: the GIF shows as its first frame, decoded by the
 * platform, and start and stop only mark it running. */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
