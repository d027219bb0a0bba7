/*
 * Talks to the Saga controller over USB. The constructor wires a receiver parser, a 128 KiB read
 * queue, and a send wrapper that frames drone-link data as MSG_DRONE_DATA. parseUsbData appends
 * each read to the queue and pulls out complete frames until one is missing or incomplete. Image
 * payloads go to the local proxy socket, and command frames go to the receiver parser, which fires
 * the listeners that getCOMII_Version and querySkyModelCurrentStatus registered. Commands are
 * queued through sendData2Usb. File data uses sendQueue with a timeout, and firmware packets are
 * written at once on the caller's thread.
 */
package com.evralix.remotecontrol.usb.saga;

import android.content.Context;

import com.evralix.gdusocketmodel.RCUSBType;
import com.evralix.remotecontrol.usb.ArAccessoryUpgradeHelper;
import com.evralix.remotecontrol.usb.BaseAccessory;
import com.evralix.remotecontrol.usb.BaseUsbSendDataDispose;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;

import java.util.concurrent.TimeUnit;

/**
 * Saga遥控器（USB附件）。
 * 命令帧：0xFF 0x5A，消息号（2字节），0，0，内容长度（2字节），校验和（内容各字节之和，2字节），内容；均为低字节在前。
 * 图像帧：16字节帧头（IMG_HEAD开头，12-13为内容长度，14-15为帧头0-13字节之和），内容。
 */
public class _SagaAccessory extends BaseAccessory {

    /*============== 消息号 ==============*/
    /** 通信模块版本：请求（无内容），回复（版本字符串） */
    public static final short MSG_VERSION = 0;
    /** 遥控器对固件包的应答（内容为包序号） */
    public static final short MSG_ACK = 1;
    /** 固件包（ArAccessoryUpgradeHelper的包） */
    public static final short MSG_FW_DATA = 2;
    /** 遥控器翻转：1翻转，0不翻转 */
    public static final short MSG_REVERSE = 20;
    /** 对频ID */
    public static final short MSG_FREQUENCY_ID = 24;
    /** 天空端状态：请求（无内容），回复（状态字节和对频ID） */
    public static final short MSG_SKY_STATUS = 25;
    /** 图传链路质量（遥控器上报） */
    public static final short MSG_LINK_QUALITY = 130;
    /** 无人机链路的数据，双向 */
    public static final short MSG_DRONE_DATA = 133;
    /** 给遥控器的文件数据 */
    public static final short MSG_FILE_DATA = 134;
    /** 给无人机的文件数据，遥控器与133一样转发 */
    public static final short MSG_FILE_DATA2 = 135;

    public static final byte[] CMD_HEAD = {(byte) 0xFF, (byte) 0x5A};
    public static final byte[] IMG_HEAD = {(byte) 0x5A, (byte) 0xA5, (byte) 0x5A, (byte) 0xA5};

    private SagaUsbReceiverDataDispose sagaUsbReceiverDataDispose;

    /** 从USB读到的数据 */
    private GduDataQueue usbDataQueue;

    public _SagaAccessory(Context context) {
        super(context);
        rcusbType = RCUSBType.RC_SAGA;
        receiverDataDispose = sagaUsbReceiverDataDispose = new SagaUsbReceiverDataDispose();
        // Holds bytes from several reads, so a frame split across reads can be put back together.
        usbDataQueue = new GduDataQueue(1024 * 128);
        // The base class runs drone-link datagrams through this wrapper, so each one leaves as a
        // MSG_DRONE_DATA command frame.
        sendDataDispose = new BaseUsbSendDataDispose() {
            @Override
            public byte[] gduData2ImgData(byte[] data, int length) {
                return packCmd(MSG_DRONE_DATA, data, length);
            }
        };
    }

    /**
     * 打包一个命令帧
     */
    public static byte[] packCmd(short msgId, byte[] payload, int length) {
        // Example: msgId 24 with payload {1, 2, 3} gives 13 bytes: FF 5A 18 00 00 00 03 00 06 00
        // 01 02 03. Bytes 4 and 5 keep the array's default 0.
        byte[] frame = new byte[length + 10];
        frame[0] = CMD_HEAD[0];
        frame[1] = CMD_HEAD[1];
        frame[2] = (byte) msgId;
        frame[3] = (byte) (msgId >> 8);
        frame[6] = (byte) length;
        frame[7] = (byte) (length >> 8);
        // The checksum is the sum of the unsigned bytes, and only its low 16 bits are stored. For
        // example, 300 bytes of 0xFF sum to 76500 (0x12AD4), which is stored as D4 2A.
        int checkSum = 0;
        for (int i = 0; i < length; i++) {
            checkSum += payload[i] & 0xff;
        }
        frame[8] = (byte) checkSum;
        frame[9] = (byte) (checkSum >> 8);
        // length must not exceed payload.length or the copy throws. A length above 65535 is cut to
        // its low 16 bits in the header.
        System.arraycopy(payload, 0, frame, 10, length);
        return frame;
    }

    public SagaUsbReceiverDataDispose getReceiverDispose() {
        return sagaUsbReceiverDataDispose;
    }

    @Override
    protected void methodOnSendData2USB() {

    }

    /**
     * 读线程读到文件末尾时 readLength 为 -1，不处理
     */
    @Override
    protected void parseUsbData(byte[] data, int length) {
        if (length <= 0) {
            return;
        }
        usbDataQueue.putData(data, length);
        byte headIndex;
        // Each pass consumes at most one frame. headIndex records which of the two headers
        // findHead2 matched, and disposeData uses it to pick the frame layout.
        while ((headIndex = usbDataQueue.findHead2(CMD_HEAD, IMG_HEAD)) != usbDataQueue.FINDHEAD_No) {
            int size = usbDataQueue.getSize();
            SagaImgData sagaImgData = sagaUsbReceiverDataDispose.disposeData(usbDataQueue, headIndex);
            if (sagaImgData == null) {
                // disposeData returns null both for an incomplete frame and for a bad one; an
                // unchanged queue size means incomplete. Without the break, this loop would spin
                // forever on a partial frame.
                if (usbDataQueue.getSize() == size) {
                    // 一帧还没收全，等下一次读取
                    break;
                }
                // 坏帧的帧头已丢弃，找下一个帧头
                continue;
            }
            if (sagaImgData.isImgData) {
                // Only msgLength bytes of payLoad are forwarded, marked with true.
                localProxyServer.sendUsbData2Socket(sagaImgData.payLoad, sagaImgData.msgLength, true);
            } else {
                sagaUsbReceiverDataDispose.disposeCmdData(sagaImgData);
            }
        }
    }

    /**
     * The result is connAble as read after queuing. It shows the connection state, not that this
     * frame was written.
     */
    private boolean sendCmd(short msgId, byte[] payload, int length) {
        sendData2Usb(packCmd(msgId, payload, length));
        return connAble;
    }

    @Override
    public void getCOMII_Version(OnGetCOMII_VersionListener onGetCOMII_VersionListener) {
        // The listener is registered before the request goes out, so a fast reply finds it in
        // place.
        sagaUsbReceiverDataDispose.setOnGetCOMII_versionListener(onGetCOMII_VersionListener);
        sendCmd(MSG_VERSION, new byte[0], 0);
    }

    @Override
    public void querySkyModelCurrentStatus(OnGetSkyModelStatus onGetSkyModelStatus) {
        sagaUsbReceiverDataDispose.setOnGetSkyMoldeStatusCb(onGetSkyModelStatus);
        sendCmd(MSG_SKY_STATUS, new byte[0], 0);
    }

    @Override
    public void notifyRemoteReverse(boolean isReverse) {
        sendCmd(MSG_REVERSE, new byte[]{(byte) (isReverse ? 1 : 0)}, 1);
    }

    @Override
    public void sendfrequencyID2Remote(byte[] matchId) {
        // The whole array is the payload.
        sendCmd(MSG_FREQUENCY_ID, matchId, matchId.length);
    }

    @Override
    public boolean sendFileDataByUsb(byte[] fileData, int num) {
        return sendFileData(MSG_FILE_DATA, fileData, num);
    }

    @Override
    public boolean sendFileDataByUsb2(byte[] fileData, int num) {
        return sendFileData(MSG_FILE_DATA2, fileData, num);
    }

    /**
     * 文件数据不能像sendData2Usb那样在队列满时丢掉：等写线程腾出位置（至多2秒）；没排进队列时为false
     */
    private boolean sendFileData(short msgId, byte[] fileData, int num) {
        try {
            // connAble is checked first, so nothing is queued while disconnected. Otherwise offer
            // waits up to 2 seconds for space and returns false if none appears, or false when the
            // wait is interrupted.
            return connAble && sendQueue.offer(packCmd(msgId, fileData, num), 2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * 固件包不排队，在调用者的线程上直接写
     */
    @Override
    public boolean sendFw2RcByUsb(byte[] buffData, int num) {
        // Written directly, skipping sendQueue, so firmware packets are not held behind queued
        // drone or file data.
        byte[] frame = packCmd(MSG_FW_DATA, buffData, num);
        return quickSendData2USB(frame, frame.length);
    }

    /**
     * 要在有Looper的线程上调用（ArAccessoryUpgradeHelper的Handler）
     */
    @Override
    public void startFwUpgrade(String localFilePath, FwUpgradeProgressListener fwUpgradeProgressListener) {
        // Each call builds a new helper, which does the packeting and reports through the
        // listener.
        new ArAccessoryUpgradeHelper(this).startFirmwareUpgrade(localFilePath, fwUpgradeProgressListener);
    }
}
