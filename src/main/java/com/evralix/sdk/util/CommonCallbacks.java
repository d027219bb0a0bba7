/*
 * Groups the SDK's shared callback interfaces; CompletionCallback reports a result as a single
 * GDUError.
 */
package com.evralix.sdk.util;

import com.evralix.common.error.GDUError;

/**
 * SDK的通用回调
 */
public class CommonCallbacks {
    /** 操作完成：error为null表示成功 */
    public interface CompletionCallback {
        void onResult(GDUError error);
    }
}
