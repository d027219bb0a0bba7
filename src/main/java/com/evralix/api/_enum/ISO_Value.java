/*
 * ISO choices, each carrying the byte sent to the camera. Auto is 0, and ISO 100 to 800 map to 1
 * to 4.
 */
package com.evralix.api._enum;

/**
 * 感光度，key为发送给相机的值
 */
public enum ISO_Value {
    ISO_AUTO((byte) 0),
    ISO_100((byte) 1),
    ISO_200((byte) 2),
    ISO_400((byte) 3),
    ISO_800((byte) 4);

    private final byte key;

    ISO_Value(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
