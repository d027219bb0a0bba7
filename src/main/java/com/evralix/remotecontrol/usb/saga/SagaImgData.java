/*
 * Mutable public fields filled by the Saga receiver for each parsed frame. isImgData tells
 * parseUsbData whether to forward payLoad to the socket or handle it as a command.
 */
package com.evralix.remotecontrol.usb.saga;

/**
 * 从USB数据里解析出的一帧（命令帧或图像帧）
 */
public class SagaImgData {
    /** 命令帧的消息号 */
    public short sagaDataCMD;
    /** 内容长度 */
    public int msgLength;
    /** 整帧长度（帧头加内容） */
    public int pckLength;
    /** 帧里带的校验和 */
    public int checkNum;
    public boolean isImgData;
    /** 内容 */
    public byte[] payLoad;
}
