/*
 * Appends timestamped text lines or raw bytes to one named file in the Logs folder under
 * GduConfig.BaseDirectory. The stream opens on the first write and then stays open. An IOException
 * drops the stream, so the next write reopens the file in append mode.
 */
package com.evralix.util.logs;

import com.evralix.config.GduConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 追加写入SDK根目录下Logs目录中的一个日志文件
 */
public class LogFile {
    private final String fileName;
    private OutputStream out;

    LogFile(String fileName) {
        this.fileName = fileName;
    }

    /** 一行文本，前面加上时间 */
    public void saveData(String msg) {
        // The stamp holds the time of day only. A new formatter is made on each call, so calls
        // never share a SimpleDateFormat.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        byte[] line = (time + " " + msg + "\n").getBytes(StandardCharsets.UTF_8);
        saveData3(line, 0, line.length);
    }

    /** 原始字节 */
    public synchronized void saveData3(byte[] data, int offset, int length) {
        try {
            if (out == null) {
                File dir = new File(GduConfig.BaseDirectory, "Logs");
                dir.mkdirs();
                out = new FileOutputStream(new File(dir, fileName), true);
            }
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }
}
