/*
 * The two shooting states a camera can be in: taking pictures or recording video.
 */
package com.evralix;

/**
 * 相机当前的拍摄状态
 */
public enum CameraStatus {
    IS_TAKING_PICTURES,
    IS_VIDEOING
}
