package com.evralix.api.upgrade;

import com.evralix.drone.FirmwareUpdateBean;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Checks firmware versions, reads them from a cache and clears them. The error codes below go to
 * onFirmwareGetFailed and onUpgradeFailed.
 */
public interface IFirmwareUpgrade {

    //网络错误
    int NET_ERROR = -100;
    /**
     * Error codes are negative, with CONTEXT_ERROR next after NET_ERROR (-100).
     */
    int CONTEXT_ERROR = -101;

    /**
     * 检查固件版本
     *
     * @param listener 检查结果回调
     */
    void checkFirmwaresVersion(OnFirmwareUpgradeListener listener);

    /**
     * 获取固件版本信息
     *
     * @param planType     当前连接的遥控类型
     * @param firmwareType 需要获取的固件类型
     * @return 需要获取的固件版本信息
     * @throws IOException   网络异常
     * @throws JSONException Json解析异常
     */
    FirmwareUpdateBean getFirmwareByType(int planType, int firmwareType) throws IOException, JSONException;


    /**
     * 获取缓存的当前版本
     */
    FirmwareUpdateBean getCurrentFirmwareByType(int type);

    /**
     * Map keys are Integer, matching the int firmware type parameters in this interface.
     */
    Map<Integer, FirmwareUpdateBean> getCurrentAllFirmware();


    /**
     * 清除SD卡中的固件文件
     */
    void clearSDCardFirmwareFiles();

    /**
     * 清除当前版本缓存
     */
    void clearNewVersionCache();

    /**
     * 从当前版本缓存中移除指定的固件版本
     *
     * @param firmwareType 固件类型
     */
    void removeFirmware(int firmwareType);

    /**
     * 固件版本获取的回调
     */
    interface OnFirmwareUpgradeListener {
        /**
         * 获取新版本成功
         *
         * @param firmwareList 待更新固件列表
         */
        void onFirmwareGetSucceed(List<FirmwareUpdateBean> firmwareList);

        /**
         * 获取固件信息失败
         *
         * @param errorCode 错误码
         */
        void onFirmwareGetFailed(int errorCode);
    }
}
