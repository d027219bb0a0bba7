/*
 * Wraps the shared communication link with typed camera and gimbal commands. Each method turns an
 * enum into its byte key, sends it, and adapts the link's byte result code into a setting or
 * control listener. Result code 0 means success, every other code goes to the failure callback,
 * and the reply frame itself is never read. Continuous gimbal movement passes no callback, so
 * adjustGimal and stopGimal report nothing.
 */
package com.evralix.api.gimbal;

import com.evralix.api.GduControlManager;
import com.evralix.api.GduSettingManager;
import com.evralix.api._enum.EvValue;
import com.evralix.api._enum.ISO_Value;
import com.evralix.api._enum.PhotoDpi;
import com.evralix.api._enum.VideoDpi;
import com.evralix.api._enum.WB_Value;
import com.evralix.drone.PreviewResolution;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;

/**
 * 云台与相机的基本命令：每个设置发送给飞机，应答结果码0为成功，其余（包括无应答）为失败
 */
public class Gimbal {

    /**
     * Protected so that subclasses such as GimbalEIW send through the same link. The link is used
     * as given, and GduDroneApi returns null before init, so building this too early makes the
     * first command fail.
     */
    protected GduCommunication mGduCommunication;

    public Gimbal(GduCommunication gduCommunication) {
        mGduCommunication = gduCommunication;
    }

    /**
     * 设置视频质量
     */
    public void setVideoDpi(VideoDpi videoDpi, GduSettingManager.OnSettingListener onSettingListener) {
        // Only the enum's key is sent; for example, V4K sends byte 2.
        mGduCommunication.setVideoDpi(videoDpi.getKey(), settingCallBack(onSettingListener));
    }

    /**
     * 设置预览分辨率
     */
    public void setPreViewDpi(PreviewResolution preViewDpi, GduSettingManager.OnSettingListener listener) {
        mGduCommunication.setPreviewDpi(preViewDpi.getKey(), settingCallBack(listener));
    }

    /**
     * 设置照片分辨率
     */
    public void setPhotoDpi(PhotoDpi photoDpi, GduSettingManager.OnSettingListener onSettingListener) {
        mGduCommunication.setPhotoDpi(photoDpi.getKey(), settingCallBack(onSettingListener));
    }

    /**
     * 获取相机参数
     */
    public void getCameraArgs(GduSettingManager.OnSettingListener onSettingListener) {
        // The listener learns only success or failure, with value 0. The camera arguments carried
        // in the reply frame are not passed on.
        mGduCommunication.getCameraArgs(settingCallBack(onSettingListener));
    }

    public void setEV(EvValue evValue, GduSettingManager.OnSettingListener onSettingListener) {
        mGduCommunication.setEV(evValue.getKey(), settingCallBack(onSettingListener));
    }

    public void setWB(WB_Value wbValue, GduSettingManager.OnSettingListener onSettingListener) {
        mGduCommunication.setWB(wbValue.getKey(), settingCallBack(onSettingListener));
    }

    public void setISO(ISO_Value isoValue, GduSettingManager.OnSettingListener onSettingListener) {
        mGduCommunication.setISO(isoValue.getKey(), settingCallBack(onSettingListener));
    }

    /**
     * 云台转动，直到stopGimal
     */
    public void adjustGimal(short pitchAngle, short yawAngle) {
        // Passes no callback, so the caller gets no confirmation either way.
        mGduCommunication.adjustGimbal(pitchAngle, yawAngle, null);
    }

    public void stopGimal() {
        mGduCommunication.stopGimbal(null);
    }

    /**
     * Pitch is a byte here while yaw takes a short, so pitch values must fit in -128 to 127.
     */
    public void setGimbalPitchAngle(byte pitchAngle, GduControlManager.OnControlListener onControlListener) {
        mGduCommunication.setGimbalPitchAngle(pitchAngle, controlCallBack(onControlListener));
    }

    public void setGimbalYawAngle(short yawAngle, GduControlManager.OnControlListener onControlListener) {
        mGduCommunication.setGimbalYawAngle(yawAngle, controlCallBack(onControlListener));
    }

    private SocketCallBack settingCallBack(GduSettingManager.OnSettingListener onSettingListener) {
        return new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame frame) {
                // Success always passes 0 as the value rather than anything from the frame. The
                // listener is called without a null check, so it must be non-null.
                if (code == 0) {
                    onSettingListener.onSetSucceed(0);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        };
    }

    private SocketCallBack controlCallBack(GduControlManager.OnControlListener onControlListener) {
        return new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame frame) {
                // Uses the same code check as settingCallBack, and the listener must likewise be
                // non-null because it is invoked directly.
                if (code == 0) {
                    onControlListener.onControlSucceed();
                } else {
                    onControlListener.onControlFailed();
                }
            }
        };
    }
}
