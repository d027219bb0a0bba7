/*
 * Holds one shared LogFile that appends to RonLog2FileGGA.log for all callers.
 */
package com.evralix.util.logs;

/**
 * 写入 RonLog2FileGGA.log 的日志
 */
public class RonLog2FileGGA {
    private static final LogFile single = new LogFile("RonLog2FileGGA.log");

    public static LogFile getSingle() {
        return single;
    }
}
