/*
 * Holds three file paths and never changes them. When thumbnails are not made, all three name the
 * same file. The constructor is package-private, so the chooser manager here builds them.
 */
package com.quavedor.haoxue_gaokao.widget.imagechooser.api;

/**
 * A picked or taken picture: the file and its two thumbnails.
 */
public class ChosenImage {
    private final String filePathOriginal, fileThumbnail, fileThumbnailSmall;

    ChosenImage(String filePathOriginal, String fileThumbnail, String fileThumbnailSmall) {
        this.filePathOriginal = filePathOriginal;
        this.fileThumbnail = fileThumbnail;
        this.fileThumbnailSmall = fileThumbnailSmall;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }

    public String getFileThumbnailSmall() {
        return fileThumbnailSmall;
    }
}
