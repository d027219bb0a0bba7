/*
 * Little-endian short and int conversions. The reads use DataUtil, and short2byte is the inverse,
 * so byte2short(short2byte(v), 0) returns v.
 */
package com.evralix.util;

/**
 * 低字节在前的转换
 */
public class ByteUtilsLowBefore {

    public static short byte2short(byte[] b, int index) {
        return DataUtil.byte2shortLowBefore(b, index);
    }

    public static byte[] short2byte(short value) {
        // Example: 0x1234 gives {0x34, 0x12}; -1 gives {0xFF, 0xFF}.
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    public static int byte2Int(byte[] b, int index) {
        return DataUtil.byte2IntLowBefore(b, index);
    }
}
