/*
 * Holds the result callback for gimbal control commands, which reports success or failure with no
 * payload.
 */
package com.evralix.api;

/**
 * 云台控制的回调
 */
public class GduControlManager {

    public interface OnControlListener {

        void onControlSucceed();

        void onControlFailed();
    }
}
