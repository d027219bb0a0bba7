/*
 * Holds one shared LogFile that appends to RonLog2File.log for all callers.
 */
package com.evralix.util.logs;

/**
 * 写入 RonLog2File.log 的日志
 */
public class RonLog2File {
    private static final LogFile single = new LogFile("RonLog2File.log");

    public static LogFile getSingle() {
        return single;
    }
}
