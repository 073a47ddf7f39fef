package com.quavedor.haoxue_gaokao.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {
    private static final String DOWNLOAD_FOLDER = "/haoxue/download/";
    /**
     * The status codes of android.app.DownloadManager for the same failures.
     */
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498, STATUS_DEVICE_NOT_FOUND_ERROR = 499;

    public static class GenerateSaveFileException extends Exception {
        private final int status;

        public GenerateSaveFileException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * A name for an upload that no earlier upload of this user has: the prefix, the time and
     * the extension.
     */
    public static String generateCdnFileName(String prefix, String extension) {
        return prefix + "_" + System.currentTimeMillis() + "." + extension;
    }

    /**
     * The path to save a download under in the app's download folder, made if missing; fails when
     * there is no storage or less free space than contentLength.
     */
    public static String generateSaveFile(Context context, String fileName, String mimeType, long contentLength)
            throws GenerateSaveFileException {
        String root = StorageManager.getInstance(context).getExternalStorageDirectory();
        File folder = TextUtils.isEmpty(root) ? null : new File(root + DOWNLOAD_FOLDER);
        if (folder == null || !(folder.exists() || folder.mkdirs())) {
            throw new GenerateSaveFileException(STATUS_DEVICE_NOT_FOUND_ERROR, "No storage for " + fileName);
        }
        if (folder.getUsableSpace() < contentLength) {
            throw new GenerateSaveFileException(STATUS_INSUFFICIENT_SPACE_ERROR, "Not enough space for " + fileName);
        }
        return new File(folder, fileName).getAbsolutePath();
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteAllFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFile(child);
            }
        }
        file.delete();
    }
}
