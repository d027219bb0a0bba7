/*
 * Downloads a firmware package, checks its MD5 and then uploads and installs it on the connected
 * aircraft through FlyVersionUpdatePresenter. isVersionUpdate resolves the local file path from
 * the firmware type. A cached file whose MD5 matches goes straight to the battery check and
 * upload; otherwise a network check and download run first, and the downloaded file is checked
 * again before the upload. Presenter and log callbacks are posted to the handler, which drives the
 * upload-finished, progress and second-stage steps. A one-second Timer samples the shared fileSize
 * counter, and progress and failure codes go to the optional OnFirmwareUpgradeListener.
 */
package com.evralix.api.upgrade;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evralix.config.UavStaticVar;
import com.evralix.drone.FirmwareType;
import com.evralix.drone.FirmwareUpdateBean;
import com.evralix.drone.PlanType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.util.DataUtil;
import com.evralix.util.MD5Util;
import com.evralix.util.SPUtils;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one firmware at a time: filePath, url, newVersion and the bean are
 * overwritten on each isVersionUpdate call.
 */
public class FirmwareVersionUpdateHelper {
    /**
     * Stays -1 until isVersionUpdate sets it, and is compared against FirmwareType keys to pick
     * type-specific steps.
     */
    public byte mFirmwareType = -1;
    private DecimalFormat totalFormat;
    /**
     * Static, so it is shared by every instance; startUpdate sets it to true and nothing in this
     * class resets it.
     */
    public static boolean isUpdateOk = false;
    /**
     * Read once in the constructor and used only to build the version key that cacheNewVersion
     * clears.
     */
    private int mPlaneType;

    /**
     * Handler message codes; they must stay distinct from RC_UPGRADE_START (22), RC_UPGRADE_OK
     * (21) and the raw codes 9997 to 9999 that the handler also switches on.
     */
    private final int What_uploadFinish = 1;
    private final int UPDATE_PROGRESS = 2;
    private final int COMPUTE_STICK_PROGRESS = 100;
    /**
     * 下载中
     */
    private static final int DOWNLOADING_STATUS = 2;
    /**
     * 正在连接
     */
    private static final int CONNECTING_STATUS = 3;
    /**
     * 上传中
     */
    private static final int UPLOADING_STATUS = 4;
    /**
     * 正在安装
     */
    private static final int INSTALLING_STATUS = 5;

    /**
     * 飞机电量过低
     */
    private static final int FLY_BATTERY_LOWEST = 20;

    /**
     * 遥控器电量过低
     */
    private static final int RC_BATTERY_LOWEST = 20;

    /**
     * 遥控器升级成功
     */
    private static final int RC_UPGRADE_OK = 21;

    /**
     * 开始升级遥控器
     */
    private static final int RC_UPGRADE_START = 22;

    /**
     * getUpdateType gives every gimbal firmware type this one path.
     */
    private final String CLOUND_FIREWARE_PATH = "/GDUSMB.bin";
    private final String GIMBAL_4K_FIREWARE_PATH = "/4K/GDUSMB.bin";
    private final String GIMBAL_10X_FIREWARE_PATH = "/10X/GDUSMB.bin";
    private final String GIMBAL_30X_FIREWARE_PATH = "/30X/GDUSMB.bin";
    private final String GIMBAL_GTIR800_FIREWARE_PATH = "/GTIR800/GDUSMB.bin";
    private final String BATTER_FIREWARE_PATH = "/battery.hex";
    private boolean isConnFly;
    /**
     * Byte size from the update bean; uploadRate splits it into 1% steps to turn upload
     * percentages into byte counts.
     */
    private long mTotalFileSize;
    private Activity activity;
    private String url;
    private String filePath;
    private String newVersion;
    private FirmwareUpdateBean mFirmwareUpdateBean;
    /**
     * Megabyte string, first computed from the bean size and replaced by the server-reported
     * length when a download starts.
     */
    private String totalSize;
    /**
     * Moves CONNECTING, then UPLOADING, then INSTALLING, and falls back to CONNECTING when an
     * upload fails.
     */
    private int mCurrentStatus;
    private boolean isDownloading;

    public FirmwareVersionUpdateHelper(Activity context, GduCommunication communication) {
        this.activity = context;
        mPlaneType = SPUtils.getInt(activity, "user_last_plantype");
        // The presenter must exist before initListener, which registers both callbacks on it.
        flyVersionUpdatePresenter = new FlyVersionUpdatePresenter(activity, communication);
        // Always two decimals; for example 1,572,864 bytes / 1024 / 1024 = 1.5 formats as "1.50".
        totalFormat = new DecimalFormat("##0.00");
        initListener();
    }

    private void initListener() {
        flyVersionUpdatePresenter.setOnLogCallBack(onLogCallBackListener);
        // Upload success is posted through the handler, a successful upgrade command leads to
        // startUpdate, and a failed command only stops the speed ticker without notifying the
        // listener.
        flyVersionUpdatePresenter.setOnUploadListener(new OnFirmwareUploadListener() {
            @Override
            public void uploadFaile() {
                uploadFirmwareFailed();
            }

            @Override
            public void uploadSuccess() {
                uploadFirmwareSuccess();
            }

            @Override
            public void sendCommondFaile() {
                stopProgress();
            }

            @Override
            public void sendCommonfSuccess() {
                startUpdate();
            }

            @Override
            public void sendProgress(int progress, long fileCount) {

            }

            @Override
            public void progress(float progress) {
                upProgress(progress);
            }
        });
    }

    private void setFirmwareType(byte firmwareType) {

    }

    /**
     * Entry point: the five-argument overload reads mFirmwareUpdateBean for the version log, and
     * isTheFileExists reads it for the MD5, so the bean must be stored first.
     */
    public void isVersionUpdate(FirmwareUpdateBean firmwareUpdateBean) {
        mFirmwareUpdateBean = firmwareUpdateBean;
        isVersionUpdate((byte) firmwareUpdateBean.getType(), firmwareUpdateBean.getDownload_file(), firmwareUpdateBean.getSize(),
                firmwareUpdateBean.getCurVersion(), firmwareUpdateBean.getVersion());
    }

    public void isVersionUpdate(byte firmwareType, String url, int size, String curVersion, String newVersion) {
        this.mFirmwareType = firmwareType;
        this.url = url;
        // Set before getUpdateType because several file names embed the new version.
        this.newVersion = newVersion;
        mTotalFileSize = size;
        // For example, a size of 5,242,880 bytes gives "5.00".
        totalSize = totalFormat.format((double)size * 1.0 / 1024 / 1024);
        UpgradeUtils.spliteVersionLog(mFirmwareUpdateBean.getVersion_log());
        getUpdateType(mFirmwareType);
        setFirmwareType(firmwareType);
        startDownloadOrUpload();
    }

    private void startDownloadOrUpload() {
        // A cached file whose MD5 matches the bean skips the network and goes to the battery check
        // and upload.
        if (isTheFileExists(filePath)) {
            if (batteryJudge()) {
                downLoadFinish();
            }
        } else {
            startDownload();
        }
    }

    private void getUpdateType(byte firmwareType) {
        // For example, FLY_FIRMWARE with newVersion "1.2.3" gives "/GDUUpdate_1.2.3.tar.gz" before
        // the directory prefix is added.
        switch (FirmwareType.get(firmwareType)) {
            case FLY_FIRMWARE:
                filePath = "/GDUUpdate_" + newVersion + ".tar.gz";
                break;
            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                filePath = CLOUND_FIREWARE_PATH;
                break;
            case BATTER_FIRMWARE:
                filePath = BATTER_FIREWARE_PATH;
                break;
            case OTA_FIRMWARE:
                filePath = "/" + newVersion + ".des3";
                break;
            case AP12_FIRMWARE:
                filePath = "/"+"Video_C201d_"+newVersion+".bin";
                break;
            case SAGA_RCA_FIRMWARE:
                filePath = "/saga_relay_update_v"+ newVersion+".tgz";
                break;
            case COMPUTE_STICK_FIRMWARE:
                filePath = "/RK1808_"+ newVersion+".tar.gz";
                break;
        }
        // Prepends the directory from UpgradeUtils, so filePath is absolute from here on.
        filePath = UpgradeUtils.setPlayTypeFilePath() + filePath;
    }

    /**
     * A negative power reading passes both checks, and so does any reading while the link is not
     * Conn_Sucess. The drone battery blocks below 20; the remote-control battery blocks only on an
     * MGP03_RC_USB connection, below 20.
     */
    private boolean batteryJudge() {
        if (GlobalVariable.power_drone < FLY_BATTERY_LOWEST
                && GlobalVariable.power_drone >= 0
                && GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            if (mOnFirmwareUpgradeListener != null) {
                // Code 534 reports a low drone battery; returning false stops the download or
                // upload before it starts.
                mOnFirmwareUpgradeListener.onUpgradeFailed(534);
            }
            return false;
        }
        if (GlobalVariable.power_rc < RC_BATTERY_LOWEST
                && GlobalVariable.power_rc >= 0
                && GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            if (GlobalVariable.connType == ConnType.MGP03_RC_USB) {
                if (mOnFirmwareUpgradeListener != null) {
                    // Code 535 reports a low remote-control battery.
                    mOnFirmwareUpgradeListener.onUpgradeFailed(535);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        if (!batteryJudge()) {
            return;
        }
        // Marks a download in progress; the finish, error and cancel callbacks and downLoadFinish
        // clear it.
        isDownloading = true;
        if (isTheFileExists(filePath)){
            downLoadFinish();
        } else {
            networkDownload();
        }
    }

    /**
     * A file that exists but whose MD5 differs counts as missing, so it is downloaded again;
     * String.equals makes the comparison case-sensitive.
     */
    private boolean isTheFileExists(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            String md5 = MD5Util.getFileMD5(file);
            if (mFirmwareUpdateBean.getMd5().equals(md5)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void startUploadFirmware() {
        // Fly firmware is uploaded only when the server version is strictly newer than the cached
        // one; otherwise the file at the ".firmware" path is deleted and code 536 is reported.
        if (mFirmwareType == FirmwareType.FLY_FIRMWARE.getKey()) {
            if (!flyVersionJudge()) {
                String path = UpgradeUtils.setPlayTypeFilePath() + "/" + FirmwareType.get(mFirmwareType).getEnValue() + ".firmware";
                UpgradeUtils.deleteFirmwreByPath(path);
                if (mOnFirmwareUpgradeListener != null) {
                    mOnFirmwareUpgradeListener.onUpgradeFailed(536);
                }
                return;
            }
        }
        // The package's plane type must match the connected aircraft, or the upload stops with
        // code 537.
        if(mFirmwareUpdateBean.getPlanType() != GlobalVariable.planType.getKey()) {
            Log.d("FirmwareUpdate","固件对应飞机类型--->"+ PlanType.get(mFirmwareUpdateBean.getPlanType()).getValue() + "  当前连接飞机类型--->" + GlobalVariable.planType.getValue() );
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onUpgradeFailed(537);
            }
            return;
        }
        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            mCurrentStatus = UPLOADING_STATUS;
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onUploadStart();
            }
            // Starts the speed ticker before the upload; uploadRate then feeds fileSize from
            // upload progress.
            calculateRate();
            flyVersionUpdatePresenter.uploadVersion(filePath, newVersion, mFirmwareType);
        } else {
            if (mOnFirmwareUpgradeListener != null) {
                // A lost connection here is reported with code 21.
                mOnFirmwareUpgradeListener.onUpgradeFailed(RC_UPGRADE_OK);
            }
        }
    }

    /**
     * Versions compare part by part as integers (DataUtil.formatVersionCode), so "2.10" is above
     * "2.9". This returns true only when the server version is strictly greater than the cached one.
     */
    private boolean flyVersionJudge() {
        int lastType = SPUtils.getInt(activity, "user_last_plantype");
        // The key combines "fly_type", the last plane type and the firmware's English name;
        // cacheNewVersion writes to a key of the same form.
        String flyVersionKey = UpgradeUtils.getVersionKey("fly_type", lastType, FirmwareType.FLY_FIRMWARE.getEnValue());
        String fly_version = SPUtils.getString(activity, flyVersionKey);
        int flyVersion = DataUtil.formatVersionCode(fly_version);
        int netVersion = DataUtil.formatVersionCode(newVersion);
        if (flyVersion >= netVersion) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 网络更新数据
     */
    private void networkDownload() {
        // Uses the application context so the system service lookup does not hold the activity.
        Context context = activity.getApplicationContext();
        ConnectivityManager manger = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, code 545 is reported and the download flag is cleared.
        if (manger == null) {
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onUpgradeFailed(545);
            }
            isDownloading = false;
            return;
        }
        NetworkInfo[] info = manger.getAllNetworkInfo();
        // If the array is null or empty, no failure is reported and isDownloading stays true.
        if (info != null && info.length > 0) {
            boolean isConn = false;
            for (int i = 0; i < info.length; i++) {
                // The first network in the CONNECTED state starts the download and returns, so it
                // starts at most once per call.
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    isConn = true;
                    downloadFirmware();
                    return;
                }
            }
            if (!isConn) {
                if (mOnFirmwareUpgradeListener != null) {
                    mOnFirmwareUpgradeListener.onUpgradeFailed(545);
                }
            }
        }
    }

    private void downloadFirmware() {
        // The ticker starts before the presenter so download speed is sampled from the first
        // progress callback.
        calculateRate();
        flyVersionUpdatePresenter.startDownload(mFirmwareType, newVersion, url, downloadListener);
    }

    private DownloadListener downloadListener = new DownloadListener() {               //下载监听

        @Override
        public void onDownloadError(int what, Exception exception) {
            isDownloading = false;
            stopProgress();
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onUpgradeFailed(545);
            }
        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            // Uses the length reported by the server rather than the bean size; for example
            // 3,145,728 bytes gives "3.00".
            totalSize = totalFormat.format((double)allCount * 1.0 / 1024 / 1024);
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onDownloadStart((float) ((double)allCount * 1.0 / 1024 / 1024));
            }
        }

        @Override
        public void onProgress(int what, int progress, long fileCount) {
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onDownloading(progress, (float) ((double)fileCount * 1.0 / 1024 / 1024));
            }
            // Stores fileCount for the ticker, which takes the difference between samples once per
            // second.
            fileSize = fileCount;
        }

        @Override
        public void onFinish(int what, String downloadPath) {
            isDownloading = false;
            stopProgress();
            // The check reads filePath, not downloadPath, so a file saved anywhere else fails it,
            // is deleted and reports 545.
            if (!isTheFileExists(filePath)) {
                UpgradeUtils.deleteFirmwreByPath(filePath);
                if (mOnFirmwareUpgradeListener != null) {
                    mOnFirmwareUpgradeListener.onUpgradeFailed(545);
                }
                return;
            }
            // downLoadFinish may start the upload, so the listener can receive onUploadStart
            // before onDownloaded.
            downLoadFinish();
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onDownloaded();
            }
        }

        @Override
        public void onCancel(int what) {
            isDownloading = false;
            if (mOnFirmwareUpgradeListener != null) {
                mOnFirmwareUpgradeListener.onUpgradeFailed(545);
            }
        }
    };

    /**
     * fileSize is written by the download, upload and handler callbacks, and lastSize by the Timer
     * thread; the ticker compares the two.
     */
    private long lastSize;
    private long fileSize;
    private Timer timerSpeed;
    private TimerTask timerTaskSpeed;
    /**
     * True while a ticker is running; it keeps calculateRate from creating a second Timer.
     */
    private boolean isStart;

    /**
     * Does nothing unless calculateRate started the ticker, since the end of a download and the
     * end of an upload both call it. Resetting the counters lets the next calculateRate start from
     * zero.
     */
    private void stopProgress() {
        if (!isStart) {
            return;
        }
        timerSpeed.cancel();
        timerTaskSpeed.cancel();
        timerSpeed = null;
        timerTaskSpeed = null;
        isStart = false;
        fileSize = 0;
        lastSize = 0;
    }

    /**
     * Runs only when no ticker is active; each tick measures bytes moved since the previous tick
     * and posts the formatting to the handler's thread.
     */
    private void calculateRate() {
        if (!isStart) {
            isStart = true;
            timerTaskSpeed = new TimerTask() {
                @Override
                public void run() {
                    // For example, fileSize 2,621,440 and lastSize 1,048,576 give 1,572,864 bytes,
                    // which exceeds 1,048,576 and takes the M/s branch.
                    long speed = Math.abs(fileSize - lastSize);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (speed > 1024 * 1024) {
                                String sp = totalFormat.format((double)speed * 1.0/1024/1024) + "M/s";
                            } else {
                                String sp = totalFormat.format((double)speed * 1.0/1024) + "k/s";
                            }
                        }
                    });
                    // Updated on the Timer thread after the post, so the next tick measures from
                    // this sample.
                    lastSize = fileSize;
                }
            };
            timerSpeed = new Timer();
            // Delay 0 and period 1000 ms: the first sample is taken at once, then one each second.
            timerSpeed.schedule(timerTaskSpeed, 0, 1000);
        }
    }

    private void uploadRate(float progress) {
        // Integer division gives the bytes in 1%; for example 5,000,050 bytes gives 50,000, and
        // progress 40 gives 2,000,000 bytes, shown as about 1.91 MB. Files under 100 bytes give 0.
        int rate = (int) (mTotalFileSize / 100);
        float count = progress * rate;
        // Feeding fileSize lets the same ticker measure upload speed.
        fileSize = (long) count;
        String totalSize = totalFormat.format((double)mTotalFileSize * 1.0 / 1024 / 1024);
        if (mOnFirmwareUpgradeListener != null) {
            mOnFirmwareUpgradeListener.onUploading((int) progress, (float) ((double)count * 1.0 / 1024 / 1024));
        }
    }

    /**
     * 下载完成处理
     */
    private void downLoadFinish() {
        isDownloading = false;
        // When the connection state is anything other than Conn_Sucess, the status changes but no
        // upload starts and no failure is reported.
        mCurrentStatus = CONNECTING_STATUS;
        switch (GlobalVariable.connStateEnum) {
            case Conn_Sucess:
                startUploadFirmware();
                break;
        }
    }

    /**
     * Created with the looper of the thread that builds this object, so callbacks posted from
     * presenter threads reach the listener on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case What_uploadFinish:
                    mCurrentStatus = INSTALLING_STATUS;
                    stopProgress();
                    if (mOnFirmwareUpgradeListener != null) {
                        mOnFirmwareUpgradeListener.onUploaded();
                    }
                    // Compute-stick firmware starts its install here, after the upload is
                    // confirmed.
                    if (mFirmwareType == FirmwareType.COMPUTE_STICK_FIRMWARE.getKey()){
                        flyVersionUpdatePresenter.startUpdate(mFirmwareType);
                    }
                    break;
                case UPDATE_PROGRESS:
                    // The cast needs a Float object, which is why every sender boxes a float.
                    float progress = (float) message.obj;
                    uploadRate(progress);
                    break;
                case RC_UPGRADE_START:
                    // AP12 firmware has a second stage: the same file goes through startFwUpgrade,
                    // which reports progress through UPDATE_PROGRESS.
                    flyVersionUpdatePresenter.startFwUpgrade(filePath, new FwUpgradeProgressListener() {
                        @Override
                        public void onProgress(int rate) {
                            handler.obtainMessage(UPDATE_PROGRESS, (float) rate)
                                    .sendToTarget();
                        }

                        @Override
                        public void onFinish() {
                            handler.obtainMessage(RC_UPGRADE_OK).sendToTarget();
                        }
                    });
                    break;
                case COMPUTE_STICK_PROGRESS:
                    // arg1 carries the upgrade state and arg2 the progress.
                    Toast.makeText(activity, "升级状态 " + message.arg1 +" 进度 " +message.arg2 , Toast.LENGTH_SHORT).show();
                    break;
                case 9999:
                    // Log lines are kept only when the test environment flag is on; the buffer is
                    // created on first use.
                    if (UavStaticVar.isOpenTextEnvironment) {
                        if (stringBuffer_logs == null) {
                            stringBuffer_logs = new StringBuffer();
                        }
                        stringBuffer_logs.append(message.obj.toString())
                                .append("\n");
                    }
                    break;
                case 9997:
                    // The boolean sent with 9997 is not read: any drone connection callback stops
                    // the ticker and reports code 19.
                    stopProgress();
                    if (mOnFirmwareUpgradeListener != null) {
                        mOnFirmwareUpgradeListener.onUpgradeFailed(19);
                    }
                    break;
                case 9998:
                    // Only a false remote-control connection result reports code 19.
                    boolean isConnect = (boolean) message.obj;
                    if (!isConnect && mOnFirmwareUpgradeListener != null) {
                        mOnFirmwareUpgradeListener.onUpgradeFailed(19);
                    }
                    break;
            }
            return false;
        }
    });

    StringBuffer stringBuffer_logs;

    public void uploadFirmwareFailed() {
        // Stops the ticker and resets the status; the listener is not notified from here.
        mCurrentStatus = CONNECTING_STATUS;
        stopProgress();
    }

    public void uploadFirmwareSuccess() {
        // Posted rather than handled directly so the completion steps run on the handler's thread;
        // the true object is not read.
        handler.obtainMessage(What_uploadFinish, true).sendToTarget();
    }

    /**
     * Runs after the upgrade command succeeds: it clears the cached version and marks success
     * before AP12's second stage is queued.
     */
    public void startUpdate() {
        if (mFirmwareType == FirmwareType.OTA_FIRMWARE.getKey()) {
            GlobalVariable.isNewOTAVersion = false;
        }
        cacheNewVersion();
        isUpdateOk = true;
        if (mFirmwareType == FirmwareType.AP12_FIRMWARE.getKey()) {
            handler.obtainMessage(RC_UPGRADE_START).sendToTarget();
        }
    }

    /**
     * Cloud firmware also resets the global gimbal version to 0 before the cached version string
     * for this firmware type is cleared.
     */
    private void cacheNewVersion() {
        if (mFirmwareType == FirmwareType.CLOUD_FIRMWARE.getKey()) {
            GlobalVariable.gimbelVersion = 0;
        }
        // Uses mPlaneType read in the constructor, whereas flyVersionJudge reads the plane type
        // again on each call.
        String netVersionKey = UpgradeUtils.getVersionKey("fly_type", mPlaneType, FirmwareType.get(mFirmwareType).getEnValue());
        SPUtils.put(activity, netVersionKey, "");
    }

    public void uploadProgress(int rate, long uploadByte) {
        // The int rate is boxed as a Float so the handler's cast succeeds; an Integer would throw
        // ClassCastException. uploadByte is not read.
        handler.obtainMessage(UPDATE_PROGRESS, (float) rate)
                .sendToTarget();
    }

    public void upProgress(float rate) {
        handler.obtainMessage(UPDATE_PROGRESS, rate)
                .sendToTarget();
    }

    private FlyVersionUpdatePresenter flyVersionUpdatePresenter;

    /**
     * Each callback only posts a message, so the logging and connection-check handling runs on the
     * handler's thread.
     */
    private OnLogCallBackListener onLogCallBackListener = new OnLogCallBackListener() {
        @Override
        public void onCbMsg(String msg, int msg_type) {
            handler.obtainMessage(9999, msg_type, 0, msg)
                    .sendToTarget();
        }

        @Override
        public void onCheckConnRC(boolean isConn) {
            handler.obtainMessage(9998, isConn)
                    .sendToTarget();
        }

        @Override
        public void onCheckConnDrone(boolean isConn) {
            handler.obtainMessage(9997, isConn)
                    .sendToTarget();
        }
    };

    private OnFirmwareUpgradeListener mOnFirmwareUpgradeListener;

    /**
     * Every callback checks for null, so the listener is optional; set it before isVersionUpdate
     * to receive the first events.
     */
    public void setOnFirmwareUpgradeListener(OnFirmwareUpgradeListener onFirmwareUpgradeListener) {
        mOnFirmwareUpgradeListener = onFirmwareUpgradeListener;
    }
}
