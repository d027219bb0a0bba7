/*
 * Holds raw drone telemetry for tests as public static fields: single-byte values, the high and
 * low halves of 16-bit values as separate bytes, and some shorts, ints and floats. The class has
 * no methods, so any code may assign and read these fields directly. They are shared,
 * unsynchronized global state, and each one is 0 until something assigns it.
 */
package com.evralix.gdusocketmodel;

/**
 * 测试用的无人机原始数据
 */
public class GlobalVariableTest {
    public static byte BinocularErr, csIsLastVersion, wifiQuality, noiseQuality, rcHadGetPreView;
    public static byte year, month, day, hour, minute, second;
    public static byte updatePlanPoints, controlOrientation, controlRoll, controlPitch, controlThrottle;
    public static byte realOrientation, realRoll, realPitch, realThrottle;
    public static byte versionIndex_low, versionIndex_high, hoverThrottle;
    /**
     * Each 16-bit value is stored as two separate bytes, so a reader must combine them itself;
     * DataUtil's helpers treat multi-byte values as low byte first.
     */
    public static byte distanceHeight_high, distanceHeight_low;
    public static byte z_MAG_low, z_MAG_high, y_MAG_low, y_MAG_high;
    public static byte currentPlanPoint, alarmFlag;
    public static byte d_velocity_high, d_velocity_low, x_velocity_high, x_velocity_low;
    public static byte gimbal_status, backHomeState, HolderImgOff;
    public static byte sloshing_coefficient_x, sloshing_coefficient_y, sloshing_coefficient_z;
    public static byte barometric_height_high, barometric_height_low;
    public static byte ultrasonic_height_high, ultrasonic_height_low;
    public static byte optical_confidence_level_0_1, gps_confidence;
    public static byte vibration_coefficient_z, vibration_coefficient_x, vibration_range_y, vibration_range_z;
    public static byte target_surround_distance, DroneLandWhy, DroneBackWhy, flight_reason_lock;
    public static byte calman_fusion_frequency, magnetic_raw, alert_to_no_takeOff_distance;
    public static byte falg_001, falg_002, locationUltrasonic, fuseSpeed, requestAGPS;
    public static byte isBarometer;

    /**
     * These are signed 16-bit values; a reader that wants an unsigned value must mask it with
     * 0xFFFF.
     */
    public static short x_MAG, y_velocity, AccelerationRight, AccelerationBack, AccelerationDown;
    public static short AllFlyTime, GPS_velD, SetTargetHight, magnetic_heading, FlyTimeOnSky;
    public static short visual_gimabl_pitch, optical_velocity_x, optical_velocity_y;
    public static short mix_velocity_east, mix_velocity_north;
    public static short raw_rudder, raw_ailerons, raw_elevator, raw_throttle;
    public static short magnetic_calibration, NearestDistanceOfNoFly;

    public static int OpticalFlowQuality, DroneMaxSpeed, optical_texture;

    public static float targetLan, targetLon, backHomeLan, backHomeLon, gps_heading;
    public static float ertical_acceleration_deviation, EKF2;
}
