package com.evralix.config;

/**
 * 服务器地址设置
 */
public class WebUrlConfig {
    /** 固件升级服务器 */
    public static String BASEURL = "https://update.evralix.com";
}
