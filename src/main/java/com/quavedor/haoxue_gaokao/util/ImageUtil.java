/*
 * Shrinks pictures off the main thread. The public compress starts a worker thread. The private
 * compress decodes the file at a power-of-two sample size so that its longer side is at most
 * MAX_SIDE, then writes it as JPEG. The chosen path is posted back through a main-looper handler,
 * and a failure reaches the callback only as the untouched source path.
 */
package com.quavedor.haoxue_gaokao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getSimpleName();
    private static final int MAX_SIDE = 1280, JPEG_QUALITY = 80;

    public interface OnImageCompression {
        void onCompressionCompleted(String imagePath);
    }

    /**
     * Writes the picture, scaled down to at most 1280 pixels a side, as a JPEG to the destination,
     * off the main thread; the callback gets the destination on the main thread, or the source
     * when it can't be compressed.
     */
    public static void compress(final String sourcePath, final String destinationPath, final OnImageCompression callback) {
        // The handler is bound to the main looper, not the caller's, so the callback runs on the
        // main thread even when compress is called from a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = compress(sourcePath, destinationPath) ? destinationPath : sourcePath;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompressionCompleted(result);
                    }
                });
            }
        }).start();
    }

    private static boolean compress(String sourcePath, String destinationPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        int sampleSize = 1;
        // The sample size doubles until the longer side divided by it is at most 1280. For a
        // 4000x3000 picture, 4000 becomes 2000, then 1000, so the size is 4 and the result about
        // 1000x750. An unreadable file keeps size 1 and then fails at the full decode.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            MLog.w(TAG, "Not an image: " + sourcePath);
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destinationPath);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (Exception e) {
            MLog.w(TAG, e.toString());
            return false;
        } finally {
            // The bitmap is recycled whether or not the write succeeded, since nothing uses it
            // after this method.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
