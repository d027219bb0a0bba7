/*
 * Holds one shared LogFile that appends to RonLog2FileApi.log for all callers.
 */
package com.evralix.util.logs;

/**
 * 写入 RonLog2FileApi.log 的日志
 */
public class RonLog2FileApi {
    private static final LogFile single = new LogFile("RonLog2FileApi.log");

    public static LogFile getSingle() {
        return single;
    }
}
