/*
 * Maintains a USB accessory link to a remote controller and moves bytes both ways over it.
 * beginConnectDevice or a permission broadcast leads to connAccessory, which checks the model and
 * permission and then starts the write thread. The write thread opens the accessory, probes it,
 * sets connAble, starts the read thread and then drains sendQueue into the output stream. Data
 * from LocalProxyServer is converted by sendDataDispose and queued, and each read is handed to the
 * subclass's parseUsbData. Subclasses must assign sendDataDispose and receiverDataDispose before a
 * link opens, because the proxy callback and readRun dereference them. destorySomeThing closes the
 * streams under the synObj_in and synObj_out locks, clears the link state and notifies the
 * listener.
 */
package com.evralix.remotecontrol.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.remotecontrol.usb.saga.LocalProxyServer;
import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;
import com.evralix.remotecontrol.usb.saga.OnGetSkyModelStatus;
import com.evralix.remotecontrol.usb.saga.SagaAccessoryReceiver;
import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.RonLog2File;
import com.evralix.util.logs.RonLog2FileApi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the protocol: how to parse incoming bytes, what to send once the link opens,
 * and the device commands declared abstract below.
 */
public abstract class BaseAccessory {

    /**
     * 007 上下文
     */
    private Context context;
    /**
     * 008 Saga USB 管理类
     */
    private UsbManager mUsbManager;

    /**
     * 011 Usb Acc设备
     */
    private UsbAccessory usbAccessory;

    /**
     * 012 文件描述对象
     */
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * 013 输出流
     */
    private FileOutputStream mFileOutputStream;
    /**
     * 014 输入流
     */
    private FileInputStream mFileInputStream;

    /**
     * 015 输入对象锁
     */
    private Byte synObj_in = (byte) 1;
    /**
     * 016 输出对象锁
     */
    private Byte synObj_out = (byte) 2;

    /**
     * 021 源数据队列
     */
    protected LinkedBlockingQueue<byte[]> sendQueue;
    /**
     * 022 接收数据临时变量空间
     */
    private byte[] readCacheBuffer;
    /**
     * 023 Data上传线程
     */
    private Thread readThread;

    /***
     * 024 连接状态
     */
    protected boolean connAble;
    /**
     * 025 写线程
     */
    private Thread writeThread;

    /**
     * 026 发送数据处理
     */
    protected BaseUsbSendDataDispose sendDataDispose;


    /**
     * 028 接收广播
     */
    private SagaAccessoryReceiver sagaAccessoryReceiver;

    /**
     * 029 USB通知打开过
     */
    private boolean requestPerssionImg;

    /**
     * 030 本地代理服务器
     */
    protected LocalProxyServer localProxyServer;

    /**
     * 031 监听器
     */
    private OnGDUUsbListener gduUsbListener;

    /**
     * 040 只有连接上cc才能真正进行处理
     */
    private boolean hadConnRC;

    /**
     * This class never assigns it; readRun connects it to the proxy's command listener each time a
     * read thread starts.
     */
    protected BaseUsbReceiverDataDispose receiverDataDispose;

    /**
     * 033 是何种设备
     */
    protected RCUSBType rcusbType;


    /**
     * Returns whatever a subclass has stored; this class never sets rcusbType.
     */
    public RCUSBType getRcusbType() {
        return rcusbType;
    }

    /**
     * The receiver is registered and the proxy started here, so a single instance listens for
     * permission results from construction until onDesotry or unregister.
     */
    public BaseAccessory(Context context) {
        this.context = context;
        this.hadConnRC = false;
        this.sagaAccessoryReceiver = new SagaAccessoryReceiver();
        this.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // With a capacity of 128, offer in sendData2Usb returns false and drops the packet once
        // 128 packets are waiting.
        this.sendQueue = new LinkedBlockingQueue<>(128);
        // One read fills at most these 8192 bytes, and the same array is reused for every read.
        this.readCacheBuffer = new byte[8192];
        this.localProxyServer = new LocalProxyServer();
        this.registerReceiver();
    }

    /**
     * May be left null; both openUsbModel and closeUsbModel are called only after a null check.
     */
    public void setOnGDUUsbListener(OnGDUUsbListener gduUsbListener) {
        this.gduUsbListener = gduUsbListener;
    }


    /**
     * Does nothing while a link is up or while a permission request is pending. Only the first
     * listed accessory is tried, and connAccessory then filters it by model.
     */
    public void beginConnectDevice() {
        RonLog2FileApi.getSingle().saveData("开始连接设备 连接状态 " + connAble + " 是否正在申请权限中 " + requestPerssionImg);
        RonLog.LogD("开始连接设备 连接状态 " + connAble + " 是否正在申请权限中 " + requestPerssionImg);
        if (!connAble && !requestPerssionImg) {
            UsbAccessory[] devices = mUsbManager.getAccessoryList();
            if (devices != null && devices.length > 0) {
                connAccessory(devices[0]);
            }
        }
    }

    /**
     * The action string matches the PendingIntent built in connAccessory, so the user's permission
     * answer arrives at onReceiverListener.
     */
    public void registerReceiver() {
        sagaAccessoryReceiver.setOnReceiverListener(this.onReceiverListener);

        IntentFilter iFilter = new IntentFilter("com.android.gdu.saga.USB_PERMISSION");
        context.registerReceiver(sagaAccessoryReceiver, iFilter);

        localProxyServer.beginWork();
        localProxyServer.setOnGetNeed2UsbDataListener(onGetNeed2UsbDataListener);
    }


    /**
     * 整个代码之作用 把需要处理的CCCP数据拿过来
     */
    private LocalProxyServer.OnGetNeed2UsbDataListener onGetNeed2UsbDataListener = new LocalProxyServer.OnGetNeed2UsbDataListener() {
        @Override
        public void onGetNeed2UsbData(byte[] data, int length) {
            // sendDataDispose is expected to be set by the subclass; the converted bytes go
            // through the same queue as every other outgoing packet.
            byte[] usbData = sendDataDispose.gduData2ImgData(data, length);
            sendData2Usb(usbData);
        }
    };

    /**
     * Data is dropped silently while connAble is false, for example before the write thread
     * finishes opening the link or after teardown. It is also dropped when the queue is full,
     * because offer does not block.
     */
    protected void sendData2Usb(byte[] usbData) {
        if (connAble) {
            sendQueue.offer(usbData);
        }
    }


    /**
     * 接收USB的结果
     */
    private SagaAccessoryReceiver.OnReceiverListener onReceiverListener = new SagaAccessoryReceiver.OnReceiverListener() {
        @Override
        public void onConnDevice() {
            UsbAccessory[] devicesList = mUsbManager.getAccessoryList();
            RonLog2FileApi.getSingle().saveData("获取到权限的反馈，开始连接: " + "设备列表是否为空 " + (devicesList == null));
            RonLog.LogD("获取到权限的反馈，开始连接:" + "设备列表是否为空 " + (devicesList == null));
            // The flag is cleared first; otherwise connAccessory would stop at its
            // !requestPerssionImg guard and never open the device.
            requestPerssionImg = false;
            if (devicesList != null && devicesList.length > 0) {
                connAccessory(devicesList[0]);
            }
        }

        @Override
        public void onDisConn() {
            // onDesotry only interrupts the write thread; the streams are closed when that thread
            // reaches destorySomeThing.
            BaseAccessory.this.onDesotry();
        }

    };

    public void unregister() {
        context.unregisterReceiver(this.sagaAccessoryReceiver);
        localProxyServer.stopWork();
    }

    /**
     * 连接SAGA
     *
     * @param devices
     */
    private synchronized void connAccessory(final UsbAccessory devices) {
        // A non-null mFileDescriptor means a link is already open, and a pending permission
        // request blocks re-entry. The method synchronizes on the same monitor as
        // destorySomeThing.
        if (devices != null && mFileDescriptor == null && !requestPerssionImg) {
            // Only the RC_SAGA and RC_Z4B model strings are accepted; any other accessory is
            // logged and ignored.
            if (devices.getModel().equals(RCUSBType.RC_SAGA.getModelStr()) || devices.getModel().equals(RCUSBType.RC_Z4B.getModelStr())) {

                RonLog2FileApi.getSingle().saveData("连接设备 " + RCUSBType.RC_SAGA.getModelStr());
                RonLog.LogD("连接设备 " + RCUSBType.RC_SAGA.getModelStr());
                this.usbAccessory = devices;

                boolean hadGetPermissin = mUsbManager.hasPermission(usbAccessory);
                if (!hadGetPermissin) {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.gdu.saga.USB_PERMISSION"), 0);
                    mUsbManager.requestPermission(usbAccessory, mPermissionIntent);
                    // Returns without opening the device; once permission is granted, the
                    // broadcast leads back here through onConnDevice.
                    requestPerssionImg = true;//标记为已经申请了权限
                    return;
                }

                RonLog2FileApi.getSingle().saveData("开始工作========连接状态：" + connAble);
                RonLog.LogD("开始工作========连接状态：" + connAble);

                //开始工作
                if (writeThread == null || !writeThread.isAlive()) {
                    // The accessory is opened inside the new thread rather than here, and a thread
                    // that is still alive is not duplicated.
                    writeThread = new Thread(writeRun);
                    writeThread.start();
                }


            } else {
                RonLog2FileApi.getSingle().saveData("连接的设备不对:" + devices.getModel());
                RonLog.LogD("连接的设备不对:" + devices.getModel());
            }

        }
    }

    /**
     * 写线程
     */
    private Runnable writeRun = new Runnable() {
        @Override
        public void run() {
            if (usbAccessory == null) {
                RonLog2FileApi.getSingle().saveData("usbAccessory is null");
                return;
            }

            // On a null result the thread ends with connAble still false and mFileDescriptor still
            // null, so a later beginConnectDevice can retry.
            mFileDescriptor = mUsbManager.openAccessory(usbAccessory);
            if (mFileDescriptor == null) {
                RonLog2FileApi.getSingle().saveData("打开openAccessory usbAccessory 失败" + connAble);
                RonLog.LogD("打开openAccessory usbAccessory 失败" + connAble);
                return;
            }

            mFileInputStream = new FileInputStream(mFileDescriptor.getFileDescriptor());
            mFileOutputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());

            RonLog2FileApi.getSingle().saveData("打开FileDescriptor");
            RonLog.LogD("打开FileDescriptor");

            if (mFileOutputStream == null || mFileInputStream == null) {
                //这里就是连接失败
                RonLog2FileApi.getSingle().saveData("mFileOutputStream mFileInputStream 失败");
                RonLog.LogD("mFileOutputStream mFileInputStream 失败");
                try {
                    mFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mFileDescriptor = null;
                return;
            }

            byte[] dataTest = new byte[3];
            try {
                // Writes one byte from a fresh array as a probe. If the endpoint rejects it, the
                // link is torn down before connAble is ever set, so openUsbModel is never called.
                mFileOutputStream.write(dataTest, 0, 1);
            } catch (Exception e) {
                destorySomeThing();
                RonLog2FileApi.getSingle().saveData("遇到假的设备=====");
                RonLog.LogD("遇到假的设备=====");
                return;
            }


            // Discards packets left over from an earlier session so the new link starts with an
            // empty queue.
            sendQueue.clear();

            // Must be set before the read thread starts, because readRun loops only while connAble
            // is true and would otherwise exit at once.
            connAble = true;
            RonLog2FileApi.getSingle().saveData("开始工作==002 连接状态：" + connAble + "," + this.hashCode());
            RonLog.LogD("开始工作==002：" + connAble + "," + this.hashCode());

            if (readThread != null && readThread.isAlive()) {
                readThread.interrupt();
                readThread = null;
            }

            if (readThread == null || !readThread.isAlive()) {
                readThread = new Thread(readRun);
                readThread.start();
            }

            // Runs after connAble is true and the reader is running, so writes the subclass makes
            // through sendData2Usb are queued instead of dropped.
            methodOnSendData2USB();


            if (gduUsbListener != null) {
                //通知已经打开USB
                gduUsbListener.openUsbModel();
            }

            byte[] data = null;
            while (connAble) {
                try {
                    // The 2000 ms timeout makes the loop recheck connAble at least every two
                    // seconds, which is how a read failure that clears the flag reaches this
                    // thread.
                    data = sendQueue.poll(2000, TimeUnit.MILLISECONDS);


                    if (data == null) continue;

                    // Holding synObj_out during a write makes destorySomeThing wait before it
                    // closes or nulls the stream.
                    synchronized (synObj_out) {


                        if (mFileOutputStream != null && mFileOutputStream.getFD().valid()) {
                            mFileOutputStream.write(data);
                            mFileOutputStream.flush();


                        } else {
                            RonLog2FileApi.getSingle().saveData("mFileOutputStream is Err");
                            RonLog.LogD("mFileOutputStream is Err");
                            // A packet taken from the queue in this branch is not written and is
                            // lost; the thread only pauses for 100 ms.
                            Thread.sleep(100);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    RonLog2FileApi.getSingle().saveData("write thread 被打断");
                    RonLog.LogD("write thread 被打断");

                    // An interrupt from onDesotry or a write IOException both leave the loop, and
                    // both paths end at the single teardown call below.
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    RonLog2FileApi.getSingle().saveData("write thread 写数据出现异常:" + this.hashCode() + "," + e.toString());
                    RonLog.LogD("write thread 写数据出现异常:" + this.hashCode() + "," + e.toString());
                    break;
                }
            }

            destorySomeThing();
        }
    };


    /**
     * Becomes true after the first completed read and is reset by destorySomeThing.
     */
    public boolean isHadConnRC() {
        return this.hadConnRC;
    }

    /**
     * 告诉子类，可以往USB写数据了
     */
    protected abstract void methodOnSendData2USB();

    /**
     * Unregisters first, so no further permission broadcasts reach this instance. Interrupting the
     * write thread breaks its poll, and that thread then runs destorySomeThing.
     */
    public void onDesotry() {
        RonLog2File.getSingle().saveData("主动调用onDesotry====");
        this.unregister();
        if (writeThread != null && writeThread.isAlive()) {
            writeThread.interrupt();
            writeThread = null;
        }
    }


    /**
     * Clears connAble first so both thread loops stop at their next check. It then closes input,
     * output and descriptor in that order, each under its own guard. The null checks make repeated
     * calls harmless, but closeUsbModel fires on every call, including after a failed probe.
     */
    public synchronized void destorySomeThing() {
        this.connAble = false;

        if (readThread != null && readThread.isAlive()) {
            readThread.interrupt();
            readThread = null;
        }

        // readRun only copies the stream reference under synObj_in and reads outside the lock, so
        // this block does not wait on a read that is blocked.
        synchronized (this.synObj_in) {
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            mFileInputStream = null;
            RonLog2File.getSingle().saveData("资源被回收:========mFileInputStream;" + connAble);
        }


        //输出流
        synchronized (this.synObj_out) {
            if (mFileOutputStream != null) {

                try {
                    synchronized (mFileOutputStream) {
                        mFileOutputStream.notify();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                mFileOutputStream = null;
                RonLog2File.getSingle().saveData("资源被回收:========mFileOutputStream;" + connAble);
            }
        }

        //文件描述对象
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
                RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;" + e.toString());
            }

            mFileDescriptor = null;

            RonLog2File.getSingle().saveData("资源被回收:========mFileDescriptor;" + connAble);
        }
        // Cleared so the next link must go through connAccessory again, and a stray writeRun would
        // return at its null check.
        usbAccessory = null;


        if (gduUsbListener != null) {
            //通知已经关闭USB
            gduUsbListener.closeUsbModel();
        }

        this.hadConnRC = false;

    }


    /**
     * 具体去解析数据是啥
     *
     * @param readCacheBuffer
     * @param readLength
     */
    protected abstract void parseUsbData(byte[] readCacheBuffer, int readLength);

    /**
     * 获取Saga版本
     *
     * @param onGetCOMII_VersionListener
     */
    public abstract void getCOMII_Version(OnGetCOMII_VersionListener onGetCOMII_VersionListener);


    /**
     * 发送频段号到遥控器
     *
     * @param matchId
     */
    public abstract void sendfrequencyID2Remote(byte[] matchId);


    public abstract void querySkyModelCurrentStatus(OnGetSkyModelStatus onGetSkyModelStatus);


    public abstract void notifyRemoteReverse(boolean isReverse);

    public abstract boolean sendFileDataByUsb(byte[] fileData, int num);

    public abstract boolean sendFileDataByUsb2(byte[] fileData, int num);

    /**
     * 读线程
     */
    private Runnable readRun = new Runnable() {
        @Override
        public void run() {
            int readLength = 0;

            // Runs once per read thread start, so parsed commands reach the proxy of this
            // instance.
            receiverDataDispose.setOnGetGDUCMDDataListener(localProxyServer.onGetGDUCMDDataListener);
            while (connAble) {
                try {


                    // The stream is taken under the lock but read outside it: a read blocks until the
                    // device sends, and destorySomeThing must be able to close the stream meanwhile.
                    FileInputStream inputStream;
                    synchronized (synObj_in) {
                        inputStream = mFileInputStream;
                    }
                    if (inputStream != null && inputStream.getFD().valid()) {
                        readLength = inputStream.read(readCacheBuffer);
                    } else {
                        // -2 is a local marker for a missing or invalid stream, kept apart from
                        // read's -1 end-of-stream result.
                        readLength = -2;
                    }

                    if (readLength == -2) {
                        RonLog2File.getSingle().saveData("readLength == -2");
                        // An interrupt during this sleep is caught below and the loop continues,
                        // so only a false connAble ends this thread.
                        Thread.sleep(100);
                        continue;
                    }

                    if (!hadConnRC) {
                        hadConnRC = true;
                    }
                    // readCacheBuffer is overwritten by the next read, so a subclass must copy any
                    // bytes it keeps past this call; only the first readLength bytes are new.
                    parseUsbData(readCacheBuffer, readLength);

                } catch (IOException e) {
                    RonLog2File.getSingle().saveData("SagaUsb==ReadRun1:" + e.toString());
                    // The device is gone (or the stream closed): the loop ends and the write thread
                    // sees the flag within its 2 s poll and tears down.
                    connAble = false;
                } catch (InterruptedException e) {
                    RonLog2File.getSingle().saveData("SagaUsb==ReadRun2:" + e.toString());
                }
            }

            RonLog2File.getSingle().saveData("SagaUsb==IsOver:" + connAble);
        }
    };


    /**
     * Writes on the caller's thread and skips sendQueue. Returns false if no stream is open or if
     * any exception occurs, and true once the data is flushed.
     */
    protected boolean quickSendData2USB(byte[] data, int length) {
        try {
            if (mFileOutputStream == null) {
                return false;
            }
            mFileOutputStream.write(data);
            mFileOutputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Implemented by subclasses; this class never calls it.
     */
    public abstract void startFwUpgrade(String localFilePath, FwUpgradeProgressListener fwUpgradeProgressListener);

    public abstract boolean sendFw2RcByUsb(byte[] buffData, int num);

}
