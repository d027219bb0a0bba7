package com.evralix.remotecontrol.usb;

/**
 * 把要发给无人机的数据打包成写到USB的数据
 */
public interface BaseUsbSendDataDispose {

    /**
     * @param data   无人机链路的数据（一个UDP数据报）
     * @param length 有效长度
     * @return 写到USB的字节
     */
    byte[] gduData2ImgData(byte[] data, int length);
}
