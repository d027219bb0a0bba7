/*
 * Small file helpers. One deletes recursively, one deletes a single file, and two write and read
 * whole files as UTF-8 text. Failures are printed or returned as null rather than thrown, and
 * deletion results are ignored.
 */
package com.evralix.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件工具
 */
public class FileUtils {

    /** 删除目录及其全部内容 */
    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // Directories are left alone; use deleteDirectory for those.
        if (file.isFile()) {
            file.delete();
        }
    }

    private static void delete(File file) {
        // listFiles is null for a plain or missing file, which ends the recursion. Children go
        // first, because a directory can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** 把文本写入文件，必要时创建目录，覆盖原有内容 */
    public static void setRawDataToFile(String path, String data) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            // Files.write truncates any existing file, so the old content is replaced and not
            // appended to.
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The error is only printed, and the caller cannot tell the write failed.
            e.printStackTrace();
        }
    }

    /** 读出文件的文本，文件不存在或不可读时为null */
    public static String getFile(String path) {
        try {
            // The whole file is read into memory, so this suits small text files.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
