/*
 * Relays RTK differential corrections between an NTRIP network service and the drone link. GGA
 * frames from the drone go to the server once it connects, and RTCM bytes from the server pass
 * through an RTCMPackager before being sent to the drone. Callbacks from the link, the network
 * service and the packager post message codes to one Handler, which updates mConnectStatus and
 * calls the OnRtkListener. A one-second Timer watches for RTCM silence and either posts a
 * reconnect or gives up once the retry count is spent. connetDroneRTK sends the server credentials
 * to the drone as JSON, and 4G status frames then report the drone's own connection.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evralix.api.rtk.NetWorkServiceNtrip;
import com.evralix.api.rtk.RTCMPackager;
import com.evralix.api.rtk.UtilNtrip;
import com.evralix.drone.RTKNetConnectStatus;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.DataUtil;
import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.RonLog2FileGGA;
import com.evralix.util.logs.RonLog2FileRTCM;
import com.evralix.util.logs.RonLog2FileRTCM1;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GduRtkManager {
    private static GduRtkManager mGduRtkManager;
    private GduCommunication mGduCommunication;
    private NetWorkServiceNtrip mNetWorkServiceNtrip;
    private RTCMPackager mRTCMPackager;
    private boolean isConnectServer;
    private byte[] mCurrentRTCMDatas;
    private byte[] mCurrentGGADatas;
    private RTKNetConnectStatus mConnectStatus;
    private Handler mHandler;
    /**
     * Message codes posted to mHandler from callback and timer threads, so that listener calls and
     * most state changes happen inside handleMessage.
     */
    private final int GGA_GOT = 1, RTCM_GOT = 2, SERVER_CONNECT_FAILED = 3, SERVER_CONNECT_SUCCEED = 4,
            RTK_TYPE_SET_SUCCEED = 5, RTK_TYPE_SET_FAILED = 6, REQUEST_GGA_SUCCEED = 7,
            REQUEST_GGA_FAILED = 8, RTK_PARAM_SEND_SUCCEED = 9, RTK_PARAM_SEND_FAILED = 10,
            RTK_DRONE_STATUS_UPDATE = 11, RECONNECT = 12;
    private Timer mTimeoutTimer;
    /**
     * Set by getRTCMData when a request starts; the timer waits 9 s past it before any retry or
     * give-up, so each reconnect opens a fresh 9 s window.
     */
    private long mLastQueryTime;
    /**
     * Starts at 0, so before the first RTCM packet the silence tests in the timer always pass;
     * RTCM_GOT refreshes it.
     */
    private long mLastReceiveRTCMDataTime;
    private OnRtkListener mOnRtkListener;
    private OnRTKTypeSetListener mOnRTKTypeSetListener;
    /**
     * Arms the timeout timer; set by getRTCMData, cleared by closeNetRTK and by the give-up
     * branch.
     */
    private boolean isStartQuery;
    /** 当前是否是主动重连状态 */
    private boolean isReconnect;
    /** 当前的重联次数 */
    private int mReconnectTime;
    /** rtk 连接信息 */
    private String mIP, mPort, mMountPoint, mAccount, mPassword;
    /**
     * Make droneRTKStatusUpdate report each drone-side stage once; connetDroneRTK clears both
     * before sending parameters.
     */
    private boolean isDroneRTKConnected = false, isDroneRTKComminuted = false;

    public static GduRtkManager getInstance() {
        // A manager built before GduDroneApi.init has no communication object; build it again.
        if (mGduRtkManager == null || mGduRtkManager.mGduCommunication == null) {
            mGduRtkManager = new GduRtkManager();
        }
        return mGduRtkManager;
    }

    /**
     * The NTRIP service and packager are built before addListener registers on them; the handler
     * and timer come last.
     */
    private GduRtkManager() {
        mGduCommunication = GduDroneApi.getInstance().getGduCommunication();
        // Without a communication object every other field stays null, and the next getInstance
        // builds a new instance.
        if (mGduCommunication == null) return;
        mNetWorkServiceNtrip = new NetWorkServiceNtrip();
        mConnectStatus = RTKNetConnectStatus.DISCONNECT;
        mRTCMPackager = new RTCMPackager();
        addListener();
        initHandler();
        initTimeoutTimer();
    }

    /** 初始化超时任务 */
    private void initTimeoutTimer() {
        mTimeoutTimer = new Timer();
        // Runs on the Timer's own thread every second after a one-second delay, reading and
        // writing fields that handleMessage also touches.
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer acts only in the three connection states; while the status is
                // DISCONNECT or a failure value, as before the first server connection, it neither
                // retries nor gives up.
                if (isStartQuery && (mConnectStatus == RTKNetConnectStatus.CONNECTED || mConnectStatus == RTKNetConnectStatus.SERVER_CONNECTED || mConnectStatus == RTKNetConnectStatus.SERVER_COMMUNICATE)) {
                    // Trace with no RTCM arriving: each tick after a 9 s gap since the last query
                    // bumps mReconnectTime and posts RECONNECT, whose getRTCMData resets
                    // mLastQueryTime; after the seventh retry the count is 7, so the next 9 s gap,
                    // with over 16 s of silence, takes the give-up branch.
                    long currentTime = System.currentTimeMillis();
                    // 判断时间为9 秒
                    if (currentTime - mLastQueryTime > 9000 && mReconnectTime > 6 && (currentTime - mLastReceiveRTCMDataTime) > 16000) {
                        // 重联次数超过6次，并且超过16秒未收到RTCM 数据
                        isConnectServer = false;
                        isStartQuery = false;
                        mReconnectTime = 0;
                        // CONNECT_FAILED and the cleared isStartQuery keep later ticks idle until
                        // connectRTK starts a new request.
                        mConnectStatus = RTKNetConnectStatus.CONNECT_FAILED;
                        if (mOnRtkListener != null) {
                            mOnRtkListener.onDisConnect();
                        }
                        if (mNetWorkServiceNtrip != null) {
                            mNetWorkServiceNtrip.close();
                        }

                    } else if (currentTime - mLastQueryTime > 9000 && mReconnectTime <= 6 && (currentTime - mLastReceiveRTCMDataTime) > 9000) {
                        // The retry runs as RECONNECT on the handler thread, but onReconnect is
                        // called here on the timer thread, and only when mHandler exists.
                        isReconnect = true;
                        mReconnectTime++;
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(RECONNECT);
                            if (mOnRtkListener != null) {
                                mOnRtkListener.onReconnect();
                            }
                        }
                    }

                }
            }
        }, 1000, 1000);
    }

    /** 连接手机网络RTK */
    public void connectRTK() {
        // Gives each user-started connection a fresh retry count for the timer.
        mReconnectTime = 0;
        if (GlobalVariable.sRTKType != 2) {
            // RTK 设置错误
            if (mOnRtkListener != null) {
                mOnRtkListener.onConnectFailed(RTKNetConnectStatus.RTK_TYPE_ERROR);
            }
            return;
        }
        // Only droneFlyState 1 allows the request; any other value reports FORBID_CONNECT and
        // starts nothing.
        if (GlobalVariable.droneFlyState == 1) {
            isReconnect = false;
            RonLog2FileGGA.getSingle().saveData("网络连接RTK请求");
            getRTCMData();
        } else if (mOnRtkListener != null) {
            mOnRtkListener.onConnectFailed(RTKNetConnectStatus.FORBID_CONNECT);
        }
    }

    /** 设置飞机RTK 连接信息 */
    public void connetDroneRTK() {
        // The five fields come from initRTK; any null or empty one ends the call with
        // CONNECT_FAILED before anything is sent.
        if (TextUtils.isEmpty(mIP) || TextUtils.isEmpty(mPort) || TextUtils.isEmpty(mAccount) || TextUtils.isEmpty(mPassword) || TextUtils.isEmpty(mMountPoint)) {

            if (mOnRtkListener != null) {
                mOnRtkListener.onConnectFailed(RTKNetConnectStatus.CONNECT_FAILED);
            }
            return;
        }
        // 判断RTK 类型 (飞机RTK 回调信息处理)
        if (GlobalVariable.sRTKType != 1) {
            // RTK 设置错误
            if (mOnRtkListener != null) {
                mOnRtkListener.onConnectFailed(RTKNetConnectStatus.RTK_TYPE_ERROR);
            }
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", mAccount);
            json.put("pw", mPassword);
            json.put("ip", mIP);
            // The port goes out as a JSON number, so "2101" becomes 2101; a non-integer string
            // throws NumberFormatException, handled below.
            json.put("port", Integer.parseInt(mPort));
            json.put("mp", mMountPoint);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // 端口不是整数
            if (mOnRtkListener != null) {
                mOnRtkListener.onConnectFailed(RTKNetConnectStatus.CONNECT_FAILED);
            }
            return;
        }
        String value = json.toString();
        if (TextUtils.isEmpty(value)) {
            if (mOnRtkListener != null) {
                mOnRtkListener.onConnectFailed(RTKNetConnectStatus.CONNECT_FAILED);
            }
            return;
        }
        // Cleared before sending, so that the next 4G status frames report server connection and
        // communication afresh for this attempt.
        isDroneRTKConnected = false;
        isDroneRTKComminuted = false;
        mGduCommunication.setDroneRTKParam(value.getBytes(), new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame gduFrame) {
                if (code == 0) {
                    // The result is moved to the handler, where only a failure reaches the
                    // listener; success is silent.
                    mHandler.sendEmptyMessage(RTK_PARAM_SEND_SUCCEED);
                } else {
                    mHandler.sendEmptyMessage(RTK_PARAM_SEND_FAILED);
                }
            }
        });

    }

    /** 请求GGA数据 */
    private void requestGGA() {
        mGduCommunication.requestGGA((byte) 1, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame gduFrame) {
                if (code == 0) {
                    mHandler.sendEmptyMessageDelayed(REQUEST_GGA_SUCCEED, 500);
                } else {
                    mHandler.sendEmptyMessage(REQUEST_GGA_FAILED);
                }
            }
        });
    }

    /** 重联RTK */
    private void reConnect() {
        // Closing first ends the old NTRIP session before getRTCMData opens a new one and restarts
        // the 9 s window.
        RonLog2FileRTCM1.getSingle().saveData(" reConnect ");
        if (mNetWorkServiceNtrip != null) {
            mNetWorkServiceNtrip.close();
        }
        getRTCMData();
    }

    /** 初始化RTK 连接信息 */
    public void initRTK(String ip, String port, String id, String password, String mountPoint) {
        // Stores the parameters in the network service for getRTCMData and in fields for
        // connetDroneRTK; mountPoint must be non-null because equals is called on it.
        mNetWorkServiceNtrip.initParameter(ip, port, id, password, mountPoint);
        mIP = ip;
        mPort = port;
        mMountPoint = mountPoint;
        mAccount = id;
        mPassword = password;
        if (mRTCMPackager != null) {
            // The mount point RTCM32_GGB turns packing on and any other turns it off; isPack can
            // override this later.
            if (mountPoint.equals("RTCM32_GGB")) {
                mRTCMPackager.isPack(true);
            } else {
                mRTCMPackager.isPack(false);
            }
        }
    }

    /** 是否对RTCM 数据进行打包处理 */
    public void isPack(boolean isPack) {
        if (mRTCMPackager != null) {
            mRTCMPackager.isPack(isPack);
        }
    }

    /** 设置RTK 类型 */
    public void setRTKType(byte type, OnRTKTypeSetListener onRTKTypeSetListener) {
        mOnRTKTypeSetListener = onRTKTypeSetListener;
        // Any type other than 2 stops the phone-side NTRIP session before the drone is told,
        // without notifying OnRtkListener.
        if (type != 2) {
            // 如果不为手机网络RTK 则立即关闭连接
            closeNetRTK();
        }
        // The outcome is posted to the handler, which calls onSet on the listener stored above; a
        // later call replaces that listener.
        mGduCommunication.setRTKType(type, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame gduFrame) {
                if (code == 0) {
                    mHandler.sendEmptyMessage(RTK_TYPE_SET_SUCCEED);
                } else {
                    mHandler.sendEmptyMessage(RTK_TYPE_SET_FAILED);
                }
            }
        });
    }

    /** 初始化handler */
    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread that builds the manager, so
        // every case below runs there, in posting order.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GGA_GOT:
                        // GGA goes out only after onServerConnected has set isConnectServer, and
                        // only when the frame holds at least 30 bytes; earlier frames are dropped,
                        // and the latest one is resent on SERVER_CONNECT_SUCCEED.
                        if (mNetWorkServiceNtrip != null && isConnectServer && mCurrentGGADatas.length >= 30) {
                            RonLog2FileGGA.getSingle().saveData(new String(mCurrentGGADatas));
                            mNetWorkServiceNtrip.addGGAData(mCurrentGGADatas);
                        }
                        break;
                    case RTCM_GOT:
                        byte[] datas = (byte[]) msg.obj;
                        // This case sets the status to SERVER_COMMUNICATE, so onCommunicate fires
                        // for the first RTCM packet after each server connection.
                        if (mOnRtkListener != null && mConnectStatus != RTKNetConnectStatus.SERVER_COMMUNICATE) {
                            mOnRtkListener.onCommunicate();
                        }
                        RonLog2FileRTCM1.getSingle().saveData("RTCM_GOT " + datas.length);
                        mConnectStatus = RTKNetConnectStatus.SERVER_COMMUNICATE;
                        // The packet goes to the drone with no result callback, so a failed upload
                        // is not reported.
                        sendRTCM2Drone(datas, null);
                        // Feeds the silence checks in the timeout timer; data flowing again restores
                        // the retry budget.
                        mLastReceiveRTCMDataTime = System.currentTimeMillis();
                        mReconnectTime = 0;
                        break;
                    case SERVER_CONNECT_FAILED:
                        // 服务器连接失败
                        if (mOnRtkListener != null) {
                            // onConnectFailed set mConnectStatus before posting, so listeners see
                            // SERVER_UNAUTHORIZED for a 401 and CONNECT_FAILED otherwise.
                            mOnRtkListener.onConnectFailed(mConnectStatus);
                        }
                        break;
                    case SERVER_CONNECT_SUCCEED:
                        if (mOnRtkListener != null) {
                            mOnRtkListener.onServerConnected();
                        }
                        // SERVER_CONNECTED puts the state in the timer's watch set, so silence
                        // from here on can trigger retries.
                        mConnectStatus = RTKNetConnectStatus.SERVER_CONNECTED;
                        // 再发送一次 GGA 信息
                        if (mNetWorkServiceNtrip != null && isConnectServer && mCurrentGGADatas != null) {
                            mNetWorkServiceNtrip.addGGAData(mCurrentGGADatas);
                        }
                        break;
                    case RTK_TYPE_SET_FAILED:
                        if (mOnRTKTypeSetListener != null) {
                            mOnRTKTypeSetListener.onSet(false);
                        }
                        break;
                    case RTK_TYPE_SET_SUCCEED:
                        if (mOnRTKTypeSetListener != null) {
                            mOnRTKTypeSetListener.onSet(true);
                        }
                        break;
                    case REQUEST_GGA_FAILED:
                        if (mOnRtkListener != null) {
                            mOnRtkListener.onConnectFailed(RTKNetConnectStatus.GGA_GOT_FAILED);
                        }
                        break;
                    case REQUEST_GGA_SUCCEED:
                        break;
                    case RTK_PARAM_SEND_FAILED:
                        if (mOnRtkListener != null) {
                            mOnRtkListener.onConnectFailed(RTKNetConnectStatus.CONNECT_FAILED);
                        }
                        break;
                    case RTK_PARAM_SEND_SUCCEED:
                        break;
                    case RTK_DRONE_STATUS_UPDATE:
                        // Posted after each 4G status frame; droneRTKStatusUpdate keeps its
                        // reports to one per stage.
                        droneRTKStatusUpdate();
                        break;
                    case RECONNECT:
                        reConnect();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /** 更新飞机RTK 状态 */
    private void droneRTKStatusUpdate() {
        if (mOnRtkListener == null) {
            return;
        }
        // A value of 4 in the fourth status byte triggers onServerConnected and 1 in the fifth
        // triggers onCommunicate; the flags limit each call to the first matching frame.
        if (GlobalVariable.sFourthGStatus._4g_net_visit_qianxun == 4 && !isDroneRTKConnected) {
            isDroneRTKConnected = true;
            mOnRtkListener.onServerConnected();
        }
        if (GlobalVariable.sFourthGStatus._4g_net_send_rtk_data == 1 && !isDroneRTKComminuted) {
            isDroneRTKComminuted = true;
            mOnRtkListener.onCommunicate();
        }
    }

    /** 添加 4g 协议回调 */
    private void add4GInfoCallback() {
        if (mGduCommunication != null) {
            // 飞机4G 信息回调
            mGduCommunication.addCycleACKCB((short) 0x1B, new SocketCallBack() {
                @Override
                public void callBack(byte code, GduFrame gduFrame) {
                    // At least 8 content bytes are required: bytes 0 to 5 are copied as single
                    // values and bytes 6 and 7 form the signal-quality short, so a shorter frame
                    // is ignored whole.
                    if (gduFrame != null && gduFrame.frame_content.length > 7) {
                        // 模组PDP激活情况
                        GlobalVariable.sFourthGStatus._4g_module_pdp_active = gduFrame.frame_content[0];
                        // 模组启动状态
                        GlobalVariable.sFourthGStatus._4g_module_start_status = gduFrame.frame_content[1];
                        // 模组网络状态
                        GlobalVariable.sFourthGStatus._4g_module_network_status = gduFrame.frame_content[2];
                        // 是否连上千寻服务器
                        GlobalVariable.sFourthGStatus._4g_net_visit_qianxun = gduFrame.frame_content[3];
                        // 4g 模组是否向飞机发送RTCM 数据
                        GlobalVariable.sFourthGStatus._4g_net_send_rtk_data = gduFrame.frame_content[4];
                        // 当前网络状态
                        GlobalVariable.sFourthGStatus._4g_net_status = gduFrame.frame_content[5];
                        // 当前信号质量
                        GlobalVariable.sFourthGStatus._4g_signal_quality = ByteUtilsLowBefore.byte2short(gduFrame.frame_content, 6);
                        // The frame is parsed on the communication callback thread; only the
                        // listener reporting is moved to the handler.
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(RTK_DRONE_STATUS_UPDATE);
                        }
                    }
                }
            });
        }
    }

    public void setOnRtkListener(OnRtkListener onRtkListener) {
        mOnRtkListener = onRtkListener;
    }

    /** 获取当前连接的状态 */
    public RTKNetConnectStatus getConnectStatus() {
        // Starts as DISCONNECT; moves to SERVER_CONNECTED and SERVER_COMMUNICATE on the handler,
        // to failure values on NTRIP failure or timer give-up, and back to DISCONNECT in
        // closeNetRTK.
        return mConnectStatus;
    }

    /** 向服务器请求差分数据 */
    private void getRTCMData() {
        // Starting a request also arms the timer and opens its 9 s window; reConnect reuses this
        // after closing the old session.
        mNetWorkServiceNtrip.getDifferentialData();
        isStartQuery = true;
        mLastQueryTime = System.currentTimeMillis();
    }

    /** 发送GGA 数据到服务器 */
    private void sendGGAData() {
        mNetWorkServiceNtrip.addGGAData(UtilNtrip.getGGA().getBytes());
    }

    /** 上传RTCM 数据到飞机 */
    private void sendRTCM2Drone(byte[] datas, SocketCallBack socketCallBack) {
        // The RTCM_GOT case passes a null callback.
        mGduCommunication.sendRTCM2Drone(datas, socketCallBack);
    }

    /** 添加监听 */
    private void addListener() {
        if (mGduCommunication == null) return;
        add4GInfoCallback();
        mGduCommunication.addCycleACKCB((byte) 0xAE, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame gduFrame) {
                if (code == 0 && gduFrame != null) {
                    // Frames are stored only while satellite_drone is below 70; the array is kept
                    // by reference and read when GGA_GOT is handled, so a newer frame may be the
                    // one sent.
                    if (gduFrame.frame_content != null && GlobalVariable.satellite_drone < 70) {
                        mCurrentGGADatas = gduFrame.frame_content;
                        if (mHandler != null && mCurrentGGADatas != null) {
                            mHandler.sendEmptyMessage(GGA_GOT);
                        }
                    }
                }
            }
        });

        mNetWorkServiceNtrip.setOnNtripListener(new NetWorkServiceNtrip.OnNtripListener() {
            @Override
            public void onRTCMGot(byte[] bytes, int length) {
                byte[] temp;
                if (mRTCMPackager != null && bytes != null) {
                    // Only the first length bytes are copied, so the packager gets an array sized
                    // to the data actually read.
                    temp = new byte[length];
                    System.arraycopy(bytes, 0, temp, 0, length);
                    mRTCMPackager.addRawDatas(temp);
                    RonLog.LogD("test length " + length);
                    RonLog2FileRTCM.getSingle().saveData(" onRTCMGot raw " + length);
                }
            }

            @Override
            public void onServerConnected() {
                isConnectServer = true;
                mHandler.sendEmptyMessage(SERVER_CONNECT_SUCCEED);
            }

            @Override
            public void onConnectFailed(int error) {
                isConnectServer = false;
                // An error of 401 maps to SERVER_UNAUTHORIZED; the status is set here, before the
                // message, so the handler reports it.
                if (error == 401) {
                    mConnectStatus = RTKNetConnectStatus.SERVER_UNAUTHORIZED;
                } else {
                    mConnectStatus = RTKNetConnectStatus.CONNECT_FAILED;
                }
                mHandler.sendEmptyMessage(SERVER_CONNECT_FAILED);
            }
        });

        mRTCMPackager.setOnRTCMPackListener(new RTCMPackager.OnRTCMPackListener() {
            @Override
            public void onRTCMPack(byte[] bytes) {
                // Kept even when empty; a null or empty packet is then dropped without a message.
                mCurrentRTCMDatas = bytes;
                if (bytes == null || bytes.length == 0) {
                    return;
                }
                int length = bytes.length;
                byte[] tempBytes = new byte[length];
                System.arraycopy(bytes, 0, tempBytes, 0, length);
                // The message carries its own copy, so later changes to the array handed in by the
                // packager do not reach the upload.
                Message message = new Message();
                message.obj = tempBytes;
                message.what = RTCM_GOT;
                mHandler.sendMessage(message);
            }
        });
    }

    /** 移除监听 */
    private void removeCallback() {
        // Only the 0xAE GGA callback is removed; the 0x1B status callback and the NTRIP and
        // packager listeners stay registered.
        mGduCommunication.removeCycleACKCB((byte) 0xAE);
    }

    /** 移除所有监听 */
    public void removeListener() {
        removeCallback();
        if (mOnRtkListener != null) {
            mOnRtkListener = null;
        }
    }

    /** 关闭RTK 连接 */
    public void closeRTK() {
        // Unlike closeNetRTK, this also stops the packager and tells the listener through
        // onDisConnect.
        closeNetRTK();
        // 打包线程在下次收到数据时重新启动
        if (mRTCMPackager != null) {
            mRTCMPackager.stop();
        }
        if (mOnRtkListener != null) {
            mOnRtkListener.onDisConnect();
        }
    }

    public void closeNetRTK() {
        // Clearing isStartQuery and setting DISCONNECT both keep the timer from retrying after the
        // close.
        isConnectServer = false;
        isStartQuery = false;
        mConnectStatus = RTKNetConnectStatus.DISCONNECT;
        if (mNetWorkServiceNtrip != null) {
            mNetWorkServiceNtrip.close();
        }
    }

    /** 拼接数据的十六进制字符串 */
    private void printData(String type, byte[] datas) {
        StringBuilder sb = new StringBuilder();
        for (byte data : datas) {
            sb.append(DataUtil.byte2Hex(data) + ",");
        }
    }

    /**
     * Most callbacks run on the handler thread; onReconnect and the give-up onDisConnect run on
     * the timer thread, and the failures reported directly by connectRTK and connetDroneRTK, like
     * closeRTK's onDisConnect, run on the caller's thread.
     */
    public interface OnRtkListener {
        /** 服务器连接成功 */
        void onServerConnected();

        /** 重新连接 */
        void onReconnect();

        /** 飞机与RTK 通信是否正常 */
        void onCommunicate();

        /** 断开连接 */
        void onDisConnect();

        /** 连接失败 */
        void onConnectFailed(RTKNetConnectStatus status);

    }

    /**
     * onSet receives true when the setRTKType send callback returned code 0 and false otherwise,
     * and runs on the handler thread.
     */
    public interface OnRTKTypeSetListener {
        void onSet(boolean isSucceed);
    }

}
