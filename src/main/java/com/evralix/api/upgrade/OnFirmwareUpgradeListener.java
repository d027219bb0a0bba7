package com.evralix.api.upgrade;

/**
 * Download and upload stages are reported separately. Failure codes are the constants in
 * IFirmwareUpgrade.
 */
public interface OnFirmwareUpgradeListener {

    /**
     * 下载开始
     */
    void onDownloadStart(float fileSize);

    /**
     * 下载中，回调下载速度
     *
     * @param speed 文件下载速度
     */
    void onDownloading(int percent,float speed);

    /**
     * 下载成功
     */
    void onDownloaded();

    /**
     * 上传开始
     */
    void onUploadStart();

    /**
     * 上传中，回调上传速度
     * @param speed 文件上传速度
     */
    void onUploading(int percent,float speed);

    /**
     * 上传成功
     */
    void onUploaded();

    /**
     * 升级失败
     * @param erroCode  错误码定义在{@link IFirmwareUpgrade}
     */
    void onUpgradeFailed(int erroCode);
}
