package com.quavedor.haoxue_gaokao.util;

import android.content.Context;
import android.os.Environment;

/**
 * Where the app keeps its files: the shared external storage when it is mounted, else the app's
 * own files folder.
 */
public class StorageManager {
    private static StorageManager sInstance;
    private final Context context;

    private StorageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageManager(context);
        }
        return sInstance;
    }

    public String getExternalStorageDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }
}
