/*
 * Callbacks reporting upload, command-send and progress results from a firmware transfer.
 */
package com.evralix.api.upgrade;

public interface OnFirmwareUploadListener {

    void uploadFaile();

    void uploadSuccess();

    void sendCommondFaile();

    void sendCommonfSuccess();

    void sendProgress(int progress,long size);

    /**
     * 升级进度
     */
    void progress(float progress);
}
