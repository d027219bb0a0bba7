package com.evralix.remotecontrol.usb.saga;

/**
 * 天空端模块的状态
 */
public interface OnGetSkyModelStatus {
    /** @param status 状态字节为0时为true */
    void onGetSkyModelStatus(boolean status);

    /** @param matchIds 遥控器回复的全部内容（含状态字节） */
    void onGgetSkyMatchIds(byte[] matchIds);
}
