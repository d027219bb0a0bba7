/*
 * Runs the whole drone command link over one UDP socket: a daemon thread receives, a daemon timer
 * polls, and caller threads send. A command sent with a callback is parked in mPendings under its
 * serial and command. An incoming frame goes first to that callback if it matches. Otherwise
 * telemetry goes to GetDroneInfoHelper and also triggers saving the plane type and
 * flight-controller version, and any other frame goes to a per-command cycle callback. The timer
 * fails unanswered commands and marks the link down after silence. Call begin once after
 * construction; before that nothing is received or timed out.
 */
package com.evralix.gdusocket;

import android.content.Context;

import com.evralix.api.upgrade.UpgradeUtils;
import com.evralix.config.GduConfig;
import com.evralix.drone.FirmwareType;
import com.evralix.drone.SwitchType;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GduSocketConfig;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.SPUtils;
import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 与无人机的数据链路（UDP）。
 * 帧格式：0x55，长度L（整帧L+4字节），序号（2字节，低字节在前），命令，结果码，内容，校验（字节1到内容末尾之和），0xF0。
 * 命令的应答带有相同的序号和命令；其余的帧按命令分给遥测解析或周期回调。
 */
public class GduCommunication {

    /*============== 无人机上报的遥测 ==============*/
    public static final byte CMD_HOLDER = 0x10;
    public static final byte CMD_DRONE_INFO_A = 0x11;
    public static final byte CMD_DRONE_INFO_B = 0x12;
    public static final byte CMD_DRONE_INFO_C = 0x13;
    public static final byte CMD_DRONE_INFO_D = 0x14;
    public static final byte CMD_DRONE_INFO_BC = 0x15;
    public static final byte CMD_DRONE_INFO_BD = 0x16;
    public static final byte CMD_RC_INFO = 0x17;
    public static final byte CMD_WIFI_QUALITY = 0x18;
    public static final byte CMD_Z4B_IMG_INFO = 0x19;
    public static final byte CMD_ROUND_WIFI = 0x1A;

    /*============== 发送给无人机的命令 ==============*/
    public static final byte CMD_RTK_PARAM = 0x1C;
    public static final byte CMD_TAKE_PHOTO = 0x23;
    public static final byte CMD_RECORD_VIDEO = 0x25;
    public static final byte CMD_PRE_CAMERA = 0x27;
    public static final byte CMD_HP_CAMERA_MODEL = 0x28;
    public static final byte CMD_VIDEO_DPI = 0x29;
    public static final byte CMD_PREVIEW_DPI = 0x2A;
    public static final byte CMD_PHOTO_DPI = 0x2B;
    public static final byte CMD_CAMERA_ARGS = 0x2C;
    public static final byte CMD_EV = 0x2D;
    public static final byte CMD_WB = 0x2E;
    public static final byte CMD_ISO = 0x2F;
    public static final byte CMD_GIMBAL_ADJUST = 0x30;
    public static final byte CMD_GIMBAL_STOP = 0x31;
    public static final byte CMD_GIMBAL_PITCH = 0x32;
    public static final byte CMD_GIMBAL_YAW = 0x33;
    public static final byte CMD_OBSTACLE = 0x36;
    public static final byte CMD_TARGET_DETECT = 0x4B;
    public static final byte CMD_TARGET_TRACK = 0x4D;
    public static final byte CMD_IMG_SET = 0x60;
    public static final byte CMD_FREQUENCY_ID = 0x61;
    public static final byte CMD_PLANE_REVERSE = 0x62;
    public static final byte CMD_UPDATE_BATTERY = 0x64;
    public static final byte CMD_UPDATE_FM = 0x65;
    public static final byte CMD_UPDATE_HOLDER = 0x66;
    public static final byte CMD_UPDATE_OTA = 0x67;
    public static final byte CMD_COMPUTE_STICK_UPGRADE = 0x68;
    /**
     * Values above 0x7F are cast and so become negative bytes, e.g. 0xAD is -83; keys built with &
     * 0xFF still come out as 173.
     */
    public static final byte CMD_RTCM = (byte) 0xAD;
    public static final byte CMD_REQUEST_GGA = (byte) 0xAF;
    public static final byte CMD_RTK_TYPE = (byte) 0xB0;

    /** 命令等待应答的时间 */
    private static final int REPLY_TIMEOUT = 2000;
    /** 超过这个时间没有收到数据即视为断开 */
    private static final int SILENCE_TIMEOUT = 3000;
    /** 一帧内容的最大长度 */
    private static final int MAX_CONTENT = 200;

    /**
     * Volatile because saveDroneInfo reads it on the receive thread while setContext can replace
     * it from the caller's thread; while it is null nothing is persisted.
     */
    private volatile Context mContext;
    /**
     * Bound once in the constructor and used both for sending from caller threads and for
     * receiving on the receive thread; the receive loop runs only while it is open.
     */
    private final DatagramSocket mSocket;
    private final GetDroneInfoHelper mDroneInfoHelper = new GetDroneInfoHelper();
    /**
     * Keyed by the command's unsigned value 0 to 255; concurrent because callers register and
     * remove entries while the receive thread reads them.
     */
    private final Map<Integer, SocketCallBack> mCycleCallBacks = new ConcurrentHashMap<>();
    /**
     * Commands awaiting a reply, keyed by pendingKey; an entry leaves either through its matching
     * reply in onFrame or through checkTimeout.
     */
    private final Map<Integer, Pending> mPendings = new ConcurrentHashMap<>();
    private Timer mTimer;
    /**
     * Incremented under the instance lock in send; as a short it wraps from 32767 to -32768, and
     * pendingKey masks it to 16 bits so the key stays positive.
     */
    private short mSerial;
    /**
     * Written by the receive thread and read by the timer thread; it stays 0 until the first
     * frame, so the first timer tick reports Conn_Fail.
     */
    private volatile long mLastReceiveTime;
    /**
     * Set once a C telemetry frame has been parsed; until then saveDroneInfo writes nothing.
     */
    private boolean hadGetDroneInfoC;
    /**
     * Last plane type written to preferences, compared before each write to skip repeats;
     * setContext resets it to -1 to force a rewrite into the new Context.
     */
    private int mSavedPlanType = -1;

    /**
     * Pairs a reply callback with the absolute time in epoch milliseconds after which checkTimeout
     * gives up on it.
     */
    private static class Pending {
        final SocketCallBack callBack;
        final long deadline;

        Pending(SocketCallBack callBack, long deadline) {
            this.callBack = callBack;
            this.deadline = deadline;
        }
    }

    /**
     * 在任意端口上接收，并把端口发布到GlobalVariable.UDP_SOCKET_PORT
     */
    public GduCommunication(Context context) throws SocketException {
        mContext = context;
        // Port 0 asks the system for any free port, so the real number is only known after binding
        // and is read back from the socket.
        mSocket = new DatagramSocket(0);
        GlobalVariable.UDP_SOCKET_PORT = mSocket.getLocalPort();
    }

    /** 保存机型与版本所用的Context；换了Context后，下一帧遥测会把机型与版本重新保存进去 */
    public void setContext(Context context) {
        mContext = context;
        mSavedPlanType = -1;
    }

    /**
     * 开始接收数据，并检查应答超时与连接断开
     */
    public void begin() {
        // The receive loop blocks on the socket, so it runs on its own daemon thread that does not
        // keep the process alive.
        Thread receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "GduCommunication");
        receiveThread.setDaemon(true);
        receiveThread.start();
        // Daemon timer ticking every 100 ms after a 100 ms delay, so a timeout is noticed up to
        // about 100 ms late; a reply due 2000 ms after sending fails at some tick between 2000 and
        // 2100 ms.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkTimeout();
            }
        }, 100, 100);
    }

    private void receive() {
        // One buffer serves every packet, which works because unpack copies the frame out before
        // the next receive overwrites it; datagrams longer than 2048 bytes are truncated and then
        // rejected by the length check.
        byte[] buffer = new byte[2048];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                // Receive errors are skipped; once the socket is closed the loop condition ends
                // the thread.
                continue;
            }
            // Malformed or corrupted packets give null and are dropped without a log entry.
            GduFrame frame = unpack(packet.getData(), packet.getOffset(), packet.getLength());
            try {
                if (frame != null) {
                    onFrame(frame);
                }
            } catch (RuntimeException e) {
                // 一帧的处理出错不影响后面的帧
                RonLog.LogE("GduCommunication frame " + frame.frame_CMD + " " + e);
            }
        }
    }

    private void onFrame(GduFrame frame) {
        // Any valid frame, reply or telemetry, counts as proof of life for the silence check.
        mLastReceiveTime = System.currentTimeMillis();
        GlobalVariable.connStateEnum = ConnStateEnum.Conn_Sucess;
        // Replies are matched first, so a frame that answers a pending command is never also
        // parsed as telemetry or passed to a cycle callback. A reply that arrives after its
        // timeout finds no entry and falls through to the later stages.
        Pending pending = mPendings.remove(pendingKey(frame.frame_Serial, frame.frame_CMD));
        if (pending != null) {
            pending.callBack.callBack(frame.frame_code, frame);
            return;
        }
        if (dispatchDroneInfo(frame)) {
            return;
        }
        // Masking gives the same 0 to 255 key that addCycleACKCB stored, e.g. frame command -83
        // maps to 173.
        SocketCallBack callBack = mCycleCallBacks.get(frame.frame_CMD & 0xFF);
        if (callBack != null) {
            callBack.callBack(frame.frame_code, frame);
        }
    }

    /**
     * Returns true for the eleven telemetry commands 0x10 to 0x1A, which are consumed here and so
     * never reach cycle callbacks; after each of them saveDroneInfo runs.
     */
    private boolean dispatchDroneInfo(GduFrame frame) {
        switch (frame.frame_CMD) {
            case CMD_HOLDER:
                mDroneInfoHelper.getHolderInfo(frame);
                break;
            case CMD_DRONE_INFO_A:
                mDroneInfoHelper.getDroneInfo_A(frame);
                break;
            case CMD_DRONE_INFO_B:
                mDroneInfoHelper.getDroneInfo_B(frame);
                break;
            case CMD_DRONE_INFO_C:
                mDroneInfoHelper.getDroneInfoC(frame);
                // Persisting starts only after this first C frame; earlier telemetry frames make
                // saveDroneInfo return at once.
                hadGetDroneInfoC = true;
                break;
            case CMD_DRONE_INFO_D:
                mDroneInfoHelper.getDroneInfoD(frame);
                break;
            case CMD_DRONE_INFO_BC:
                mDroneInfoHelper.getDroneInfoBC(frame);
                break;
            case CMD_DRONE_INFO_BD:
                mDroneInfoHelper.getDroneInfo_BD(frame);
                break;
            case CMD_RC_INFO:
                mDroneInfoHelper.getRCInfo(frame);
                break;
            case CMD_WIFI_QUALITY:
                mDroneInfoHelper.getWifiQuality(frame);
                break;
            case CMD_Z4B_IMG_INFO:
                mDroneInfoHelper.parseZ4bIMGInfo(frame);
                break;
            case CMD_ROUND_WIFI:
                mDroneInfoHelper.getDroneRoundWifiInfo(frame);
                break;
            default:
                return false;
        }
        saveDroneInfo();
        return true;
    }

    /**
     * 保存机型与飞控版本（如 215 为 "2.15"），供固件检查与升级使用
     */
    private void saveDroneInfo() {
        if (!hadGetDroneInfoC || mContext == null) {
            return;
        }
        int planType = GlobalVariable.planType.getKey();
        short flyVersion = GlobalVariable.flyVersion;
        // Writes only when the type differs from the last one written, so steady telemetry does
        // not rewrite preferences on every frame.
        if (planType != mSavedPlanType) {
            mSavedPlanType = planType;
            SPUtils.put(mContext, "user_last_plantype", planType);
        }
        // A version of 0 or less counts as not yet known, and nothing is stored for it.
        if (flyVersion <= 0) {
            return;
        }
        String key = UpgradeUtils.getVersionKey("fly_type", planType, FirmwareType.FLY_FIRMWARE.getEnValue());
        // The hundreds give the major part and the remainder is zero-padded to two digits: 215
        // gives 2.15, 1203 gives 12.03, 5 gives 0.05.
        String version = flyVersion / 100 + "." + String.format("%02d", flyVersion % 100);
        // Reading before writing means an unchanged version causes no preference write.
        if (!version.equals(SPUtils.getString(mContext, key))) {
            SPUtils.put(mContext, key, version);
        }
    }

    /**
     * Runs on the timer thread, so expired callbacks are invoked there with code -1 and a null
     * frame, not on the receive thread.
     */
    private void checkTimeout() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap iterators tolerate concurrent removal by onFrame, so this loop takes
        // no lock.
        Iterator<Pending> iterator = mPendings.values().iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            if (now > pending.deadline) {
                iterator.remove();
                pending.callBack.callBack((byte) -1, null);
            }
        }
        // This only switches to Conn_Fail, and the next valid frame in onFrame switches back. For
        // example, with the last frame at 10000 ms, a tick at 13001 ms marks the link failed.
        if (GlobalVariable.connStateEnum != ConnStateEnum.Conn_Fail && now - mLastReceiveTime > SILENCE_TIMEOUT) {
            GlobalVariable.connStateEnum = ConnStateEnum.Conn_Fail;
        }
    }

    /**
     * The serial fills bits 8 to 23 and the command bits 0 to 7, so each serial and command pair
     * gets its own int; serial 0x0102 with command 0x23 gives 0x010223.
     */
    private static int pendingKey(short serial, byte cmd) {
        return ((serial & 0xFFFF) << 8) | (cmd & 0xFF);
    }

    private void send(byte cmd, byte[] content, SocketCallBack callBack) {
        short serial;
        // The lock gives concurrent senders different serials.
        synchronized (this) {
            serial = ++mSerial;
        }
        // The pending entry is stored before the datagram goes out, so a very fast reply cannot
        // arrive before it is registered. Without a callback nothing waits and no timeout fires.
        if (callBack != null) {
            mPendings.put(pendingKey(serial, cmd), new Pending(callBack, System.currentTimeMillis() + REPLY_TIMEOUT));
        }
        // Outgoing frames always carry result code 0.
        byte[] data = pack(serial, cmd, (byte) 0, content);
        InetSocketAddress target;
        // A USB connection goes to a local port on this device; every other connection type,
        // MGP03_NONE included, goes to the drone's WiFi address.
        if (GlobalVariable.connType == ConnType.MGP03_RC_USB) {
            target = new InetSocketAddress("127.0.0.1", GduSocketConfig.TARGET_PORT);
        } else {
            target = new InetSocketAddress(GduConfig.DRONE_WIFI_IP, GduConfig.DRONE_UDP_PORT);
        }
        try {
            mSocket.send(new DatagramPacket(data, data.length, target));
        } catch (IOException e) {
            RonLog.LogE("GduCommunication send " + e);
        }
    }

    /** 一帧的字节 */
    public static byte[] pack(short serial, byte cmd, byte code, byte[] content) {
        // Null content gives an empty body. For example, serial 1, command 0x23 and content {0x01}
        // give 55 05 01 00 23 00 01 2A F0, where 2A is the sum of bytes 05 through 01.
        int n = content == null ? 0 : content.length;
        byte[] data = new byte[n + 8];
        data[0] = 0x55;
        // Content must stay at most 251 bytes for this value to fit one unsigned byte;
        // sendRTCM2Drone's 200-byte chunks stay within it.
        data[1] = (byte) (n + 4);
        // The serial is written low byte first.
        data[2] = (byte) serial;
        data[3] = (byte) (serial >> 8);
        data[4] = cmd;
        data[5] = code;
        if (n > 0) {
            System.arraycopy(content, 0, data, 6, n);
        }
        data[n + 6] = checkSum(data, n + 6);
        data[n + 7] = (byte) 0xF0;
        return data;
    }

    /** 解析一帧，格式不对时为null */
    public static GduFrame unpack(byte[] data, int offset, int length) {
        // The length byte is read unsigned, so a frame with 200 content bytes has length byte 204
        // and must arrive as exactly 208 bytes; a datagram with trailing extra bytes is rejected.
        if (length < 8 || data[offset] != 0x55 || (data[offset + 1] & 0xFF) + 4 != length
                || data[offset + length - 1] != (byte) 0xF0) {
            return null;
        }
        byte[] frameData = new byte[length];
        System.arraycopy(data, offset, frameData, 0, length);
        // The checksum covers indexes 1 to length-3, everything between the head and the checksum
        // byte itself.
        if (checkSum(frameData, length - 2) != frameData[length - 2]) {
            return null;
        }
        GduFrame frame = new GduFrame();
        // Stored as the raw signed byte, so lengths above 127 read as negative here.
        frame.frame_length = frameData[1];
        frame.frame_Serial = ByteUtilsLowBefore.byte2short(frameData, 2);
        frame.frame_CMD = frameData[4];
        frame.frame_code = frameData[5];
        // The content is whatever lies between the 6-byte header and the 2-byte trailer, and may
        // be empty.
        frame.frame_content = new byte[length - 8];
        System.arraycopy(frameData, 6, frame.frame_content, 0, length - 8);
        frame.frame_check = frameData[length - 2];
        return frame;
    }

    /**
     * Adds bytes from index 1 up to but not including end as unsigned values and keeps only the
     * low 8 bits, so the sum wraps modulo 256; the head byte 0x55 is left out.
     */
    private static byte checkSum(byte[] data, int end) {
        int sum = 0;
        for (int i = 1; i < end; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * 周期数据的回调，每个命令一个
     */
    public void addCycleACKCB(short cmd, SocketCallBack callBack) {
        // The short is masked to 0 to 255 to match the key onFrame looks up. A second registration
        // for the same command replaces the first, and telemetry commands never reach these
        // callbacks.
        mCycleCallBacks.put(cmd & 0xFF, callBack);
    }

    public void removeCycleACKCB(short cmd) {
        mCycleCallBacks.remove(cmd & 0xFF);
    }

    /*============== 避障与AI ==============*/

    public void obstacleALG(boolean isOpen, SwitchType switchType, SocketCallBack callBack) {
        // The payload is the switch type's key followed by 1 for open or 0 for closed.
        send(CMD_OBSTACLE, new byte[]{switchType.getKey(), (byte) (isOpen ? 1 : 0)}, callBack);
    }

    public void targetDetect(byte type, byte action, short leftX, short leftY, short width, short height,
                             byte param1, byte param2, SocketCallBack callBack) {
        // 12-byte payload: type, action, the box as four little-endian shorts (left x, left y,
        // width, height), then the two parameter bytes.
        send(CMD_TARGET_DETECT, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put(type).put(action)
                .putShort(leftX).putShort(leftY).putShort(width).putShort(height).put(param1).put(param2).array(), callBack);
    }

    public void videoTrackOrSurrondALG(byte trackType, short leftX, short leftY, short width, short height,
                                       SocketCallBack callBack) {
        // 9-byte payload: the track type, then the box as four little-endian shorts.
        send(CMD_TARGET_TRACK, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(trackType)
                .putShort(leftX).putShort(leftY).putShort(width).putShort(height).array(), callBack);
    }

    /*============== RTK ==============*/

    /**
     * RTCM数据按每帧至多200字节分帧发送，回调只跟随最后一帧
     */
    public void sendRTCM2Drone(byte[] rtcm, SocketCallBack callBack) {
        // For example, 450 bytes go out as frames of 200, 200 and 50 bytes with consecutive
        // serials, and i + length reaching 450 marks the last one. An empty array sends nothing,
        // and the callback is never called.
        for (int i = 0; i < rtcm.length; i += MAX_CONTENT) {
            int length = Math.min(MAX_CONTENT, rtcm.length - i);
            byte[] content = new byte[length];
            System.arraycopy(rtcm, i, content, 0, length);
            send(CMD_RTCM, content, i + length >= rtcm.length ? callBack : null);
        }
    }

    /** 飞机RTK的网络参数（JSON） */
    public void setDroneRTKParam(byte[] param, SocketCallBack callBack) {
        send(CMD_RTK_PARAM, param, callBack);
    }

    public void requestGGA(byte type, SocketCallBack callBack) {
        send(CMD_REQUEST_GGA, new byte[]{type}, callBack);
    }

    public void setRTKType(byte type, SocketCallBack callBack) {
        send(CMD_RTK_TYPE, new byte[]{type}, callBack);
    }

    /*============== 相机 ==============*/

    /**
     * @param type   拍照模式：0单张，1连拍，4定时，0xFF停止
     */
    public void takePhoto(byte type, byte num, byte period, SocketCallBack callBack) {
        send(CMD_TAKE_PHOTO, new byte[]{type, num, period}, callBack);
    }

    /**
     * Same command with only type and count, which sends a 2-byte payload.
     */
    public void takePhoto(byte type, byte num, SocketCallBack callBack) {
        send(CMD_TAKE_PHOTO, new byte[]{type, num}, callBack);
    }

    /**
     * @param action 0开始录像，1停止录像
     */
    public void recordVideo(byte action, byte param, SocketCallBack callBack) {
        send(CMD_RECORD_VIDEO, new byte[]{action, param}, callBack);
    }

    public void beginOrPausePreCamera(boolean isPause, SocketCallBack callBack) {
        send(CMD_PRE_CAMERA, new byte[]{(byte) (isPause ? 1 : 0)}, callBack);
    }

    public void switchHPCameraModel(byte[] model, SocketCallBack callBack) {
        send(CMD_HP_CAMERA_MODEL, model, callBack);
    }

    public void setVideoDpi(byte dpi, SocketCallBack callBack) {
        send(CMD_VIDEO_DPI, new byte[]{dpi}, callBack);
    }

    public void setPreviewDpi(byte dpi, SocketCallBack callBack) {
        send(CMD_PREVIEW_DPI, new byte[]{dpi}, callBack);
    }

    public void setPhotoDpi(byte dpi, SocketCallBack callBack) {
        send(CMD_PHOTO_DPI, new byte[]{dpi}, callBack);
    }

    /**
     * The request has no content; any result comes only through the frame passed to the callback.
     */
    public void getCameraArgs(SocketCallBack callBack) {
        send(CMD_CAMERA_ARGS, null, callBack);
    }

    public void setEV(byte ev, SocketCallBack callBack) {
        send(CMD_EV, new byte[]{ev}, callBack);
    }

    public void setWB(byte wb, SocketCallBack callBack) {
        send(CMD_WB, new byte[]{wb}, callBack);
    }

    public void setISO(byte iso, SocketCallBack callBack) {
        send(CMD_ISO, new byte[]{iso}, callBack);
    }

    /*============== 云台 ==============*/

    /** 云台转动：俯仰与航向速度（低字节在前） */
    public void adjustGimbal(short pitch, short yaw, SocketCallBack callBack) {
        send(CMD_GIMBAL_ADJUST, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(pitch).putShort(yaw).array(), callBack);
    }

    public void stopGimbal(SocketCallBack callBack) {
        send(CMD_GIMBAL_STOP, null, callBack);
    }

    public void setGimbalPitchAngle(byte angle, SocketCallBack callBack) {
        send(CMD_GIMBAL_PITCH, new byte[]{angle}, callBack);
    }

    public void setGimbalYawAngle(short angle, SocketCallBack callBack) {
        send(CMD_GIMBAL_YAW, ByteUtilsLowBefore.short2byte(angle), callBack);
    }

    /*============== 固件升级 ==============*/

    public void setImgSet(byte type, byte value, SocketCallBack callBack) {
        send(CMD_IMG_SET, new byte[]{type, value}, callBack);
    }

    /** 对频ID */
    public void sendFrequencyID(byte[] id, SocketCallBack callBack) {
        send(CMD_FREQUENCY_ID, id, callBack);
    }

    /** 通知飞机翻转（进入升级链路） */
    public void notifyPlaneReverse(SocketCallBack callBack) {
        send(CMD_PLANE_REVERSE, null, callBack);
    }

    public void updateBattery(SocketCallBack callBack) {
        send(CMD_UPDATE_BATTERY, null, callBack);
    }

    /**
     * Same command as the no-argument form but with the MD5 bytes as content; a null md5 sends an
     * empty body, just like that overload.
     */
    public void updateBattery(SocketCallBack callBack, byte[] md5) {
        send(CMD_UPDATE_BATTERY, md5, callBack);
    }

    public void updateHolder(SocketCallBack callBack) {
        send(CMD_UPDATE_HOLDER, null, callBack);
    }

    public void updateHolder(SocketCallBack callBack, byte[] md5) {
        send(CMD_UPDATE_HOLDER, md5, callBack);
    }

    /** 飞控升级：版本号与MD5（可为null） */
    public void sendUpdateFM(byte bigVersion, byte smallVersion, byte[] md5, SocketCallBack callBack) {
        // The content is major version, minor version, then the MD5 bytes if any; with a null md5
        // it is just the 2 version bytes.
        int n = md5 == null ? 0 : md5.length;
        byte[] content = new byte[2 + n];
        content[0] = bigVersion;
        content[1] = smallVersion;
        if (n > 0) {
            System.arraycopy(md5, 0, content, 2, n);
        }
        send(CMD_UPDATE_FM, content, callBack);
    }

    public void sendUpdateOTA(long version, SocketCallBack callBack) {
        sendUpdateOTA(version, null, callBack);
    }

    public void sendUpdateOTA(long version, byte[] md5, SocketCallBack callBack) {
        int n = md5 == null ? 0 : md5.length;
        // The version goes out as a little-endian 8-byte long, followed by the MD5 bytes when
        // present.
        ByteBuffer buffer = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN).putLong(version);
        if (n > 0) {
            buffer.put(md5);
        }
        send(CMD_UPDATE_OTA, buffer.array(), callBack);
    }

    public void startComputeStickUpgrade(String version, SocketCallBack callBack) {
        startComputeStickUpgrade(version, null, callBack);
    }

    /** 计算棒升级：版本号文本，0，MD5（可为null） */
    public void startComputeStickUpgrade(String version, byte[] md5, SocketCallBack callBack) {
        // The separator is the zero byte left by array initialisation. For example, "1.2" plus a
        // 16-byte MD5 gives 20 bytes with the zero at index 3; a null version leaves the zero byte
        // first.
        byte[] versionBytes = version == null ? new byte[0] : version.getBytes(StandardCharsets.UTF_8);
        int n = md5 == null ? 0 : md5.length;
        byte[] content = new byte[versionBytes.length + 1 + n];
        System.arraycopy(versionBytes, 0, content, 0, versionBytes.length);
        if (n > 0) {
            System.arraycopy(md5, 0, content, versionBytes.length + 1, n);
        }
        send(CMD_COMPUTE_STICK_UPGRADE, content, callBack);
    }
}
