/*
 * Camera setting choices; the storage location has only the SD card option.
 */
package com.evralix.camera;

/**
 * 相机的设置项
 */
public class SettingsDefinitions {
    /** 媒体文件的存储位置 */
    public enum StorageLocation {
        SDCARD
    }
}
