/*
 * A callback with no arguments for the controller's acknowledgement of a firmware packet.
 */
package com.evralix.remotecontrol.usb.manager;

/**
 * 遥控器对固件包的应答
 */
public interface OnFwUpgradeListener {
    void onCallback();
}
