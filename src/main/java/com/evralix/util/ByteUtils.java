/*
 * Forwards bit and float decoding to DataUtil, so results match its low-byte-first layout.
 */
package com.evralix.util;

/**
 * 字节工具
 */
public class ByteUtils {

    /** 第i位在下标i，共8位 */
    public static byte[] getBit(byte b) {
        return DataUtil.getBit(b);
    }

    /** 4个字节，低字节在前 */
    public static float byte2float(byte[] b, int index) {
        return DataUtil.byte2float(b, index);
    }
}
