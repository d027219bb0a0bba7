/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks and renders the 16
 * digest bytes as 32 lowercase hex characters. A missing or unreadable file gives null instead of
 * an exception.
 */
package com.evralix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具
 */
public class MD5Util {

    /** 文件的MD5，32位小写十六进制；读取失败时为null */
    public static String getFileMD5(File file) {
        // Try-with-resources closes the stream on every path, including the null return.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask turns the signed byte into 0..255 so that %02x gives exactly two
                // digits: byte 10 gives "0a", and byte -1 gives "ff".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
