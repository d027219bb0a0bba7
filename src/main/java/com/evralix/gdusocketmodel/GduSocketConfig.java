/*
 * Static config read by GduCommunication.send; the port stays 0 until assigned.
 */
package com.evralix.gdusocketmodel;

public class GduSocketConfig {
    /** USB模式下本地代理服务器的端口 */
    public static int TARGET_PORT;
}
