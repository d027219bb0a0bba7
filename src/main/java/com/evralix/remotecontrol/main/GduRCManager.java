/*
 * Creates one accessory object for the remote controller that is plugged in and forwards every
 * call to it. The constructor reads the model of the first USB accessory, builds a Saga or Z4B
 * accessory, attaches the listener and starts connecting. If no accessory exists, every method
 * does nothing or returns false. The listener keeps GlobalVariable.connType in step with the USB
 * link. isChargeByUsb(false) sets the reconnect flag and then tears the link down. The resulting
 * closeUsbModel call starts a thread that waits for the write thread to end, then registers and
 * connects again.
 */
package com.evralix.remotecontrol.main;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.usb.BaseAccessory;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.remotecontrol.usb.saga._SagaAccessory;
import com.evralix.remotecontrol.usb.z4b.Z4bAccessory;

/**
 * 遥控器（USB附件）的入口：按接入的遥控器型号创建对应的附件并连接；连接后与无人机的链路走USB。
 * 没有接入遥控器（或型号不对）时，各方法什么都不做，isHadConnRC() 为false。
 */
public class GduRCManager {

    /**
     * The accessory is assigned only in the constructor, so the model found on the first
     * getInstance call is kept for as long as this singleton lives.
     */
    private static GduRCManager gduRCManager;

    private BaseAccessory accessory;

    /** isChargeByUsb(false) 断开后重新连接 */
    private volatile boolean reconnect;

    /**
     * The context is used only on the first call, and later calls ignore it. getInstance(null)
     * therefore works only after an earlier call with a real context; on a first call it throws a
     * NullPointerException.
     */
    public static synchronized GduRCManager getInstance(Context context) {
        if (gduRCManager == null) {
            gduRCManager = new GduRCManager(context.getApplicationContext());
        }
        return gduRCManager;
    }

    private GduRCManager(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        // Only the first accessory is checked. A null or empty list gives null, and equals(null)
        // is false for both models, so accessory stays null.
        String model = accessories != null && accessories.length > 0 ? accessories[0].getModel() : null;
        if (RCUSBType.RC_SAGA.getModelStr().equals(model)) {
            accessory = new _SagaAccessory(context);
        } else if (RCUSBType.RC_Z4B.getModelStr().equals(model)) {
            accessory = new Z4bAccessory(context, (short) 7078, (short) 7088);
        }
        if (accessory != null) {
            // Field initializers run before the constructor body, so gduUsbListener is already
            // non-null here. It must be attached before connecting starts, because its callbacks
            // are what update connType.
            accessory.setOnGDUUsbListener(gduUsbListener);
            accessory.beginConnectDevice();
        }
    }

    private OnGDUUsbListener gduUsbListener = new OnGDUUsbListener() {
        @Override
        public void openUsbModel() {
            GlobalVariable.connType = ConnType.MGP03_RC_USB;
        }

        @Override
        public void closeUsbModel() {
            GlobalVariable.connType = ConnType.MGP03_NONE;
            // Clearing the flag first means one isChargeByUsb(false) causes at most one reconnect.
            // A close that was not requested only records MGP03_NONE.
            if (reconnect) {
                reconnect = false;
                // 这里是被打断的写线程在释放资源：等它结束后再重新注册并连接
                final Thread writeThread = Thread.currentThread();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            writeThread.join();
                        } catch (InterruptedException e) {
                            // If the waiting thread is interrupted, the reconnect is dropped and
                            // the controller stays disconnected until the next request.
                            return;
                        }
                        // The receiver is registered again before connecting, because the teardown
                        // done by onDesotry comes before this.
                        accessory.registerReceiver();
                        accessory.beginConnectDevice();
                    }
                }).start();
            }
        }
    };

    /** 通知遥控器翻转 */
    public void notifyRemoteReverse(boolean isReverse) {
        if (accessory != null) {
            accessory.notifyRemoteReverse(isReverse);
        }
    }

    /** 遥控器已连接并有数据 */
    public boolean isHadConnRC() {
        return accessory != null && accessory.isHadConnRC();
    }

    /** 发送对频ID给遥控器 */
    public void sendfrequencyID2Remote(byte[] matchId) {
        if (accessory != null) {
            accessory.sendfrequencyID2Remote(matchId);
        }
    }

    /** 经遥控器发给无人机的文件数据（大文件）；没有连着遥控器时为false */
    public boolean sendData2Usb(byte[] data, int length) {
        // Returns false when no accessory exists; otherwise it returns whatever sendFileDataByUsb
        // reports.
        return accessory != null && accessory.sendFileDataByUsb(data, length);
    }

    /** 经遥控器发给无人机的文件数据 */
    public void sendData2Usb2(byte[] data, int length) {
        if (accessory != null) {
            accessory.sendFileDataByUsb2(data, length);
        }
    }

    /** 遥控器固件升级；要在有Looper的线程上调用 */
    public void startFwUpgrade(String filePath, FwUpgradeProgressListener fwUpgradeProgressListener) {
        if (accessory != null) {
            accessory.startFwUpgrade(filePath, fwUpgradeProgressListener);
        }
    }

    /**
     * @param isCharge false：断开USB连接，然后重新连接遥控器；重新连上后 isHadConnRC() 再为true
     */
    public void isChargeByUsb(boolean isCharge) {
        // This does something only for false while the controller is connected; true does nothing.
        // reconnect is set before onDesotry so that closeUsbModel, running on another thread, sees
        // it through the volatile write.
        if (accessory != null && !isCharge && accessory.isHadConnRC()) {
            reconnect = true;
            // 写线程被打断后释放资源并回调closeUsbModel
            accessory.onDesotry();
        }
    }
}
