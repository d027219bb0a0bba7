/*
 * Switch kinds sent to the drone; the main obstacle switch is byte 0.
 */
package com.evralix.drone;

/**
 * 开关的种类，key为发送给无人机的值
 */
public enum SwitchType {
    OBSTACLE_TYPE_MAIN((byte) 0);

    private final byte key;

    SwitchType(byte key) {
        this.key = key;
    }

    public byte getKey() {
        return key;
    }
}
