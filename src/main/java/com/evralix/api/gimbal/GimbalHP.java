/*
 * Camera commands for one gimbal type built on GimbalEIW. The photo-interval, shoot, stop and
 * mode-switch methods each send one command through the inherited mGduCommunication. Each one
 * passes a SocketCallBack that, when the reply arrives, calls onSetSucceed(0) for code 0 and
 * onSetFailed for any other code. None of them returns a result directly, so callers learn the
 * outcome only through the listener.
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
import com.evralix.util.ByteUtilsLowBefore;

public class GimbalHP extends GimbalEIW {

    /**
     * The communication object goes to the superclass, and the inherited mGduCommunication it
     * backs is what every command below sends through.
     */
    public GimbalHP(GduCommunication gduCommunication) {
        super(gduCommunication);
    }

    /**
     * 设置视频质量
     */
    @Override
    public void setVideoDpi(VideoDpi videoDpi, GduSettingManager.OnSettingListener onSettingListener) {

    }

    @Override
    public void setPreViewDpi(PreviewResolution preViewDpi, GduSettingManager.OnSettingListener listener) {

    }

    /**
     * 相机拍照
     */
    @Override
    public void setPhotoDpi(PhotoDpi photoDpi, GduSettingManager.OnSettingListener onSettingListener) {

    }

    /**
     * 获取相机参数
     */
    @Override
    public void getCameraArgs(GduSettingManager.OnSettingListener onSettingListener) {

    }

    /**
     * 设置定时拍摄时间
     *
     * @param seconds 间隔秒数，按0.1秒发送
     */
    public void setTakePicturePeriodTime(float seconds, GduSettingManager.OnSettingListener onSettingListener) {
        // The seconds value is sent in tenths. The float product is narrowed to int by truncation
        // and then to byte by keeping the low 8 bits, so 2.5 s gives 25, 0.25 s gives 2, and 20 s
        // gives 200, which is held as the byte -56.
        byte intervalTime = (byte) (seconds * 10);
        // This sends type 4 with a count of 0 and puts the interval in the period slot, the same
        // slot that takePicture fills with its period argument.
        mGduCommunication.takePhoto((byte) 4, (byte) 0, intervalTime, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame frame) {
                // code 0 means success. The listener is called without a check, so it must
                // not be null.
                if (code == 0) {
                    onSettingListener.onSetSucceed(0);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    /**
     * 拍摄照片
     *
     * @param type   拍照类型
     * @param num    拍照数量
     * @param period 拍照间隔
     */
    public void takePicture(byte type, byte num, byte period, GduSettingManager.OnSettingListener onSettingListener) {
        // The type, num and period values are forwarded unchanged. The listener must be non-null
        // for the same reason as in setTakePicturePeriodTime.
        mGduCommunication.takePhoto(type, num, period, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame frame) {
                if (code == 0) {
                    onSettingListener.onSetSucceed(0);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    /**
     * 停止拍照
     */
    public void stopPicture(GduSettingManager.OnSettingListener onSettingListener) {
        // A stop goes through the same takePhoto command, with type 0xFF (the Java byte -1) and a
        // zero count and period.
        mGduCommunication.takePhoto((byte) 0xFF, (byte) 0, (byte) 0, new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame frame) {
                if (code == 0) {
                    onSettingListener.onSetSucceed(0);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    /**
     * 设置拍照、录屏模式
     */
    public void switchMode(short mode, GduSettingManager.OnSettingListener onSettingListener) {
        // The short mode is converted with ByteUtilsLowBefore.short2byte before sending, and the
        // reply is handled like the photo commands, so the listener must not be null.
        mGduCommunication.switchHPCameraModel(ByteUtilsLowBefore.short2byte(mode), new SocketCallBack() {
            @Override
            public void callBack(byte code, GduFrame frame) {
                if (code == 0) {
                    onSettingListener.onSetSucceed(0);
                } else {
                    onSettingListener.onSetFailed();
                }
            }
        });
    }

    @Override
    public void setEV(EvValue evValue, GduSettingManager.OnSettingListener onSettingListener) {

    }

    @Override
    public void setWB(WB_Value wbValue, GduSettingManager.OnSettingListener onSettingListener) {

    }

    @Override
    public void setISO(ISO_Value isoValue, GduSettingManager.OnSettingListener onSettingListener) {

    }

    @Override
    public void adjustGimal(short pitchAngle, short yawAngle) {

    }

    @Override
    public void stopGimal() {

    }

    @Override
    public void setGimbalPitchAngle(byte pitchAngle, GduControlManager.OnControlListener onControlListener) {

    }

    @Override
    public void setGimbalYawAngle(short yawAngle, GduControlManager.OnControlListener onControlListener) {

    }
}
