/*
 * Fixed error values for callbacks. The private constructor means only the declared constants
 * exist, so they can be compared with ==.
 */
package com.evralix.common.error;

/**
 * 回调报告的错误
 */
public class GDUError {
    /** 操作失败（如已有下载在进行） */
    public static final GDUError FAILED = new GDUError("Failed");

    private final String description;

    private GDUError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
