/*
 * Preview stream resolutions, sent to the camera as byte 0 for 720 and byte 1 for 1080.
 */
package com.evralix.drone;

/**
 * 预览分辨率，key为发送给相机的值
 */
public enum PreviewResolution {
    P720((byte) 0),
    P1080((byte) 1);

    private final byte key;

    PreviewResolution(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
