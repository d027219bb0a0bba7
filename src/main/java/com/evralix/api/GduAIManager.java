/*
 * Drives target detection and target tracking through GduCommunication. Commands go out through
 * targetDetect and videoTrackOrSurrondALG, and each one-shot ack becomes a Message code. Periodic
 * frames arrive through two cycle-ack callbacks that the constructor registers under keys 76 and
 * -77. Detect frames are parsed into TargetMode objects that pile up across packets until the last
 * one, while each track frame yields a single TargetMode. All results cross to mHandler, which
 * calls the detect or track listener on the Looper thread that built the manager; onDestroy
 * removes both cycle callbacks.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;

import com.evralix.drone.TargetMode;
import com.evralix.drone.TargetRecogniseType;
import com.evralix.drone.TargetTrackType;
import com.evralix.drone.TargetType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.RonLog2File;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 人工智能相关管理
 */

public class GduAIManager {
    //目标检测
    private final int TARGET_DETECT_SUCCEED = 0x00;
    /**
     * Together with TARGET_DETECT_SUCCEED above, these are the Message.what codes shared by the
     * socket callbacks and mHandler; the handler's switch labels need them to stay distinct
     * compile-time constants.
     */
    private final int TARGET_DETECT_NULL = 0x01;
    private final int TARGET_DETECT_FAILED = 0x05;
    private final int TARGET_DETECT_SEND_SUCCEED = 0x21;
    private final int TARGET_DETECT_SEND_FAILED = 0x31;
    private final int TARGET_DETECT_QUIT_SUCCEED = 0x22;
    private final int TARGET_DETECT_QUIT_FAILED = 0x23;
    //目标跟踪
    private final int TARGET_TRACK_SEND_SUCCEED = 0x24;
    private final int TARGET_TRACK_SEND_FAILED = 0x25;
    private final int TARGET_TRACK_QUIT_SUCCEED = 0x26;
    private final int TARGET_TRACK_QUIT_FAILED = 0x27;
    private final int TARGET_TRACK_MODEL_START_SUCCEED = 0x28;
    private final int TARGET_TRACK_MODEL_START_FAILED = 0x29;
    private final int TARGET_TRACK_MODEL_FINISH_SUCCEED = 0x35;
    private final int TARGET_TRACK_MODEL_FINISH_FAILED = 0x36;
    private final int TARGET_TRACK_SUCCEED = 0x37;
    private final int TARGET_TRACK_FAILED = 0x38;

    /**
     * Not Message codes: they are only stored into mCurrentTargetType by startTargetDetect and
     * doTargetTrack.
     */
    private final int TARGET_DETECT_TYPE = 0x33;
    private final int TARGET_TRACK_TYPE = 0x34;

    private OnTargetDetectListener mOnTargetDetectListener;
    private OnTargetTrackListener mOnTargetTrackListener;
    private GduDroneApi mGduDroneApi;
    private GduCommunication mGduCommunication;
    /**
     * Holds TARGET_DETECT_TYPE or TARGET_TRACK_TYPE, whichever of startTargetDetect or
     * doTargetTrack ran last.
     */
    private int mCurrentTargetType;
    private boolean isTargetDetect;
    /**
     * Detect targets gathered from the packets of the current batch, written on the callback
     * thread and swapped for a fresh list when a batch completes or detection restarts.
     */
    private List<TargetMode> mTargetModeList;
    /**
     * Reset to 0 by startTargetDetect and by the handler after each delivered detect batch or
     * track result.
     */
    private int mReceiveTargetNum = 0;
    /**
     * Running id for parsed detect targets; parseTargetMode increments it before use, so the first
     * target after a reset gets 1.
     */
    private int mTargetId;  //目标的ID
    private Handler mHandler;
    /**
     * Latest track target from getTrackTarget; the handler reads it when TARGET_TRACK_SUCCEED
     * arrives, so if another frame lands first the listener gets the newer one.
     */
    private TargetMode mTrackTarget;


    public GduAIManager() {
        mGduDroneApi = GduDroneApi.getInstance();
        // initCallBack and onDestroy both skip their work when this is null, leaving the manager
        // with no periodic frames.
        mGduCommunication = mGduDroneApi.getGduCommunication();
        mTargetModeList = new CopyOnWriteArrayList<>();
        initCallBack();
        // Handler() binds to the calling thread's Looper, so the manager must be built on a thread
        // that has one, and every listener call then runs on that thread.
        initHandler();
    }


    /**
     * The handler reads this field on each message, so it may be set or replaced at any time;
     * while null, detect messages are dropped.
     */
    public void setOnTargetDetectListener(OnTargetDetectListener mOnTargetDetectListener) {
        this.mOnTargetDetectListener = mOnTargetDetectListener;
    }

    public void setOnTargetTrackListener(OnTargetTrackListener mOnTargetTrackListener) {
        this.mOnTargetTrackListener = mOnTargetTrackListener;
    }

    /**
     * Starting replaces the batch list, so targets from an earlier session are not mixed in. It
     * then sends targetDetect with action byte 1 (stopTarget sends 2 with the same other
     * arguments). The ack counts as success only when code is 0 and a frame is present, and
     * reaches the listener through onTargetDetectStart.
     */
    public void startTargetDetect() {
        isTargetDetect = true;
        mCurrentTargetType = TARGET_DETECT_TYPE;
        mReceiveTargetNum = 0;
        mTargetModeList = new CopyOnWriteArrayList<>();
        mGduCommunication.targetDetect((byte) 4, (byte) 1, (short) 0, (short) 0,
                (short) 0, (short) 0, (byte) 0, (byte) 0, new SocketCallBack() {
                    @Override
                    public void callBack(byte code, GduFrame bean) {
                        // Posting through mHandler moves the listener call onto the handler's
                        // Looper thread.
                        Message message = new Message();
                        message.what = TARGET_DETECT_SEND_FAILED;
                        if (code == 0 && bean != null) {
                            message.what = TARGET_DETECT_SEND_SUCCEED;
                        }
                        mHandler.sendMessage(message);
                    }
                });
    }

    /**
     * 开始进行跟踪
     *
     * @param targetTrackType {@link TargetTrackType} 跟踪模式类型
     */
    public void doTargetTrack(TargetTrackType targetTrackType, short leftX, short leftY, short width, short height) {
        mCurrentTargetType = TARGET_TRACK_TYPE;
        // Maps the enum to the protocol byte: open model 1, close model 2, start 3, stop 4; any
        // other constant keeps the default 4, and a null argument throws from the switch. Example:
        // TARGET_TRACK_START with a box of (100, 50, 80, 60) sends trackType 3 followed by those
        // four shorts.
        byte trackType = 4;
        switch (targetTrackType) {
            case TARGET_TRACK_MODEL_OPEN:
                trackType = 1;
                break;
            case TARGET_TRACK_MODEL_CLOSE:
                trackType = 2;
                break;
            case TARGET_TRACK_START:
                trackType = 3;
                break;
            case TARGET_TRACK_STOP:
                trackType = 4;
                break;
        }
        // trackType is reassigned above, so a final copy is needed for the anonymous callback to
        // read it.
        final byte finalTrackType = trackType;
        mGduCommunication.videoTrackOrSurrondALG(trackType, leftX, leftY, width, height, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame gduFrame) {
                // The initial value is always overwritten because finalTrackType is 1 to 4 here.
                // Example: trackType 3 with code 0 becomes TARGET_TRACK_SEND_SUCCEED and reaches
                // onTargetTrackStart(true), while a nonzero code gives TARGET_TRACK_SEND_FAILED.
                // Unlike the detect acks, a null frame with code 0 still counts as success.
                int returnType = TARGET_TRACK_MODEL_START_SUCCEED;
                if (code == 0) {
                    switch (finalTrackType) {
                        case 1:
                            returnType = TARGET_TRACK_MODEL_START_SUCCEED;
                            break;
                        case 2:
                            returnType = TARGET_TRACK_MODEL_FINISH_SUCCEED;
                            break;
                        case 3:
                            returnType = TARGET_TRACK_SEND_SUCCEED;
                            break;
                        case 4:
                            returnType = TARGET_TRACK_QUIT_SUCCEED;
                            break;
                    }
                } else {
                    switch (finalTrackType) {
                        case 1:
                            returnType = TARGET_TRACK_MODEL_START_FAILED;
                            break;
                        case 2:
                            returnType = TARGET_TRACK_MODEL_FINISH_FAILED;
                            break;
                        case 3:
                            returnType = TARGET_TRACK_SEND_FAILED;
                            break;
                        case 4:
                            returnType = TARGET_TRACK_QUIT_FAILED;
                            break;
                    }
                }
                mHandler.sendEmptyMessage(returnType);
            }
        });
    }

    /**
     * The result arrives through onTargetDetectFinished; detect batches already queued on mHandler
     * are still delivered.
     */
    public void stopTargetDetect() {
        isTargetDetect = false;
        stopTarget((byte) 2);
    }


    /**
     * Success needs code 0 and a non-null frame, which maps to TARGET_DETECT_QUIT_SUCCEED;
     * anything else maps to TARGET_DETECT_QUIT_FAILED.
     */
    private void stopTarget(byte action) {
        mGduCommunication.targetDetect((byte) 4, action, (short) 0, (short) 0,
                (short) 0, (short) 0, (byte) 0, (byte) 0, new SocketCallBack() {
                    @Override
                    public void callBack(byte code, GduFrame bean) {
                        Message message = new Message();
                        message.what = TARGET_DETECT_QUIT_FAILED;
                        if (code == 0 && bean != null) {
                            message.what = TARGET_DETECT_QUIT_SUCCEED;
                        }
                        mHandler.sendMessage(message);
                    }
                });
    }

    /**
     * onDestroy removes these by the same keys 76 and -77, so the two places must change together.
     */
    private void initCallBack() {
        if (mGduCommunication == null) {
            return;
        }
        //目标检测
        mGduCommunication.addCycleACKCB((byte) 76, targetDetectCallBack);
        //目标跟踪
        mGduCommunication.addCycleACKCB((byte) -77, targetTrackCallBack);
    }

    private void initHandler() {
        // Each case looks up its listener at delivery time. A missing listener drops that message,
        // and the early return also skips the mReceiveTargetNum reset.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TARGET_DETECT_SUCCEED:
                        // With no listener the message and its batch are dropped.
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        // The message carries the finished batch; the socket thread has already
                        // replaced the list, so later packets never change the listener's list.
                        mOnTargetDetectListener.onTargetDetecting((List<TargetMode>) msg.obj);
                        mReceiveTargetNum = 0;
                        break;
                    case TARGET_DETECT_NULL:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        // A null list tells the listener that the frame reported zero packets; a
                        // batch whose packets held no targets arrives as an empty list instead.
                        mOnTargetDetectListener.onTargetDetecting(null);
                        break;
                    case TARGET_DETECT_FAILED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        // The error value that returnDetectResult puts in msg.obj is not read; 532
                        // is passed directly.
                        mOnTargetDetectListener.onTargetDetectFailed(532);
                        break;
                    case TARGET_DETECT_SEND_SUCCEED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectStart(true);
                        break;
                    case TARGET_DETECT_SEND_FAILED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectStart(false);
                        break;
                    case TARGET_DETECT_QUIT_SUCCEED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectFinished(true);
                        break;
                    case TARGET_DETECT_QUIT_FAILED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectFinished(false);
                        break;
                    case TARGET_TRACK_SEND_SUCCEED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackStart(true);
                        break;
                    case TARGET_TRACK_SEND_FAILED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackStart(false);
                        break;
                    case TARGET_TRACK_QUIT_SUCCEED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackStop(true);
                        break;
                    case TARGET_TRACK_QUIT_FAILED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackStop(false);
                        break;
                    case TARGET_TRACK_MODEL_START_SUCCEED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackModelOpen(true);
                        break;
                    case TARGET_TRACK_MODEL_START_FAILED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackModelOpen(false);
                        break;
                    case TARGET_TRACK_MODEL_FINISH_SUCCEED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackModelClose(true);
                        break;
                    case TARGET_TRACK_MODEL_FINISH_FAILED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        mOnTargetTrackListener.onTargetTrackModelClose(false);
                        break;
                    case TARGET_TRACK_SUCCEED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        // The target comes from the shared mTrackTarget field, not from msg.obj.
                        mOnTargetTrackListener.onTargetTracking(mTrackTarget);
                        mReceiveTargetNum = 0;
                        break;
                    case TARGET_TRACK_FAILED:
                        if (mOnTargetTrackListener == null) {
                            return;
                        }
                        // Same fixed error value as the detect failure path.
                        mOnTargetTrackListener.onTargetTrackFailed(532);
                        break;
                }
            }
        };
    }


    private SocketCallBack targetTrackCallBack = new SocketCallBack() {
        @Override
        public void callBack(byte code, GduFrame bean) {
            // Parse errors are only logged and no listener is told. A failed or empty ack is
            // posted as TARGET_TRACK_FAILED.
            if (code == 0 && bean != null) {
                try {
                    // Any decoding exception, such as a frame too short for the offsets read,
                    // lands in the catch below.
                    getTrackTarget(bean);
                } catch (Exception e) {
                    RonLog.LogE("test " + e.getMessage());
                }
            } else {
                Message message = new Message();
                message.what = TARGET_TRACK_FAILED;
                mHandler.sendMessage(message);
            }
        }
    };

    /**
     * Decodes one track frame. Byte 0 is read into day_night_flag, then shorts at offsets 1, 3, 5
     * and 7 give left x, left y, width and height through ByteUtilsLowBefore.byte2short. The
     * target always has id 0 and the TARGET_LOCATE recognise type, which sets it apart from detect
     * results.
     */
    private void getTrackTarget(GduFrame bean) {
        byte[] bytes = bean.frame_content;
        byte day_night_flag = bytes[0];
        short x = ByteUtilsLowBefore.byte2short(bytes, 1);
        short y = ByteUtilsLowBefore.byte2short(bytes, 3);
        short w = ByteUtilsLowBefore.byte2short(bytes, 5);
        short h = ByteUtilsLowBefore.byte2short(bytes, 7);
        TargetMode targetMode = new TargetMode();
        targetMode.setId(0);
        targetMode.setWidth(w);
        targetMode.setHeight(h);
        targetMode.setLeftX(x);
        targetMode.setLeftY(y);
        targetMode.setTargetRecogniseType(TargetRecogniseType.TARGET_LOCATE.getKey());
        mTrackTarget = targetMode;
        // Only the what code is posted; the handler picks the target up from mTrackTarget.
        mHandler.sendEmptyMessage(TARGET_TRACK_SUCCEED);

        RonLog2File.getSingle().saveData("trackTarget x: " + x + " y: " + y +
                " h: " + h + " w: " + w);
    }

    private SocketCallBack targetDetectCallBack = new SocketCallBack() {
        @Override
        public void callBack(byte code, GduFrame bean) {
            if (code == 0 && bean != null) {
                try {
                    getDetectTarget(bean);
                } catch (Exception e) {
                    RonLog.LogE("test " + e.getMessage());
                }
            } else {
                Message message = new Message();
                message.what = TARGET_DETECT_FAILED;
                mHandler.sendMessage(message);
            }
        }
    };

    private void getDetectTarget(GduFrame bean) {
        // The callback already checks bean, so in practice this catches a null frame_content,
        // which posts TARGET_DETECT_FAILED with 532 in obj.
        if (bean == null || bean.frame_content == null) {
            returnDetectResult(TARGET_DETECT_FAILED, 532);
            return;
        }
        getDetectTarget(bean.frame_content);
    }

    /**
     * The packet holds 10-byte records from offset 0, then a flag byte at length minus 3 whose
     * high nibble is the packet count and low nibble this packet's index; the last two bytes are
     * not read. Example: 23 bytes give (23 - 3) / 10 = 2 targets from bytes 0-9 and 10-19, and a
     * flag of 0x21 means index 1 of 2, so the batch is sent. Fewer than 3 bytes throws, and the
     * catch in targetDetectCallBack logs it.
     */
    private void getDetectTarget(byte[] data) {
        int length = data.length;
        byte flagByte = data[length - 3];
        byte totalPackageNum = (byte) ((flagByte >> 4) & 0xf);
        byte currentPackageIndex = (byte) (flagByte & 0xf);
        int targetNum = (length - 3) / 10;
        List<TargetMode> targetModes = new ArrayList<>();
        for (int i = 0; i < targetNum; i++) {
            byte[] targetBytes = new byte[10];
            for (int j = 0; j < 10; j++) {
                targetBytes[j] = data[i * 10 + j];
            }
            targetModes.add(parseTargetMode(targetBytes));
        }
        if (targetModes.size() > 0) {
            mTargetModeList.addAll(targetModes);
        }

        // Targets from every packet accumulate in mTargetModeList until the last packet arrives.
        // The whole batch then goes to the handler and the list is replaced here, before the next
        // packet. mTargetId goes back to 0 so the next batch is numbered from 1 again.
        if (currentPackageIndex == totalPackageNum - 1) {
            mTargetId = 0;
            mHandler.obtainMessage(TARGET_DETECT_SUCCEED, mTargetModeList).sendToTarget();
            mTargetModeList = new CopyOnWriteArrayList<>();
        }

        //数据包为0的情况
        if (totalPackageNum == 0) {
            // A count nibble of 0 would need index -1 for the last-packet test above, which a
            // 4-bit index never is. Such a frame sends TARGET_DETECT_NULL instead of a batch, and
            // any targets it carried stay in mTargetModeList for the next batch.
            mTargetId = 0;
            returnDetectResult(TARGET_DETECT_NULL, 0);
        }
    }

    /**
     * Each record holds shorts at 0, 2, 4 and 6 for left x, left y, width and height, a confidence
     * byte at 8 and a flags byte at 9. Bit 0 of flags becomes flawType, and flags shifted right by
     * one gives the TargetType key. Example: flags 0x05 gives flawType 1 and type key 2.
     * Confidence is widened as a signed byte, so values above 127 come out negative.
     */
    private TargetMode parseTargetMode(byte[] data) {
        TargetMode targetMode = new TargetMode();

        // Ids run on across all packets of one batch and restart only when mTargetId is zeroed.
        mTargetId++;
        short leftX = ByteUtilsLowBefore.byte2short(data, 0);
        short leftY = ByteUtilsLowBefore.byte2short(data, 2);
        short width = ByteUtilsLowBefore.byte2short(data, 4);
        short height = ByteUtilsLowBefore.byte2short(data, 6);
        byte confidence = data[8];
        byte flags = data[9];
        byte flawType = (byte) ((flags & 0x01) & 0xff);
        byte targetType = (byte) (((flags >> 1) & 0xFF) & 0xff);

        targetMode.setId(mTargetId);
        targetMode.setHeight(height);
        targetMode.setWidth(width);
        targetMode.setLeftX(leftX);
        targetMode.setLeftY(leftY);
        targetMode.setTargetConfidence((short) confidence);
        targetMode.setTargetRecogniseType(TargetRecogniseType.TARGET_DETECT.getKey());
        targetMode.setFlawType(flawType);
        targetMode.setTargetType(TargetType.get(targetType));
        return targetMode;
    }

    /**
     * errorCode is boxed into obj; the handler cases shown do not read it.
     */
    private void returnDetectResult(int code, int errorCode) {
        Message message = new Message();
        message.what = code;
        message.obj = errorCode;
        mHandler.sendMessage(message);
    }


    public interface OnTargetDetectListener {
        void onTargetDetecting(List<TargetMode> targetModeList);

        void onTargetDetectFailed(int errorCode);

        /**
         * 目标检测开启
         *
         * @param isSucceed
         */
        void onTargetDetectStart(boolean isSucceed);

        /**
         * 目标检测结束
         *
         * @param isSucceed
         */
        void onTargetDetectFinished(boolean isSucceed);
    }

    public interface OnTargetTrackListener {
        /**
         * This manager never calls this overload; track results use the single-target one below.
         */
        void onTargetTracking(List<TargetMode> targetModeList);

        void onTargetTracking(TargetMode targetMode);

        void onTargetTrackFailed(int errorCode);

        /**
         * 开启目标追踪
         *
         * @param isSucceed
         */
        void onTargetTrackStart(boolean isSucceed);

        /**
         * 停止目标追踪
         *
         * @param isSucceed
         */
        void onTargetTrackStop(boolean isSucceed);

        /**
         * 开启目标追踪模式
         *
         * @param isSucceed
         */
        void onTargetTrackModelOpen(boolean isSucceed);

        /**
         * 关闭目标追踪模式
         *
         * @param isSucceed
         */
        void onTargetTrackModelClose(boolean isSucceed);
    }

    /**
     * Only the two cycle receivers are detached; messages already queued on mHandler still reach
     * the listeners.
     */
    public void onDestroy() {
        //内存清理
        if (mGduCommunication == null) {
            return;
        }
        mGduCommunication.removeCycleACKCB((byte) 76);
        mGduCommunication.removeCycleACKCB((byte) -77);
    }
}
