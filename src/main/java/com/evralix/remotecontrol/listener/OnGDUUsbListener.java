package com.evralix.remotecontrol.listener;

/**
 * 遥控器USB连接的打开与关闭
 */
public interface OnGDUUsbListener {
    /** USB附件已打开，可以收发数据 */
    void openUsbModel();

    /** USB附件已关闭 */
    void closeUsbModel();
}
