/*
 * Reads and writes int and string values in one private SharedPreferences file, fetched from the
 * given Context on every call. Writes use apply, so reads that follow see the value at once while
 * the disk write happens later. Missing keys read as 0 or "".
 */
package com.evralix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的本地设置
 */
public class SPUtils {

    private static final String NAME = "evralix_sdk";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 未保存时为0 */
    public static int getInt(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    /** 未保存时为"" */
    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }
}
