/*
 * Reports a remote-controller firmware upgrade to the caller of startFwUpgrade: progress first,
 * then the end.
 */
package com.evralix.remotecontrol.usb.manager;

/**
 * 遥控器固件升级的进度
 */
public interface FwUpgradeProgressListener {
    /** @param progress 0到100 */
    void onProgress(int progress);

    void onFinish();
}
