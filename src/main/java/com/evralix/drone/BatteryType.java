/*
 * Maps the battery codes reported by the drone to the subtype used with the upgrade server.
 */
package com.evralix.drone;

/**
 * 电池型号：飞机上报的编码与升级服务器上的子类型
 */
public enum BatteryType {
    UNKNOWN((byte) 0, (byte) 0),
    STANDARD((byte) 1, (byte) 1),
    HIGH_CAPACITY((byte) 2, (byte) 2);

    private final byte code;
    private final byte type_InWebServer;

    BatteryType(byte code, byte type_InWebServer) {
        this.code = code;
        this.type_InWebServer = type_InWebServer;
    }

    /**
     * Runs a linear search over the three values. Any unmatched code, such as 7, falls back to
     * UNKNOWN, which is also what code 0 gives.
     */
    public static BatteryType get(byte code) {
        for (BatteryType batteryType : values()) {
            if (batteryType.code == code) {
                return batteryType;
            }
        }
        return UNKNOWN;
    }

    public byte getType_InWebServer() {
        return type_InWebServer;
    }
}
