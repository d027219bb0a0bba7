/*
 * Set of self-check flags that are written and read directly as public fields. Every flag starts
 * false, so a fresh instance means no fault has been reported.
 */
package com.evralix.drone;

/**
 * 无人机自检异常
 */
public class DroneException {
    public boolean MAGNETOMETER_EXCEPTION;
    public boolean isEnvironmentAbnormal;
    public boolean BAROMETER_EXCEPTION;
    public boolean OPTICAL_EXCEPTION;
    public boolean ULTRASONIC_EXCEPTION;
    public boolean IMU_EXCEPTION;
    public boolean GPS_EXCEPTION;
    public boolean VISION_SYS_EXCEPTION;
    public boolean GIMBAL_SYS_EXCEPTION;
    public boolean SMART_BATTERY_SYS_EXCEPTION;
    public boolean FORBIDEN_ZONE_EXCEPTION;
    public boolean HadNearWarnZone;
    public boolean SINGLE_CORE_ALARM;
    public boolean isHighTemperatureWarning;
}
