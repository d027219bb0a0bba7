/*
 * Result callback for camera settings: success with an int value, or failure.
 */
package com.evralix.api;

/**
 * 相机设置的回调
 */
public class GduSettingManager {

    public interface OnSettingListener {

        void onSetSucceed(int value);

        void onSetFailed();
    }
}
