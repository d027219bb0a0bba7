/*
 * Lets a USB data parser hand each drone frame it extracts, with its length, to a single listener.
 * Z4bUsbReceiverDataDispose replaces the listener on each set.
 */
package com.evralix.remotecontrol.usb;

/**
 * 处理从USB收到的数据
 */
public interface BaseUsbReceiverDataDispose {

    /** 从USB数据里取出的无人机数据交给这个监听（本地代理服务器） */
    void setOnGetGDUCMDDataListener(OnGetGDUCMDDataListener onGetGDUCMDDataListener);

    interface OnGetGDUCMDDataListener {
        void onGetGDUCMDData(byte[] data, int length);
    }
}
