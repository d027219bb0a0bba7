/*
 * Photo resolutions, each with the byte sent to the camera, numbered 0 to 2.
 */
package com.evralix.api._enum;

/**
 * 照片分辨率，key为发送给相机的值
 */
public enum PhotoDpi {
    P4000x3000((byte) 0),
    P4000x2250((byte) 1),
    P1920x1080((byte) 2);

    private final byte key;

    PhotoDpi(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
