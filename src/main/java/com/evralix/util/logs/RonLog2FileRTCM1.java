/*
 * Holds one shared LogFile that appends to RonLog2FileRTCM1.log for all callers.
 */
package com.evralix.util.logs;

/**
 * 写入 RonLog2FileRTCM1.log 的日志
 */
public class RonLog2FileRTCM1 {
    private static final LogFile single = new LogFile("RonLog2FileRTCM1.log");

    public static LogFile getSingle() {
        return single;
    }
}
