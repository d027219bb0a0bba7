/*
 * Video resolutions 720p, 1080p and 4K, sent to the camera as bytes 0, 1 and 2.
 */
package com.evralix.api._enum;

/**
 * 视频分辨率，key为发送给相机的值
 */
public enum VideoDpi {
    V720P((byte) 0),
    V1080P((byte) 1),
    V4K((byte) 2);

    private final byte key;

    VideoDpi(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
