/*
 * Uploads by handing each chunk to the callback's sendData2Usb, so the caller chooses the link. It
 * always streams the file data and ignores isJson.
 */
package com.evralix.remotecontrol.upload_tool;

import java.io.File;
import java.io.IOException;

/**
 * 小文件（云台、电池、GR111）：文件数据一块块交给回调的 sendData2Usb 发出。
 */
public class UsbUpdateFile_Saga2 extends UsbUpdateFile {

    private static final UsbUpdateFile_Saga2 single = new UsbUpdateFile_Saga2();

    /**
     * 参数说明调用者的用途（GR111、计算棒），传法都一样
     */
    public static UsbUpdateFile_Saga2 getSingle(boolean isSmallFile, boolean isRcRelay) {
        // Both overloads ignore their flags and return the same instance, so all callers share one
        // worker queue and one callback.
        return single;
    }

    public static UsbUpdateFile_Saga2 getSingle(boolean isSmallFile, boolean isRcRelay, boolean isComputeStick) {
        return single;
    }

    /** isJson 不用：小文件只发文件数据 */
    @Override
    protected void upload(UsbUpdateFile_CB cb, File file, String md5, boolean isJson) throws IOException {
        sendFile(cb, file);
    }

    @Override
    protected boolean send(UsbUpdateFile_CB cb, byte[] data, int length) {
        cb.sendData2Usb(data, length);
        // Always true, so sendFile aborts here only on a drone error status.
        return true;
    }
}
