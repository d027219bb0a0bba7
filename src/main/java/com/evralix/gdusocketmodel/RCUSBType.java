/*
 * Ties each remote-controller type to the USB accessory model string that GduRCManager compares
 * against to choose an accessory class.
 */
package com.evralix.gdusocketmodel;

/**
 * 遥控器类型，按USB附件的型号区分
 */
public enum RCUSBType {
    RC_SAGA("Saga"),
    RC_Z4B("Z4B");

    private final String modelStr;

    RCUSBType(String modelStr) {
        this.modelStr = modelStr;
    }

    public String getModelStr() {
        return modelStr;
    }
}
