/*
 * Enum tying each target source, locate or detect, to the int code that getKey returns.
 */
package com.evralix.drone;

/**
 * 目标来源：跟踪定位或检测
 */
public enum TargetRecogniseType {
    TARGET_LOCATE(0),
    TARGET_DETECT(1);

    private final int key;

    TargetRecogniseType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
