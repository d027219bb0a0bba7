/*
 * Receives the version string that the controller returns for a version request.
 */
package com.evralix.remotecontrol.usb.saga;

/**
 * 遥控器通信模块的版本
 */
public interface OnGetCOMII_VersionListener {
    void onGetCOMII_Version(String version);
}
