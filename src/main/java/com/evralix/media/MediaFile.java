/*
 * A plain holder for a media file's size in bytes; the setter does not check the value.
 */
package com.evralix.media;

/**
 * 相机存储卡或本地的一个媒体文件
 */
public class MediaFile {
    private long fileSize;

    /** 文件大小（字节） */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
