/*
 * Receives one upload's events on the upload thread: update_start, update_progress on each change
 * of percentage, then update_end, or update_err with UploadErr on failure. The small-file uploader
 * also passes each chunk through sendData2Usb.
 */
package com.evralix.remotecontrol.upload_tool;

import com.evralix.gdusocketmodel.Update_Status;

/**
 * 固件上传的回调（在上传线程上调用）
 */
public interface UsbUpdateFile_CB {

    void update_startRc(Update_Status recode);

    /** 开始发文件数据 */
    void update_start();

    /** @param progress 百分比 */
    void update_progress(float progress);

    /** 文件数据发完：UploadOver */
    void update_end(Update_Status recode);

    void update_err(Update_Status recode);

    /** 小文件：由回调把这一块数据发出去 */
    void sendData2Usb(byte[] data, int length);
}
