/*
 * Global switch for test-environment behaviour, off by default.
 */
package com.evralix.config;

public class UavStaticVar {
    /** 是否为测试环境（保留升级日志） */
    public static boolean isOpenTextEnvironment = false;
}
