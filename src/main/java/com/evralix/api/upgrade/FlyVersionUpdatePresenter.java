/*
 * Drives firmware download and upload for a connected aircraft by forwarding to one
 * FlyVersionUpdateBiz built from the same Context and GduCommunication. A download is saved under
 * the directory UpgradeUtils picks for the current plan type, using the file name for that
 * firmware type. An upload first sends setImgSet(1, 6) over the communication link. Only inside
 * that command's callback does it build an upload URL from a *Usb prefix plus a file name and hand
 * it, with the local path, to the biz. Listener setters and the remaining start methods only
 * forward to the biz.
 */
package com.evralix.api.upgrade;

import android.content.Context;

import com.evralix.drone.FirmwareType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.yolanda.nohttp.download.DownloadListener;

public class FlyVersionUpdatePresenter {

    /**
     * File name of the most recent startDownload call; each call overwrites it.
     */
    private String name;
    private final FlyVersionUpdateBiz flyVersionUpdateBiz;

    /**
     * The same GduCommunication instance is given to the biz and also kept in mGduCommunication
     * for the command sent in plusUpload.
     */
    public FlyVersionUpdatePresenter(Context context, GduCommunication gduCommunication) {
        flyVersionUpdateBiz = new FlyVersionUpdateBiz(context, gduCommunication);
        this.mGduCommunication = gduCommunication;
    }

    public void startDownload(byte firmwareType, String newVersion, String url, DownloadListener downloadListener) {
        // Example: OTA type with version 2.0 gives 2.0.des3. Gimbal and battery types give a fixed
        // name whatever the version, so a later download of those types reuses the same file name.
        name = UpgradeUtils.getFirmwareFileName(firmwareType, newVersion);
        // The directory depends on GlobalVariable.planType at this moment, so a path from
        // UpgradeUtils.getFirmwareFilePath matches this download only while the plan type is
        // unchanged.
        flyVersionUpdateBiz.downloadVersionFly(UpgradeUtils.setPlayTypeFilePath(), name, url, downloadListener);
    }

    public void pauseDownlaod() {
        flyVersionUpdateBiz.downLoadPause();
    }

    public void setOnLogCallBack(OnLogCallBackListener onLogCallBack) {
        if (flyVersionUpdateBiz != null) {
            flyVersionUpdateBiz.setOnLogCallBack(onLogCallBack);
        }
    }


    private final String uploadUrl = "http://192.168.1.1/uav.cgi?fileName=";
    private final String uploadUsb = "http://127.0.0.1:7068/uav.cgi?fileName=";
    private final String uploadUrlGmail = "http://192.168.1.1/uav.cgi?fileName=GDUSMB.bin";
    private final String uploadUrlGmailUsb = "http://127.0.0.1:7068/uav.cgi?fileName=GDUSMB.bin";

    private final String uploadUrlBatter = "http://192.168.1.1/uav.cgi?fileName=battery.hex";
    private final String uploadUrlBatterUsb = "http://127.0.0.1:7068/uav.cgi?fileName=battery.hex";
    private final String uploadURlOTA = "http://192.168.1.1/uav.cgi?fileName=";
    private final String uploadURlOTAUsb = "http://127.0.0.1:7068/uav.cgi?fileName=";

    private final String uploadURlOComputeStick = "http://192.168.1.1/uav.cgi?fileName=";
    private final String uploadURlComputeStickUsb = "http://127.0.0.1:7068/uav.cgi?fileName=";


    /**
     * Types without a case, including an unrecognised byte, fall to default: no command is sent
     * and nothing is uploaded.
     */
    public void uploadVersion(String path, String newVersion, byte firmwareType) {
        switch (FirmwareType.get(firmwareType)) {
            case FLY_FIRMWARE:
                plusUpload(firmwareType, path, newVersion);
                break;
            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                // The fixed name passed here is not read by the gimbal branch of plusUpload, which
                // builds its URL from the same constant itself.
                plusUpload(firmwareType, path, "GDUSMB.bin");
                break;
            case BATTER_FIRMWARE:
                plusUpload(firmwareType, path, "battery.hex");
                break;
            case SAGA_RCA_FIRMWARE:
                plusUpload(firmwareType, path, newVersion);
                break;
            case OTA_FIRMWARE:
                plusUpload(firmwareType, path, newVersion);
                break;
            case AP12_FIRMWARE:
                plusUpload(firmwareType, path, newVersion);
                break;
            case COMPUTE_STICK_FIRMWARE:
                plusUpload(firmwareType, path, newVersion);
                break;
            default:
                break;
        }
    }

    /**
     * The upload is chained behind setImgSet(1, 6), so nothing reaches the biz until the
     * communication layer invokes the callback. The callback ignores mainCmd and bean, so whatever
     * reply triggers it starts the transfer.
     */
    private void plusUpload(byte firmwareType, String path, String newVersion) {
        mGduCommunication.setImgSet((byte) 1, (byte) 6, new SocketCallBack() {
            @Override
            public void callBack(byte mainCmd, GduFrame bean) {
                // For FLY, OTA, AP12 and compute-stick types the URL ends in the name
                // getFirmwareFileName gives. For example, FLY with version 1.0 ends in
                // GDUUpdate_1.0.tar.gz, matching the downloaded file.
                switch (FirmwareType.get(firmwareType)) {
                    case FLY_FIRMWARE:
                        flyVersionUpdateBiz.uploadSaga(uploadUsb + "GDUUpdate_" + newVersion + ".tar.gz", path, firmwareType);
                        break;
                    case GIMBAL_4K_FIRMWARE:
                    case GIMBAL_4KC_FIRMWARE:
                    case GIMBAL_10X_FIRMWARE:
                    case GIMBAL_30X_FIRMWARE:
                    case GIMBAL_GTIR800_FIRMWARE:
                        // Gimbal, battery and relay types go through uploadSaga_Cmd; the other
                        // types go through uploadSaga.
                        flyVersionUpdateBiz.uploadSaga_Cmd(uploadUsb + "GDUSMB.bin", path, firmwareType);
                        break;
                    case BATTER_FIRMWARE:
                        flyVersionUpdateBiz.uploadSaga_Cmd(uploadUrlBatterUsb, path, firmwareType);
                        break;
                    case SAGA_RCA_FIRMWARE:
                        flyVersionUpdateBiz.uploadSaga_Cmd(uploadUrlBatterUsb, path, firmwareType);
                        break;
                    case OTA_FIRMWARE:
                        flyVersionUpdateBiz.uploadSaga(uploadURlOTAUsb + newVersion + ".des3", path, firmwareType);
                        break;
                    case AP12_FIRMWARE:
                        flyVersionUpdateBiz.uploadSaga(uploadUsb + "Video_C201d_" + newVersion + ".bin", path, firmwareType);
                        break;
                    case COMPUTE_STICK_FIRMWARE:
                        flyVersionUpdateBiz.uploadSaga(uploadURlComputeStickUsb + "RK1808_" + newVersion + ".tar.gz", path, firmwareType);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Assigned once in the constructor; read only by plusUpload.
     */
    private GduCommunication mGduCommunication;

    public void notifyConn() {
        // Only forwards to the biz; no connection state is checked here.
        flyVersionUpdateBiz.startUplod();
    }

    public void startUpdate(byte firmwareType) {
        flyVersionUpdateBiz.startUpdateVersion(firmwareType);
    }

    /**
     * Passes the file path and progress listener straight to the biz; unlike uploadVersion, it
     * sends no command first.
     */
    public void startFwUpgrade(String upgradeFile, FwUpgradeProgressListener fwUpgradeProgressListener) {
        flyVersionUpdateBiz.startFwUpgrade(upgradeFile, fwUpgradeProgressListener);
    }

    public void setOnUploadListener(OnFirmwareUploadListener onFirmwareUploadListener) {
        flyVersionUpdateBiz.setOnFirmwareUploadListener(onFirmwareUploadListener);
    }
}
