/*
 * Link type: MGP03_RC_USB sends commands to localhost, the others to drone WiFi.
 */
package com.evralix.gdusocketmodel;

/**
 * 与无人机的连接方式
 */
public enum ConnType {
    MGP03_RC_USB,
    MGP03_WIFI,
    MGP03_NONE
}
