/*
 * Holds one shared LogFile that appends to RonLog2FileRTCM.log for all callers.
 */
package com.evralix.util.logs;

/**
 * 写入 RonLog2FileRTCM.log 的日志
 */
public class RonLog2FileRTCM {
    private static final LogFile single = new LogFile("RonLog2FileRTCM.log");

    public static LogFile getSingle() {
        return single;
    }
}
