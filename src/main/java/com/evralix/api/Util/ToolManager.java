/*
 * Static helpers that turn raw frames and shared GlobalVariable state into values for callers:
 * limit readings decoded from a GduFrame reply, a DroneException snapshot built from self-check
 * bits, a timestamp string and a DetectInfo classification. No method keeps state between calls.
 * getDroneException reads the globals on each call, so its result is only as current as the last
 * values written there.
 */
package com.evralix.api.Util;

import com.evralix.drone.DetectInfo;
import com.evralix.drone.DroneException;
import com.evralix.drone.PlanType;
import com.evralix.drone.TargetMode;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 工具类
 */
public class ToolManager {

    /**
     * 转换为普通图传距离
     *
     * @param disdance 图传距离
     */
    public static int PDRealDidstance2FakeDistance(int disdance) {
        // Returns its argument unchanged, as does the reverse conversion below, so a round trip
        // keeps the value.
        return disdance;

    }

    /**
     * 转换为普通图传距离
     *
     * @param fakeDistance 为显示给ＵＩ上的距离
     */
    public static int PDFakeDistance2RealDistance(int fakeDistance) {
        return fakeDistance;
    }

    /**
     * 获取限高距离值
     *
     * @param respCode        1失败,0成功
     * @param gduFrame        数据包
     * @param limitHeightType 1,距离;2,高度
     */
    public static int getLimitHeightOrDistance(byte respCode, GduFrame gduFrame, int limitHeightType) {
        // -1 is the result for a non-zero respCode, a content array of 8 bytes or fewer, or a
        // limitHeightType other than 1 or 2.
        int height = -1;
        int distance = -1;
        if (respCode != 0) {
            return -1;
        }
        // The frame must hold more than 8 content bytes before the reads at offsets 1 and 5, and
        // gduFrame and its content must not be null.
        if (gduFrame.frame_content.length > 8) {
            // The raw values use integer division by 100, so a raw 12345 gives 123 and any raw
            // value from 0 to 99 gives 0.
            height = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 1) / 100;
            distance = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 5) / 100;
            if (limitHeightType == 1) {
                return distance;
            } else if (limitHeightType == 2) {
                return height;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * 获取限高距离值
     *
     * @param respCode 1失败,0成功
     * @param gduFrame 数据包
     * @return 0 限高 1,限距
     */
    public static int[] getLimitHeightOrDistance(byte respCode, GduFrame gduFrame) {
        int height;
        int distance;
        // Index 0 holds the height and index 1 the distance. For a failed respCode or a short
        // frame the array comes back untouched, so a failure reads as {0, 0}.
        int[] limit = new int[2];
        if (respCode != 0) {
            return limit;
        }
        if (gduFrame.frame_content.length > 8) {
            height = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 1) / 100;
            distance = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 5) / 100;
            limit[0] = height;
            limit[1] = distance;
        }
        return limit;
    }

    public static DroneException getDroneException() {
        // A new object is filled on each call, and every flag set here is assigned on every path,
        // so no value carries over from an earlier call.
        DroneException droneException = new DroneException();

        byte[] bit = DataUtil.int2Bit(GlobalVariable.CheckSelfResult);


        // Bits 23 and 24 raise both this magnetometer flag and the environment flag below, so one
        // such bit shows up as two exceptions.
        if (bit[1] == 1 || bit[12] == 1 || bit[23] == 1 || bit[24] == 1) {
            droneException.MAGNETOMETER_EXCEPTION = true;
        } else {
            droneException.MAGNETOMETER_EXCEPTION = false;
        }
        if (bit[23] == 1 || bit[24] == 1) {
            // 环境异常
            droneException.isEnvironmentAbnormal = true;
        } else {
            droneException.isEnvironmentAbnormal = false;
        }

        if (bit[8] == 1 || bit[25] == 1) {
            droneException.BAROMETER_EXCEPTION = true;
        } else {
            droneException.BAROMETER_EXCEPTION = false;
        }

        // Z4B 没有光流
        if (GlobalVariable.planType == PlanType.O2Plan_Z4B) {
            // For O2Plan_Z4B the optical flag is forced false whatever bit 6 holds.
            droneException.OPTICAL_EXCEPTION = false;
        } else {
            if (bit[6] == 1) {
                droneException.OPTICAL_EXCEPTION = true;
            } else {
                droneException.OPTICAL_EXCEPTION = false;
            }
        }

        //Z4B 和沙加以上＋版本没有超声波
        if (GlobalVariable.planType == PlanType.O2Plan_Z4B || GlobalVariable.planType == PlanType.O2Plan_SagaPro) {
            droneException.ULTRASONIC_EXCEPTION = false;
        } else {
            if (bit[7] == 1 || bit[14] == 1 || bit[15] == 1 || bit[16] == 1) {
                droneException.ULTRASONIC_EXCEPTION = true;
            } else {
                droneException.ULTRASONIC_EXCEPTION = false;
            }
        }

        if (bit[10] == 1 || bit[17] == 1 || bit[18] == 1) {
            droneException.IMU_EXCEPTION = true;
        } else {
            droneException.IMU_EXCEPTION = false;
        }

        if (bit[4] == 1) {
            droneException.GPS_EXCEPTION = true;
        } else {
            droneException.GPS_EXCEPTION = false;
        }

        // The second self-check word is split with DataUtil.getBit instead of int2Bit. Only its
        // entries 0 and 2 are used, for the vision and smart-battery flags.
        byte[] bitC = DataUtil.getBit(GlobalVariable.CheckSelfResult_C);
        if (GlobalVariable.planType == PlanType.O2Plan_Z4B || GlobalVariable.planType == PlanType.O2Plan_SagaPro) {
            // 掌4B、沙加PRO+以上版本均没有视觉模块，故无此报错信息
            droneException.VISION_SYS_EXCEPTION = false;
        } else {
            if (bitC[0] == 1) {
                droneException.VISION_SYS_EXCEPTION = true;
            } else {
                droneException.VISION_SYS_EXCEPTION = false;
            }
        }

        // Only the exact value 2 marks a gimbal fault; any other HolderIsErr value clears it.
        if (GlobalVariable.HolderIsErr == 2) {
            droneException.GIMBAL_SYS_EXCEPTION = true;
        } else {
            droneException.GIMBAL_SYS_EXCEPTION = false;
        }

        if (bitC[2] == 1) {
            droneException.SMART_BATTERY_SYS_EXCEPTION = true;
        } else {
            droneException.SMART_BATTERY_SYS_EXCEPTION = false;
        }

        if (bit[5] == 1) {
            droneException.FORBIDEN_ZONE_EXCEPTION = true;
        } else {
            droneException.FORBIDEN_ZONE_EXCEPTION = false;
        }

        droneException.HadNearWarnZone = GlobalVariable.HadNearWarnZone;

        droneException.SINGLE_CORE_ALARM = GlobalVariable.isBatteryCellWaring;

        // The comparison is strict, so a reading of 85 gives no warning and 86 does.
        if (GlobalVariable.sDrone801Temperature > 85) {
            droneException.isHighTemperatureWarning = true;
        } else {
            droneException.isHighTemperatureWarning = false;
        }

        return droneException;
    }

    /**
     * 转换时间
     *
     * @param timestamp 时间
     */
    public static String getTime(long timestamp) {
        // The pattern gives eight date digits, an underscore, then two-digit hours, minutes and
        // seconds followed by three millisecond digits, with no separators. A new formatter is
        // built on each call.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.CHINA);
        sdr.setTimeZone(TimeZone.getTimeZone("GTM"));
        return sdr.format(new Date(timestamp));
    }

    /**
     * 解析检测信息
     *
     * @param targetMode 数据
     * @return DetectInfo
     */
    public static DetectInfo getDetectInfo(TargetMode targetMode) {

        DetectInfo detectInfo = new DetectInfo();

        // Five target types share type 1 and level 3. Any other type falls to default, and the
        // DetectInfo is returned as its constructor left it. A null target type would make the
        // switch throw NullPointerException.
        switch (targetMode.getTargetType()) {
            case HIVE:
            case INSULATOR_SELF_EXPLOSION:
            case PHASE_SEQUENCE_CARD_FADING:
            case SHOCKPROOF_HAMMER_DAMAGED:
            case BIRD_NEST:
                detectInfo.setType(1);
                detectInfo.setLevel(3);
                break;
            default:
                break;
        }

        return detectInfo;
    }

}
