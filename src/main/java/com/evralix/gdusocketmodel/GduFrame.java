/*
 * Mutable holder filled by GduCommunication.unpack; head and end keep their fixed defaults, and
 * frame_length holds the raw signed byte.
 */
package com.evralix.gdusocketmodel;

/**
 * 无人机数据帧：0x55，长度L（整帧为L+4字节），序号，命令，结果码，内容，校验，0xF0
 */
public class GduFrame {
    public byte frame_head = 0x55;
    public byte frame_length;
    public short frame_Serial;
    public byte frame_CMD;
    /** 应答结果，0为成功 */
    public byte frame_code;
    public byte[] frame_content;
    public byte frame_check;
    public byte frame_end = (byte) 0xF0;
}
