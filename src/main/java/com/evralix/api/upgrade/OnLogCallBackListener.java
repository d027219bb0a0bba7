/*
 * Receives log messages plus remote-controller and drone connection-check results.
 */
package com.evralix.api.upgrade;

public interface OnLogCallBackListener {
    void onCbMsg(String msg, int type);

    void onCheckConnRC(boolean isConnFly);

    void onCheckConnDrone(boolean isConnFly);
}
