/*
 * Positioning quality levels 0 to 4, as reported by the drone.
 */
package com.evralix.drone;

/**
 * 无人机RTK定位状态
 */
public enum RTK_Model {
    NONE(0),
    SINGLE(1),
    DGPS(2),
    FLOAT(3),
    FIXED(4);

    private final int status;

    RTK_Model(int status) {
        this.status = status;
    }

    /** 未知的状态视为NONE */
    public static RTK_Model parseRTKStatus(byte status) {
        for (RTK_Model model : values()) {
            if (model.status == status) {
                return model;
            }
        }
        return NONE;
    }
}
