/*
 * Converts between bytes and numbers, low byte first unless the name says HighBefore. It also
 * splits bytes into bits and turns version strings into comparable values. The readers do no
 * bounds checks, so the caller must supply enough bytes from index on.
 */
package com.evralix.util;

/**
 * 字节与数值的转换。无人机协议的多字节数值均为低字节在前，HighBefore除外。
 */
public class DataUtil {

    /** 一个字节的两位十六进制，如 0x0A 为 "0A" */
    public static String byte2Hex(byte b) {
        // The mask stops sign extension, so -1 gives "FF" rather than a longer string.
        return String.format("%02X", b & 0xFF);
    }

    public static short byte2short(byte[] b, int index) {
        return byte2shortLowBefore(b, index);
    }

    public static short byte2shortLowBefore(byte[] b, int index) {
        // Masking each byte keeps the low byte from filling the high bits. Example: {0x34, 0x12}
        // gives 0x1234, and {0xFF, 0xFF} gives -1.
        return (short) ((b[index] & 0xFF) | ((b[index + 1] & 0xFF) << 8));
    }

    public static short byte2shortHighBefore(byte[] b, int index) {
        return (short) (((b[index] & 0xFF) << 8) | (b[index + 1] & 0xFF));
    }

    public static int byte2Int(byte[] b, int index) {
        return byte2IntLowBefore(b, index);
    }

    public static int byte2IntLowBefore(byte[] b, int index) {
        // Needs b[index] through b[index + 3]. Example: {1, 0, 0, 0} gives 1, and {0, 0, 0, 0x80}
        // gives Integer.MIN_VALUE.
        return (b[index] & 0xFF) | ((b[index + 1] & 0xFF) << 8)
                | ((b[index + 2] & 0xFF) << 16) | ((b[index + 3] & 0xFF) << 24);
    }

    public static float byte2float(byte[] b, int index) {
        // The four bytes are read as IEEE 754 float bits, not converted as a number.
        return Float.intBitsToFloat(byte2IntLowBefore(b, index));
    }

    /** 8个字节，低字节在前 */
    public static long byteToLong(byte[] b, int index) {
        long value = 0;
        // Starting from the last byte shifts it to the top, so {1, 0, 0, 0, 0, 0, 0, 0} gives 1.
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (b[index + i] & 0xFF);
        }
        return value;
    }

    /** 第i位在下标i，共8位 */
    public static byte[] getBit(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The sign-extending shift is harmless here, because only bit 0 of each result is
            // kept.
            bits[i] = (byte) ((b >> i) & 1);
        }
        return bits;
    }

    /** 第i位在下标i，共32位 */
    public static byte[] int2Bit(int value) {
        byte[] bits = new byte[32];
        for (int i = 0; i < 32; i++) {
            // The unsigned shift keeps bit 31 as its own bit for negative values.
            bits[i] = (byte) ((value >>> i) & 1);
        }
        return bits;
    }

    /**
     * 把点分版本号转为整数，每段占两位十进制，如 "1.2.3" 为 10203。无法解析时为0。
     */
    public static int formatVersionCode(String version) {
        if (version == null) {
            return 0;
        }
        String[] parts = version.trim().split("\\.");
        int code = 0;
        try {
            for (String part : parts) {
                // Example: "1.2.3" gives ((1 * 100) + 2) * 100 + 3 = 10203. A segment above 99
                // carries into the next place, so "1.100" and "2.0" both give 200.
                code = code * 100 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return code;
    }

    /**
     * 按小数比较两个版本：first大于second为1，相等为0，小于为-1。无法解析时为0。
     */
    public static int compareDoubleStr(String first, String second) {
        try {
            // Versions are compared as decimals, so "1.10" counts as less than "1.9", giving -1.
            // Null or non-numeric input gives 0, which looks the same as equal.
            return Integer.signum(Double.compare(Double.parseDouble(first), Double.parseDouble(second)));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
