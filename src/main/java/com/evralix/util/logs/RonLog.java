/*
 * Sends debug and error messages to Android Logcat under the fixed tag RonLog, unless a tag is
 * given.
 */
package com.evralix.util.logs;

import android.util.Log;

/**
 * SDK的调试日志
 */
public class RonLog {
    private static final String TAG = "RonLog";

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }
}
