/*
 * Describes one download: its URL, names and checksum, the byte counts and percent updated during
 * transfer, and a file path chosen by each subclass.
 */
package com.quavedor.haoxue_gaokao.download;

public abstract class DownloadItem {
    protected String downloadFilePath;
    public long current;
    public long size;
    public int progress;

    public String downloadUrl;
    public String name;
    public String title;

    public String md5;

    public abstract String getDownloadFilePath();
}
