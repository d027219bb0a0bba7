/*
 * Moves aircraft firmware from download to install: fetches the file through a NoHttp download
 * queue, pushes it over the remote-control USB link, and then sends the matching upgrade command
 * to the aircraft part. The large-file path (uploadSaga, which runs uploadSaga_Run on a worker
 * thread) pairs and flips the aircraft and remote, waits for the USB link and the connection, and
 * then posts UPLOADFILE. The small-file path (uploadSaga_Cmd) picks a UsbUpdateFile_Saga2 uploader
 * and starts at once. Status frames for command 0x63 arrive in socket callbacks, which post
 * messages to one Handler that runs uploads and retries and reports to OnFirmwareUploadListener.
 * The worker thread, the callbacks and the Handler all share path, firmwareType, isSmallFile,
 * usbUpdateFile, upgradeState and the retry counters.
 */
package com.evralix.api.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evralix.drone.FirmwareType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.Update_Status;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_CB;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_Saga;
import com.evralix.remotecontrol.upload_tool.UsbUpdateFile_Saga2;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.SPUtils;
import com.evralix.util.StringUtils;
import com.evralix.util.logs.RonLog2File;
import com.evralix.util.logs.YhLog;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.FileInputStream;
import java.util.Random;

/**
 * 飞机固件的下载、上传与升级
 */

public class FlyVersionUpdateBiz {
    public void startUplod() {

    }

    /**
     * Handler message codes for results and retries; they must stay distinct from the byte codes 6
     * to 11 below, because all of them share the one switch in handleMessage.
     */
    private final int OK = 1;
    private final int FAILE = 2;
    private final int UPFAILE = 3;
    private final int UPSUCCESS = 4;
    private final int RETRYSENDCMD2DRONE = 5;
    /**
     * Retry counters for the JSON, MD5 and file steps. They start at 0 and are reset only when a
     * status 0 or 7 frame arrives, so counts carry over from one upload run to the next until
     * then.
     */
    private byte reTryJson;
    private byte reTryMd5;
    private byte reTeyFile;

    private String path;
    private byte firmwareType;

    /**
     * True only for the uploadSaga_Cmd path. When set, sendData2Usb forwards the bytes itself, and
     * a finished upload sends the part's upgrade command directly.
     */
    private boolean isSmallFile = false;
    private GduRCManager gduRCManager;
    private final byte REMOTE_REVERSE = 6;      // 遥控器翻转指令
    private final byte FREQUENCYID2REMOTE = 7;  // 对频ID给遥控器
    private final byte UPLOADFILE = 8;          // 上传文件
    private final byte PROGRESS = 9;            // 进度
    private final byte CHACKSTATE = 10;         // 检查连接状态
    /**
     * Scheduled 5 s after the first large-file upload; it checks whether any status frame has come
     * in since then.
     */
    private final byte CHECKJSONSTATE = 11;

    private OnLogCallBackListener onLogCallBackListener;
    private OnFirmwareUploadListener mOnFirmwareUploadListener;

    private Context mContext;

    private GduCommunication mGduCommunication;


    /**
     * The handler field is created while this object is built, and Handler(Callback) binds to the
     * Looper of the current thread. Build this object on a thread that has a Looper, such as the
     * main thread, or construction fails.
     */
    public FlyVersionUpdateBiz(Context context, GduCommunication gduCommunication) {
        mContext = context;
        mGduCommunication = gduCommunication;
        gduRCManager = GduRCManager.getInstance(context);
    }

    /**
     * Holds only the most recent request, so it is the only one downLoadPause can cancel.
     */
    private DownloadRequest downloadRequest;

    /**
     * Created lazily on the first download and then reused for every later download.
     */
    private DownloadQueue downloadQueue;

    /**
     * The queue is made on the first call and reused. Each call replaces downloadRequest, so
     * downLoadPause cancels only the latest download.
     */
    public void downloadVersionFly(final String filePath, final String name, String url, DownloadListener downloadListener) {
        downloadRequest = NoHttp.createDownloadRequest(StringUtils.append2URl(url), filePath, name, true, true);
        if (downloadQueue == null) {
            downloadQueue = NoHttp.newDownloadQueue();
        }
        // The 0 is the what id that NoHttp passes back to the listener's callbacks, so every
        // download here reports the same id.
        downloadQueue.add(0, downloadRequest, downloadListener);
    }

    /**
     * 暂停下载
     */
    public void downLoadPause() {
        // Does nothing before the first download, and only cancels the latest request.
        if (downloadRequest != null)
            downloadRequest.cancel();
    }

    /**
     * 设置回调
     */
    public void setOnLogCallBack(OnLogCallBackListener onLogCallBack) {
        this.onLogCallBackListener = onLogCallBack;
    }

    /**
     * Log steps are dropped silently while no listener is set; the index lets the listener tell
     * the steps apart.
     */
    private void callbackLog(String Msg, int index) {
        if (onLogCallBackListener != null) {
            onLogCallBackListener.onCbMsg(Msg, index);
        }
    }

    /**
     * Blocks for tens of seconds through many sleeps, so it must not run on the UI thread;
     * uploadSaga wraps it in a worker thread. It ends in one of two ways: onCheckConnDrone(false)
     * when the link or pairing fails, or an UPLOADFILE message to the handler.
     */
    public void uploadSaga_Run(String uplaodUrl, String path, byte firmwareType) throws InterruptedException {

        this.path = path;
        this.firmwareType = firmwareType;
        isSmallFile = false;
        // A fresh random 7-byte pairing ID is published in GlobalVariable.matchID. It is sent to
        // the aircraft first, and later to the remote and to the FREQUENCYID2REMOTE handler case.
        byte[] id = new byte[7];
        Random random = new Random();
        random.nextBytes(id);
        GlobalVariable.matchID = id;
        // Stores the MD5 string, file path and type in shared preferences. The MD5 may be null
        // when no MD5 is known for the type.
        String md5 = getStringMD5(FirmwareType.get(firmwareType));
        SPUtils.put(mContext, "md5String", md5);
        SPUtils.put(mContext, "filePath", path);
        SPUtils.put(mContext, "firmwreType", (int) firmwareType);
        int k = 0;
        String RCaVersionKey = UpgradeUtils.getVersionKey("fly_type", GlobalVariable.planType.getKey(), FirmwareType.SAGA_RCA_FIRMWARE.getEnValue());
        String RCa_version = SPUtils.getString(mContext, RCaVersionKey);//获取遥控器版本

        // Five sends spaced 100 ms apart take about 0.5 s; the reverse loop below repeats the same
        // pattern.
        while (k < 5) {
            mGduCommunication.sendFrequencyID(id, null);
            k++;
            Thread.sleep(100);
        }
        callbackLog("发送对频ID 给飞机端 5次:" + id, 1);
        RonLog2File.getSingle().saveData("发送对频ID 给飞机端 5次");

        int m = 0;
        while (m < 5) {
            mGduCommunication.notifyPlaneReverse(null);   // 发送翻转指令给飞机端
            m++;
            Thread.sleep(100);
        }
        RonLog2File.getSingle().saveData("发送翻转指令 给飞机端 5次");

        callbackLog("发送翻转指令 给飞机端 5次", 2);
        // Waits 3 s after the aircraft reverse before the remote is told to reverse.
        Thread.sleep(3000);

        int i = 0;
        while (i < 3) {
            gduRCManager.notifyRemoteReverse(true);   // 发送翻转指令给遥控器
            i++;
            Thread.sleep(20);
        }

        callbackLog("发送翻转指令 遥控器 3次", 3);
        RonLog2File.getSingle().saveData("发送翻转指令 遥控器 3次");

        // An empty stored remote version makes the code request a USB disconnect; any stored value
        // skips the disconnect.
        if (TextUtils.isEmpty(RCa_version)) {
            gduRCManager.isChargeByUsb(false);//主动断开usb连接
            callbackLog("主动断开usb连接", 4);
        } else {
            callbackLog("GR111 遥控器无需主动断开usb连接", 4);
        }
        // Clearing the uploader makes the first UPLOADFILE message choose UsbUpdateFile_Saga and
        // schedule CHECKJSONSTATE.
        usbUpdateFile = null;

        // The 0x63 status callback is registered before the wait, so status frames that arrive
        // during reconnection are already handled.
        mGduCommunication.addCycleACKCB((byte) 0x63, sdroneFWUpdateCallback);   //大文件固件
        int count = 0;
        // Sleeps before each check, so even a link that is already up costs 2 s. With no link,
        // count reaches 20 after 20 checks, which is about 40 s before giving up.
        while (true) {
            Thread.sleep(2000);
            callbackLog("检查USB,是否重新连接上了，" + count + gduRCManager.isHadConnRC(), 5);
            RonLog2File.getSingle().saveData("检查USB,是否重新连接上了，" + count + gduRCManager.isHadConnRC());
            if (gduRCManager.isHadConnRC()) {
                break;
            }
            count++;
            if (count == 20) {
                break;
            }
        }

        callbackLog("检查USB,是否重新连接上了，" + gduRCManager.isHadConnRC(), 6);

        // When the link never came back, the upload is abandoned and only onCheckConnDrone(false)
        // is reported.
        if (!gduRCManager.isHadConnRC()) {
            if (onLogCallBackListener != null) {
                onLogCallBackListener.onCheckConnDrone(false);
            }
            return;
        }

        RonLog2File.getSingle().saveData("检查USB,是否重新连接上了，" + gduRCManager.isHadConnRC());

        // Up to five pairing attempts, each followed by a 5 s wait, which is at most about 25 s;
        // the loop stops early once the state is Conn_Sucess.
        if (gduRCManager != null && GlobalVariable.matchID != null) {
            i = 0;
            while (i < 5) {
                gduRCManager.sendfrequencyID2Remote(GlobalVariable.matchID);
                Thread.sleep(5000);
                callbackLog("发送对频指令，然后5s种后，查询连接状态" + (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess), 7);

                RonLog2File.getSingle().saveData("发送对频指令，然后5s种后，查询连接状态" + (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess));

                if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess)
                    break;
                i++;
            }
        }
        callbackLog("查询连接状态" + (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess), 7);

        RonLog2File.getSingle().saveData("查询连接状态:" + (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess));


        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            callbackLog("准备结束===", 8);
            // Counts this first JSON send as attempt 1. A status 1 frame then resends only while
            // the count is 4 or less.
            reTryJson++;
            Message message = new Message();
            message.what = UPLOADFILE;
            message.obj = true;
            handler.sendMessage(message);
        } else {
            if (onLogCallBackListener != null) {
                onLogCallBackListener.onCheckConnDrone(false);
            }
        }
    }

    /**
     * Copies the arguments into final locals for the anonymous thread. An interrupt is only
     * printed, so results reach the caller only through the listeners.
     */
    public void uploadSaga(String uplaodUrl, String path, byte firmwareType) {
        final String url = uplaodUrl;
        final String filePathf = path;
        final byte firmwareTypef = firmwareType;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    uploadSaga_Run(url, filePathf, firmwareTypef);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Looks up the global MD5 string for the type. A null or empty string, or a type outside the
     * switch, gives null. Otherwise it returns the first 16 bytes of the string's default-charset
     * encoding: for a 32-character hex string that is the character codes of its first 16
     * characters. The string needs at least 16 encoded bytes, or the copy loop throws.
     */
    private byte[] getMD5(FirmwareType firmwareType) {
        String md5 = null;
        switch (firmwareType) {
            case FLY_FIRMWARE:
                md5 = GlobalVariable.flyFirmwareMd5;
                break;
            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                md5 = GlobalVariable.gimbalFirmwareMd5;
                break;
            case BATTER_FIRMWARE:
                md5 = GlobalVariable.batterFirmwareMd5;
                break;
            case OTA_FIRMWARE:
                md5 = GlobalVariable.OTAFirmwareMd5;
                break;
            case AP12_FIRMWARE:
                md5 = GlobalVariable.AP12FirmwareMd5;
                break;
            case SAGA_RCA_FIRMWARE:
                md5 = GlobalVariable.RCaFirmwareMd5;
                break;
            case COMPUTE_STICK_FIRMWARE:
                md5 = GlobalVariable.ComputeStickFirmwareMd5;
                break;
        }
        if (TextUtils.isEmpty(md5)) {
            return null;
        }

        byte[] md5Bytes = md5.getBytes();
        byte[] bytes = new byte[16];

        for (int i = 0; i < 16; i++) {
            bytes[i] = md5Bytes[i];
        }
        return bytes;
    }

    /**
     * Uses the same lookup as getMD5 but returns the string whole; empty becomes null.
     */
    private String getStringMD5(FirmwareType firmwareType) {
        String md5 = null;
        switch (firmwareType) {
            case FLY_FIRMWARE:
                md5 = GlobalVariable.flyFirmwareMd5;
                break;
            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                md5 = GlobalVariable.gimbalFirmwareMd5;
                break;
            case BATTER_FIRMWARE:
                md5 = GlobalVariable.batterFirmwareMd5;
                break;
            case OTA_FIRMWARE:
                md5 = GlobalVariable.OTAFirmwareMd5;
                break;
            case AP12_FIRMWARE:
                md5 = GlobalVariable.AP12FirmwareMd5;
                break;
            case SAGA_RCA_FIRMWARE:
                md5 = GlobalVariable.RCaFirmwareMd5;
                break;
            case COMPUTE_STICK_FIRMWARE:
                md5 = GlobalVariable.ComputeStickFirmwareMd5;
                break;
        }
        if (TextUtils.isEmpty(md5)) {
            return null;
        }

        return md5;
    }

    /**
     * Remembered so that RETRYSENDCMD2DRONE can resend the same command and sholdFWUpdateCallback
     * can tell which part replied.
     */
    private byte lastUpdateFWType;

    /**
     * 单独升级某个固件：飞行器 云台 电池 OTA 等
     */
    public void startUpdateVersion(byte firmwareTypef) {
        this.lastUpdateFWType = firmwareTypef;
        switch (FirmwareType.get(firmwareTypef)) {

            case BATTER_FIRMWARE:
                byte[] batteryMD5Bytes = getMD5(FirmwareType.BATTER_FIRMWARE);
                if (batteryMD5Bytes == null) {
                    mGduCommunication.updateBattery(batteryCallback);
                } else {
                    mGduCommunication.updateBattery(batteryCallback, batteryMD5Bytes);
                }
                break;

            case AP12_FIRMWARE:
            // AP12 shares this branch, so it is sent with the flight-controller MD5 and the global
            // big and small versions; md5Bytes may be null here.
            case FLY_FIRMWARE:
                byte[] md5Bytes = getMD5(FirmwareType.FLY_FIRMWARE);
                mGduCommunication.sendUpdateFM(GlobalVariable.bigVersion, GlobalVariable.smallVersion, md5Bytes, sholdFWUpdateCallback);
                break;

            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
                // All gimbal types resolve to the same gimbal MD5 in getMD5.
                byte[] cloudMD5Bytes = getMD5(FirmwareType.get(firmwareTypef));
                if (cloudMD5Bytes == null) {
                    mGduCommunication.updateHolder(cloundCallback);
                } else {
                    mGduCommunication.updateHolder(cloundCallback, cloudMD5Bytes);
                }
                break;

            case OTA_FIRMWARE:
                byte[] OTAMd5Bytes = getMD5(FirmwareType.OTA_FIRMWARE);
                if (OTAMd5Bytes == null) {
                    mGduCommunication.sendUpdateOTA(GlobalVariable.OTAVersion, sholdFWUpdateCallback);
                } else {
                    mGduCommunication.sendUpdateOTA(GlobalVariable.OTAVersion, OTAMd5Bytes, sholdFWUpdateCallback);
                }
                break;

            case SAGA_RCA_FIRMWARE:
                // For this type the MD5 is only looked up, and no command is sent here.
                getMD5(FirmwareType.SAGA_RCA_FIRMWARE);
                break;

            //计算加速棒固件
            case COMPUTE_STICK_FIRMWARE:
                byte[] cMd5Bytes = getMD5(FirmwareType.COMPUTE_STICK_FIRMWARE);
                if (cMd5Bytes != null) {
                    mGduCommunication.startComputeStickUpgrade(GlobalVariable.ComputeStickVersion, cMd5Bytes, sholdFWUpdateCallback);
                } else {
                    mGduCommunication.startComputeStickUpgrade(GlobalVariable.ComputeStickVersion, sholdFWUpdateCallback);
                }
                break;
        }
    }


    /**
     * Turns a reply into OK only when the last command was for the compute stick; replies for
     * other parts are ignored.
     */
    private SocketCallBack sholdFWUpdateCallback = new SocketCallBack() {
        @Override
        public void callBack(final byte code, final GduFrame bean) {

            if (lastUpdateFWType == FirmwareType.COMPUTE_STICK_FIRMWARE.getKey()) {
                handler.sendEmptyMessage(OK);
            }
        }
    };

    /**
     * -1 means no status frame has arrived since the last reset, and CHECKJSONSTATE depends on
     * that.
     */
    private byte upgradeState = -1;
    /**
     * Reacts to the large-file status byte in frame_content[0]. Status 1 resends the JSON, and 2,
     * 3 or 4 resend the file; each gives up with FAILE once its counter is past 4. Status 5 only
     * counts up to FAILE. Status 6 starts the file upload, but only when the status before it was
     * not 6. Status 7 installs and reports OK, and 0 reports OK; both reset all counters.
     */
    private SocketCallBack sdroneFWUpdateCallback = new SocketCallBack() {
        @Override
        public void callBack(final byte code, final GduFrame bean) {
            RonLog2File.getSingle().saveData("升级的结果反馈=" + bean.frame_content[0]);
            // Posted as message 0x63 (99), which no handler case matches, so it is only logged
            // there.
            handler.obtainMessage(0x63, bean.frame_content[0]).sendToTarget();

            if (reTryJson <= 4 && bean.frame_content[0] == 1) {
                reTryJson++;
                Message message = new Message();
                message.what = UPLOADFILE;
                message.obj = true;
                handler.sendMessage(message);
            } else if (reTryJson > 4 && bean.frame_content[0] == 1) {
                handler.sendEmptyMessage(FAILE);
            }

            if (reTryMd5 <= 4 && bean.frame_content[0] == 5) {
                reTryMd5++;
            } else if (reTryMd5 > 4 && bean.frame_content[0] == 5) {
                handler.sendEmptyMessage(FAILE);
            }

            if (reTeyFile <= 4 && (bean.frame_content[0] == 2
                    || bean.frame_content[0] == 3 || bean.frame_content[0] == 4)) {
                RonLog2File.getSingle().saveData("上传文件重试");
                reTeyFile++;
                Message message = new Message();
                message.what = UPLOADFILE;
                message.obj = false;
                handler.sendMessage(message);
            } else if (reTeyFile > 4 && (bean.frame_content[0] == 2
                    || bean.frame_content[0] == 3 || bean.frame_content[0] == 4)) {
                handler.sendEmptyMessage(FAILE);
            }
            if (upgradeState != 6 && bean.frame_content[0] == 6) {
                RonLog2File.getSingle().saveData("开始上传文件");
                Message message = new Message();
                message.what = UPLOADFILE;
                message.obj = false;
                handler.sendMessage(message);
            }
            if (bean.frame_content[0] == 7) {
                startUpdateVersion(firmwareType);
                handler.sendEmptyMessage(OK);
                usbUpdateFile = null;
                reTryJson = 0;
                reTryMd5 = 0;
                reTeyFile = 0;
                upgradeState = -1;
            }
            if (bean.frame_content[0] == 0) {
                handler.sendEmptyMessage(OK);
                usbUpdateFile = null;
                reTryJson = 0;
                reTryMd5 = 0;
                reTeyFile = 0;
                upgradeState = -1;
            }
            // Runs after the resets, so after a 0 or 7 frame upgradeState holds that status rather
            // than -1.
            upgradeState = bean.frame_content[0];
        }
    };

    private SocketCallBack batteryCallback = new SocketCallBack() {

        @Override
        public void callBack(byte cmdId, GduFrame bean) {
        }
    };
    private SocketCallBack cloundCallback = new SocketCallBack() {

        @Override
        public void callBack(byte cmdId, GduFrame bean) {
        }
    };


    /**
     * All results and retries pass through this handler on its Looper thread. FAILE, OK, UPFAILE
     * and UPSUCCESS call the listener without a null check, so setOnFirmwareUploadListener must be
     * called first.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            RonLog2File.getSingle().saveData("firmware upgrade " + msg.what);
            switch (msg.what) {
                // msg.obj is the isJson flag. Only the first upload of a session, when
                // usbUpdateFile is still null, schedules CHECKJSONSTATE, so that check runs once
                // per session.
                case UPLOADFILE:
                    // 上传文件，大文件首次上传时使用 UsbUpdateFile_Saga
                    if (usbUpdateFile == null) {
                        YhLog.LogE("接受反馈");
                        usbUpdateFile = UsbUpdateFile_Saga.getSingle();
                        handler.sendEmptyMessageDelayed(CHECKJSONSTATE, 5000);
                    }
                    UploadFileToPlane((boolean) msg.obj);
                    break;

                case FAILE:
                    mOnFirmwareUploadListener.sendCommondFaile();

                    break;
                case OK:
                    mOnFirmwareUploadListener.sendCommonfSuccess();
                    break;

                case UPFAILE:
                    mOnFirmwareUploadListener.uploadFaile();
                    break;
                case UPSUCCESS:
                    mOnFirmwareUploadListener.uploadSuccess();
                    break;

                case RETRYSENDCMD2DRONE:
                    startUpdateVersion(lastUpdateFWType);
                    break;

                // A timed chain: REMOTE_REVERSE waits 8 s, then FREQUENCYID2REMOTE, then
                // CHACKSTATE 8 s later.
                case REMOTE_REVERSE:
                    // 发送翻转指令给遥控器
                    gduRCManager.notifyRemoteReverse(true);
                    handler.sendEmptyMessageDelayed(FREQUENCYID2REMOTE, 8000);
                    break;

                case FREQUENCYID2REMOTE:
                    // Without a pairing ID the chain stops here and no further message is
                    // scheduled.
                    if (gduRCManager != null && GlobalVariable.matchID != null) {
                        gduRCManager.sendfrequencyID2Remote(GlobalVariable.matchID);
                        handler.sendEmptyMessageDelayed(CHACKSTATE, 8000);
                    }
                    break;

                case PROGRESS:
                    if (mOnFirmwareUploadListener != null) {
                        mOnFirmwareUploadListener.progress((float) msg.obj);
                    }
                    break;

                // When the link is not up, the chain loops back to FREQUENCYID2REMOTE every 8 s
                // with no limit. When it is up, the JSON upload starts.
                case CHACKSTATE:

                    if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
                        reTryJson++;
                        msg = new Message();
                        msg.what = UPLOADFILE;
                        msg.obj = true;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(FREQUENCYID2REMOTE);
                    }
                    break;
                // Acts only when no status frame arrived in the 5 s: it resends the JSON up to
                // attempt 5, and reports FAILE after that.
                case CHECKJSONSTATE:
                    if (upgradeState == -1 && reTryJson <= 4) {
                        reTryJson++;
                        msg = new Message();
                        msg.what = UPLOADFILE;
                        msg.obj = true;
                        handler.sendMessage(msg);
                    } else if (upgradeState == -1 && reTryJson > 4) {
                        YhLog.LogE("upgrade 更新失败");
                        RonLog2File.getSingle().saveData("upgrade 更新失败");
                        handler.sendEmptyMessage(FAILE);
                    }
                    break;

            }
            // Returning false passes the message on to Handler.handleMessage as well.
            return false;
        }
    });

    private UsbUpdateFile usbUpdateFile;
    private String filePath;
    private FileInputStream fis;

    /**
     * Needs usbUpdateFile to be set already, either by the UPLOADFILE case or by uploadSaga_Cmd.
     * Each call installs a new callback on the uploader, replacing the previous one.
     */
    private void UploadFileToPlane(boolean isJson) {

        String md5 = getStringMD5(FirmwareType.get(firmwareType));

        // The compute stick uses the four-argument overload with an extra true flag.
        if (firmwareType == FirmwareType.COMPUTE_STICK_FIRMWARE.getKey()) {
            usbUpdateFile.startUpdate(path, md5, isJson, true);
        } else {
            usbUpdateFile.startUpdate(path, md5, isJson);
        }

        RonLog2File.getSingle().saveData("md5=" + md5);
        usbUpdateFile.setUsbUpdateFileCb(new UsbUpdateFile_CB() {

            @Override
            public void update_startRc(Update_Status recode) {
            }

            @Override
            public void update_start() {

            }

            @Override
            public void update_progress(float progress) {
                // Progress is posted as a boxed Float, so the listener receives it on the
                // handler's thread.
                handler.obtainMessage(PROGRESS, progress).sendToTarget();
                YhLog.LogE("test progress=" + progress);

            }

            @Override
            public void update_end(Update_Status recode) {
                // Only UploadOver is acted on; other end statuses are ignored here.
                if (recode == Update_Status.UploadOver) {

                    handler.sendEmptyMessage(UPSUCCESS);
                    YhLog.LogE("上传完成");
                    //小文件需要执行后续操作
                    if (isSmallFile) {
                        startUpdateVersion(firmwareType);
                        handler.sendEmptyMessageDelayed(OK, 100);
                    }
                }
            }

            @Override
            public void update_err(Update_Status recode) {
                // Any upload error is reported once as UPFAILE; this callback does not retry.
                handler.sendEmptyMessage(UPFAILE);
                Log.e("upgradeTag", "update------------>" + recode.name());
                RonLog2File.getSingle().saveData("上传失败");
            }

            @Override
            public void sendData2Usb(byte[] data, int length) {
                // Only the small-file path sends the bytes to USB from here.
                if (isSmallFile) {
                    gduRCManager.sendData2Usb2(data, length);  // 小文件的一次性发送
                }
            }
        });
    }

    /**
     * Small-file status handler: frames shorter than 3 bytes are dropped. It stores the status and
     * passes it, together with the int read at offset 3, to the uploader through setSomeStatus.
     */
    private SocketCallBack sdroneFWUpdateCallback_cmd = new SocketCallBack() {
        @Override
        public void callBack(final byte code, final GduFrame bean) {
            Log.e("upgradeTag", "上传文件:" + bean.frame_content.length);
            if (bean == null || bean.frame_content == null || bean.frame_content.length < 3) {
                return;
            }
            upgradeState = bean.frame_content[0];
            Log.e("upgradeTag", "上传文件的反馈结果:" + bean.frame_content[0] + "," + ByteUtilsLowBefore.byte2Int(bean.frame_content, 3));
            if (usbUpdateFile != null) {
                usbUpdateFile.setSomeStatus(upgradeState, ByteUtilsLowBefore.byte2Int(bean.frame_content, 3));
            }
        }
    };

    /**
     * Skips pairing, reverse and the connection wait, and picks a UsbUpdateFile_Saga2 variant by
     * type: the remote type, the compute stick, or any other. It registers the 0x63 callback and
     * then starts the JSON upload at once on the calling thread.
     */
    public void uploadSaga_Cmd(String uplaodUrl, String path, byte firmwareType) {
        this.path = path;
        this.firmwareType = firmwareType;
        isSmallFile = true;
        upgradeState = -1;

        if (FirmwareType.get(firmwareType) == FirmwareType.SAGA_RCA_FIRMWARE) {
            usbUpdateFile = UsbUpdateFile_Saga2.getSingle(true, true);
        } else if (FirmwareType.get(firmwareType) == FirmwareType.COMPUTE_STICK_FIRMWARE) {
            usbUpdateFile = UsbUpdateFile_Saga2.getSingle(true, false, true);
        } else {
            usbUpdateFile = UsbUpdateFile_Saga2.getSingle(true, false);
        }

        mGduCommunication.addCycleACKCB((byte) 0x63, sdroneFWUpdateCallback_cmd); // 注册上传文件反馈的回调
        UploadFileToPlane(true);
    }

    /**
     * Hands the upgrade straight to GduRCManager, so neither this class's handler nor its listener
     * is involved.
     */
    public void startFwUpgrade(String filePath, FwUpgradeProgressListener fwUpgradeProgressListener) {
        gduRCManager.startFwUpgrade(filePath, fwUpgradeProgressListener);
    }

    /**
     * Must be set before any result message reaches the handler, because only PROGRESS checks for
     * null.
     */
    public void setOnFirmwareUploadListener(OnFirmwareUploadListener onFirmwareUploadListener) {
        this.mOnFirmwareUploadListener = onFirmwareUploadListener;
    }

}
