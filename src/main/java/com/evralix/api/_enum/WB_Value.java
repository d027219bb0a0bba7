/*
 * White balance presets, sent to the camera as bytes 0 to 4, with auto being 0.
 */
package com.evralix.api._enum;

/**
 * 白平衡，key为发送给相机的值
 */
public enum WB_Value {
    AUTO((byte) 0),
    SUNNY((byte) 1),
    CLOUDY((byte) 2),
    INCANDESCENT((byte) 3),
    FLUORESCENT((byte) 4);

    private final byte key;

    WB_Value(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
