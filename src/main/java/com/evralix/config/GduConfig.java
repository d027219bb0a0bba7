/*
 * Global mutable settings read by the rest of the SDK: storage folder names and the drone's
 * address and ports. The fields are public and non-final, so a change affects every later reader;
 * the example sets the IP and UDP port this way. BaseDirectory is computed once, when the class
 * loads.
 */
package com.evralix.config;

import android.os.Environment;

/**
 * SDK的目录与地址设置
 */
public class GduConfig {
    /** SDK在存储卡上的根目录 */
    public static String BaseDirectory = Environment.getExternalStorageDirectory().getPath() + "/Evralix";
    public static String UpgradePackage = "UpgradePackage";
    public static String Upgrade_2Dot4 = "2Dot4";
    public static String Upgrade_5Dot8 = "5Dot8";
    public static String Upgrade_O2Plus = "O2Plus";
    public static String Upgrade_O2X = "O2X";
    public static String Upgrade_ByrdT = "ByrdT";
    public static String Upgrade_OTher = "Other";
    public static String ImageTempFileName = "ImageCache";
    public static String VideoLocalCache = "VideoCache";

    /** 无人机（相机）的地址与端口 */
    public static String DRONE_WIFI_IP = "192.168.1.1";
    public static int CAMERA_WIFI_PORT = 7878;
    public static int DRONE_WIFI_PORT = 8787;
    /** 无人机数据链路（UDP）的端口 */
    public static int DRONE_UDP_PORT = 8889;
}
