/*
 * Switches obstacle avoidance on or off and relays its periodic frames to one listener.
 * toggleBarrierSystem sends obstacleALG and answers the listener straight from the ack callback.
 * Frames registered under key 55 are decoded on arrival and posted to a Looper-bound Handler as a
 * distance in metres and a weak-light signal. onDestroy removes that registration.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;

import com.evralix.drone.SwitchType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.util.ByteUtilsLowBefore;

/**
 * 避障系统相关管理类
 */

public class GduBarrierSystemManager {

    /**
     * Message.what codes used only between detectionListener and mHandler.
     */
    private final int OBSTACLE_DISTANCE_CHANGE = 1;
    private final int OBSTACLE_LIGHT_WEAK = 2;

    private OnBarrierSystemListener mOnBarrierSystemListener;
    private GduDroneApi mGduDroneApi;
    private GduCommunication mGduCommunication;
    private Handler mHandler;

    public GduBarrierSystemManager() {
        mGduDroneApi = GduDroneApi.getInstance();
        mGduCommunication = mGduDroneApi.getGduCommunication();
        initCallBack();
        initHandler();
    }

    public void setOnBarrierSystemListener(OnBarrierSystemListener listener) {
        mOnBarrierSystemListener = listener;
    }

    /**
     * 切换避障系统的开关状态
     *
     * @param isOpen
     */
    public void toggleBarrierSystem(final boolean isOpen) {
        // The listener is called directly inside the ack callback, not through mHandler, so it
        // runs on whatever thread delivers the ack.
        mGduCommunication.obstacleALG(isOpen, SwitchType.OBSTACLE_TYPE_MAIN, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame bean) {
                if (mOnBarrierSystemListener == null) {
                    return;
                }
                if (code != 0 || bean == null) {
                    if (isOpen) {
                        mOnBarrierSystemListener.onBarrierSystemOpen(false);
                    } else {
                        mOnBarrierSystemListener.onBarrierSystemClose(false);
                    }
                    return;
                }
                // Past the guard above, code can only be 0, which the switch maps to success.
                boolean isSucceed = false;
                switch (code) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        isSucceed = true;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        isSucceed = false;
                        break;
                }
                if (isSucceed) {
                    if (isOpen) {
                        mOnBarrierSystemListener.onBarrierSystemOpen(true);
                    } else {
                        mOnBarrierSystemListener.onBarrierSystemClose(true);
                    }
                } else {
                    if (isOpen) {
                        mOnBarrierSystemListener.onBarrierSystemOpen(false);
                    } else {
                        mOnBarrierSystemListener.onBarrierSystemClose(false);
                    }
                }
            }
        });
    }

    /**
     * Registers the periodic obstacle receiver under key 55; onDestroy removes it by the same key,
     * so the two must change together.
     */
    public void initCallBack() {
        if (mGduCommunication == null) {
            return;
        }
        //智能避障信息
        mGduCommunication.addCycleACKCB((byte) 55, detectionListener);
    }

    private void initHandler() {
        // Handler() binds to the constructing thread's Looper, so distance and light events reach
        // the listener on that thread; while the listener is null they are dropped.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case OBSTACLE_DISTANCE_CHANGE:
                        if (mOnBarrierSystemListener == null) {
                            return;
                        }
                        mOnBarrierSystemListener.onDistanceChange((Float) msg.obj);
                        break;
                    case OBSTACLE_LIGHT_WEAK:
                        if (mOnBarrierSystemListener == null) {
                            return;
                        }
                        mOnBarrierSystemListener.onLightWeak();
                        break;
                }
            }
        };
    }

    private SocketCallBack detectionListener = new SocketCallBack() {
        @Override
        public void callBack(byte code, GduFrame bean) {
            if (bean == null || bean.frame_content == null) {
                return;
            }

            if (mHandler != null) {
                float distance;
                // The distance is a short in centimetres read at offset 9 and turned into metres,
                // so 250 becomes 2.5f. It is boxed into a Float for msg.obj and unboxed in the
                // handler. A frame too short for that offset throws out of this callback, since
                // nothing here catches it.
                short distanceCm = ByteUtilsLowBefore.byte2short(bean.frame_content, 9);
                distance = distanceCm * 1.0F / 100.0F;
                mHandler.obtainMessage(OBSTACLE_DISTANCE_CHANGE, distance)
                        .sendToTarget();
            }

            // A distance is posted for every frame, weak-light ones included; type 5 additionally
            // posts OBSTACLE_LIGHT_WEAK.
            byte type = bean.frame_content[0];
            // 5 表示光线偏弱
            if (type == 5 && mHandler != null) {
                mHandler.sendEmptyMessage(OBSTACLE_LIGHT_WEAK);
            }
        }
    };

    /**
     * 内存资源释放
     */
    public void onDestroy() {
        // Only the receiver is removed; messages already queued on mHandler still reach the
        // listener.
        if (mGduCommunication == null) {
            return;
        }
        mGduCommunication.removeCycleACKCB((byte) 55);
    }

    public interface OnBarrierSystemListener {
        /**
         * 障碍物距离改变
         *
         * @param fDistance 显示为m
         */
        void onDistanceChange(float fDistance);

        /**
         * 光线偏弱
         */
        void onLightWeak();

        /**
         * 障碍物系统打开成功或失败
         *
         * @param isSucceed
         */
        void onBarrierSystemOpen(boolean isSucceed);

        /**
         * 障碍物系统关闭成功或失败
         *
         * @param isSucceed
         */
        void onBarrierSystemClose(boolean isSucceed);
    }
}
