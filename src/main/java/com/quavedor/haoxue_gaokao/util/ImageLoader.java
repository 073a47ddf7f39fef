/*
 * Static helpers that hand an image address to a Fresco SimpleDraweeView. Any exception from
 * parsing or binding is caught and logged rather than propagated to the caller.
 */
package com.quavedor.haoxue_gaokao.util;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    public static void loadImageAsync(SimpleDraweeView draweeView, String imageUrl) {
        try {
            // Parsing happens inside this try, so a string that fails to parse is only logged.
            loadImageAsync(draweeView, Uri.parse(imageUrl));
        } catch (Exception exception) {
            exception.printStackTrace();
            MLog.d(TAG, "Image loading exception.");
        }
    }

    public static void loadImageAsync(SimpleDraweeView draweeView, Uri uri) {
        try {
            draweeView.setImageURI(uri);
        } catch (Exception exception) {
            exception.printStackTrace();
            MLog.d(TAG, "Image loading exception.");
        }
    }
}
