/*
 * Firmware kinds keyed by the upgrade server's type number, each with a Chinese label and an ASCII
 * identifier.
 */
package com.evralix.drone;

/**
 * 固件类型，key为升级服务器上的类型号
 */
public enum FirmwareType {
    FLY_FIRMWARE(1, "飞控", "fly"),
    GIMBAL_4K_FIRMWARE(2, "4K云台", "gimbal_4k"),
    GIMBAL_10X_FIRMWARE(3, "10倍云台", "gimbal_10x"),
    GIMBAL_30X_FIRMWARE(4, "30倍云台", "gimbal_30x"),
    BATTER_FIRMWARE(5, "智能电池", "battery"),
    OTA_FIRMWARE(6, "系统", "ota"),
    AP12_FIRMWARE(7, "图传中继", "ap12"),
    SAGA_RCA_FIRMWARE(8, "GR111", "saga_rca"),
    GIMBAL_GTIR800_FIRMWARE(9, "GTIR800红外云台", "gimbal_gtir800"),
    GIMBAL_4KC_FIRMWARE(10, "4KC云台", "gimbal_4kc"),
    COMPUTE_STICK_FIRMWARE(11, "计算棒", "compute_stick"),
    CLOUD_FIRMWARE(12, "云台", "cloud");

    /**
     * Keys are unique, so get never finds two matches.
     */
    private final int key;
    private final String value;
    private final String enValue;

    FirmwareType(int key, String value, String enValue) {
        this.key = key;
        this.value = value;
        this.enValue = enValue;
    }

    /** 未知的类型返回null */
    public static FirmwareType get(int key) {
        for (FirmwareType firmwareType : values()) {
            if (firmwareType.key == key) {
                return firmwareType;
            }
        }
        return null;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getEnValue() {
        return enValue;
    }
}
