/*
 * Runs one image pick from start to finish. The caller sets a listener, calls choose, and then
 * passes every activity result to submit. If the activity is recreated while the camera is open,
 * the path choose returned must be handed back through reinitialize first. outputPath is the state
 * shared across these calls. All files, including thumbnails, go into one external-storage folder
 * that clearOldFiles empties.
 */
package com.quavedor.haoxue_gaokao.widget.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.quavedor.haoxue_gaokao.util.FileUtil;
import com.quavedor.haoxue_gaokao.util.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the gallery (type 291) or the camera (type 294), the type being the
 * request code too. submit takes the activity's result, keeps the picture in the chooser's
 * folder, makes its thumbnails on a worker thread and hands it to the listener.
 */
public class ImageChooserManager {
    public static final int CHOOSE_IMAGE = 291, TAKE_PICTURE = 294;
    private static final String FOLDER = "/haoxue/image_chooser/";
    private static final int THUMBNAIL_SAMPLE = 2, SMALL_THUMBNAIL_SAMPLE = 4;

    private final Activity activity;
    private final int type;
    private final boolean shouldCreateThumbnails;
    private ImageChooserListener listener;
    private String outputPath;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    private File getFolder() {
        // mkdirs runs on every call, so the folder exists before any file is written into it.
        File folder = new File(StorageManager.getInstance(activity).getExternalStorageDirectory() + FOLDER);
        folder.mkdirs();
        return folder;
    }

    /**
     * Deletes the pictures and thumbnails of earlier choices.
     */
    public void clearOldFiles() {
        FileUtil.deleteAllFile(getFolder());
    }

    /**
     * Opens the gallery or the camera; for the camera it returns the path the photo is written
     * to, which reinitialize takes back after the activity is recreated.
     */
    public String choose() {
        Intent intent;
        if (TAKE_PICTURE == type) {
            // The file name is the current time in milliseconds, so each capture gets a new file,
            // for example 1700000000000.jpg.
            outputPath = new File(getFolder(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
        } else if (CHOOSE_IMAGE == type) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        activity.startActivityForResult(intent, type);
        // For the gallery this is null unless reinitialize has set a path.
        return outputPath;
    }

    public void reinitialize(String path) {
        outputPath = path;
    }

    public void submit(int requestCode, final Intent data) {
        // Results for other request codes are ignored, so an activity can forward all of its
        // results here. The result code is not checked.
        if (requestCode != type) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String original = TAKE_PICTURE == type ? outputPath : copyChosenImage(data);
                    // A cancelled camera shot, or a gallery result with no data, produces no file,
                    // so it is reported as an error instead of a picture.
                    if (original == null || !new File(original).isFile()) {
                        listener.onError("No picture");
                        return;
                    }
                    // Without thumbnails, the original's path is used for all three.
                    String thumbnail = original, smallThumbnail = original;
                    if (shouldCreateThumbnails) {
                        thumbnail = createThumbnail(original, THUMBNAIL_SAMPLE, "_thumb");
                        smallThumbnail = createThumbnail(original, SMALL_THUMBNAIL_SAMPLE, "_thumb_small");
                    }
                    // Both listener callbacks run on this worker thread, not the UI thread.
                    listener.onImageChosen(new ChosenImage(original, thumbnail, smallThumbnail));
                } catch (Exception e) {
                    listener.onError(e.toString());
                }
            }
        }).start();
    }

    /**
     * The gallery's picture copied into the chooser's folder.
     */
    private String copyChosenImage(Intent data) throws Exception {
        if (data == null || data.getData() == null) {
            return null;
        }
        File copy = new File(getFolder(), System.currentTimeMillis() + ".jpg");
        InputStream in = activity.getContentResolver().openInputStream(data.getData());
        OutputStream out = new FileOutputStream(copy);
        byte[] buffer = new byte[8192];
        int read;
        // Copies the content stream in 8 KB blocks until read returns nothing, so the picture
        // survives after the gallery's permission to read it ends.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.close();
        in.close();
        return copy.getAbsolutePath();
    }

    private String createThumbnail(String original, int sampleSize, String suffix) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of n decodes every n-th pixel on each axis, so a 1200x800 photo gives
        // 600x400 with 2 and 300x200 with 4.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(original, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Not a picture: " + original);
        }
        // Strips only the last extension and never crosses a slash. For example, /x/123.jpg
        // becomes /x/123_thumb.jpg, so thumbnails sit next to the original.
        File thumbnail = new File(original.replaceFirst("\\.[^./]*$", "") + suffix + ".jpg");
        OutputStream out = new FileOutputStream(thumbnail);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        bitmap.recycle();
        return thumbnail.getAbsolutePath();
    }
}
