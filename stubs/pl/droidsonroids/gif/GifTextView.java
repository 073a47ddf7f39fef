/* Stand-in for android-gif-drawable (pl.droidsonroids.gif), which is served but whose decoder is native
 * code built for Android: under Robolectric its GifDrawable can't be created ("libpl_droidsonroids_gif.so
 * not found"). Written from this app's calls only: the GIF shows as its first frame, decoded by the
 * platform, and start and stop only mark it running. */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {
    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
