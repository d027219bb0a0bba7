/*
 * Writes error messages to Android Logcat under the tag YhLog.
 */
package com.evralix.util.logs;

import android.util.Log;

/**
 * 固件升级的日志
 */
public class YhLog {
    private static final String TAG = "YhLog";

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }
}
