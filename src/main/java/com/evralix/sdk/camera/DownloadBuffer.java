/*
 * Writes the bytes received for one download into dir/name. The constructor deletes any earlier
 * file, and each append reopens the file in append mode, so chunks are added in call order.
 */
package com.evralix.sdk.camera;

import com.evralix.util.logs.RonLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把数据连接收到的字节写进 dir/name（新建时清空原有文件）
 */
class DownloadBuffer {
    private final File file;

    DownloadBuffer(String dir, String name) {
        File folder = new File(dir);
        // The result of mkdirs is ignored; a missing folder only shows up as logged write errors.
        folder.mkdirs();
        file = new File(folder, name);
        file.delete();
    }

    void append(byte[] data, int offset, int length) {
        // Opening and closing on every call flushes each chunk at once, at the cost of one open
        // per chunk.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            // The failure is only logged, and the caller is not told.
            RonLog.LogE("DownloadBuffer " + file + ": " + e);
        }
    }
}
