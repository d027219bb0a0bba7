/*
 * Exposure compensation steps from -2 to +2, each carrying the signed byte sent to the camera.
 * EV_MINUS_2 sends -2, which is 0xFE as an unsigned byte.
 */
package com.evralix.api._enum;

/**
 * 曝光补偿，key为发送给相机的值
 */
public enum EvValue {
    EV_MINUS_2((byte) -2),
    EV_MINUS_1((byte) -1),
    EV_0((byte) 0),
    EV_PLUS_1((byte) 1),
    EV_PLUS_2((byte) 2);

    private final byte key;

    EvValue(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
