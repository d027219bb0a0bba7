/*
 * The two outcomes of a firmware upload, passed to the UsbUpdateFile_CB callbacks.
 */
package com.evralix.gdusocketmodel;

/**
 * 固件上传状态
 */
public enum Update_Status {
    UploadOver,
    UploadErr
}
