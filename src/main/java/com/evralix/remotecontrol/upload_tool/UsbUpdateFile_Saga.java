/*
 * Uploads over the accessory's file-data path through GduRCManager.sendData2Usb. With isJson true,
 * it sends one frame holding the file's name, size and MD5, and returns without calling any
 * progress callbacks. With isJson false, it streams the file through sendFile.
 */
package com.evralix.remotecontrol.upload_tool;

import com.evralix.remotecontrol.main.GduRCManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 大文件（飞控、OTA、图传中继、计算棒）：经遥控器的文件数据（sendFileDataByUsb）发给无人机，
 * 先发描述文件的JSON {"name","size","md5"}，无人机回复状态6后再发文件数据。
 */
public class UsbUpdateFile_Saga extends UsbUpdateFile {

    /**
     * Created eagerly, so every caller shares one worker queue and one callback slot.
     */
    private static final UsbUpdateFile_Saga single = new UsbUpdateFile_Saga();

    public static UsbUpdateFile_Saga getSingle() {
        return single;
    }

    @Override
    protected void upload(UsbUpdateFile_CB cb, File file, String md5, boolean isJson) throws IOException {
        if (!isJson) {
            sendFile(cb, file);
            return;
        }
        // Checked before the JSON is built, because length() of a missing file is 0. The
        // IOException becomes update_err in the worker job.
        if (!file.isFile()) {
            throw new IOException("no file " + file);
        }
        JsonObject json = new JsonObject();
        json.addProperty("name", file.getName());
        json.addProperty("size", file.length());
        json.addProperty("md5", md5);
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        // Fails when no controller is connected or the send queue stays full for the 2-second
        // offer.
        if (!send(cb, data, data.length)) {
            throw new IOException("RC not connected");
        }
    }

    /** FlyVersionUpdateBiz 已创建了 GduRCManager */
    @Override
    protected boolean send(UsbUpdateFile_CB cb, byte[] data, int length) {
        // This relies on the singleton having been created with a context earlier; otherwise
        // getInstance(null) throws a NullPointerException.
        return GduRCManager.getInstance(null).sendData2Usb(data, length);
    }
}
