/*
 * Process-wide state held in plain public static fields that any thread may read or write
 * directly. In the code here, GduCommunication writes connStateEnum from both its receive and
 * timer threads and publishes its bound port in UDP_SOCKET_PORT. It also reads connType to choose
 * where commands go, and reads planType and flyVersion when persisting drone info. Fields without
 * initialisers start at the Java defaults of 0, false or null, so readers see those values until
 * something assigns them.
 */
package com.evralix.gdusocketmodel;

import com.evralix.CameraStatus;
import com.evralix.HPGimbalInfo;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.drone.RTK_Model;

/**
 * 全局变量：无人机遥测、连接状态与固件信息
 */
public class GlobalVariable {

    /*============== 连接 ==============*/
    public static ConnStateEnum connStateEnum = ConnStateEnum.Conn_Fail;
    /**
     * Starts at MGP03_NONE, which GduCommunication.send treats like WiFi, since only MGP03_RC_USB
     * is routed to the local port.
     */
    public static ConnType connType = ConnType.MGP03_NONE;
    public static boolean isOpenVideoStream;
    /** 本地UDP端口：无人机数据与图像 */
    public static int UDP_SOCKET_PORT;
    public static int UDP_SOCKET_IMG_PORT;

    /*============== 机型与云台 ==============*/
    public static PlanType planType = PlanType.O2Plan_Other;
    /**
     * Null until assigned, as are sCameraStatus, sHPGimbalInfo and rtk_model below, so readers
     * must handle null.
     */
    public static GimbalType gimbalType;
    public static CameraStatus sCameraStatus;
    public static HPGimbalInfo sHPGimbalInfo;
    public static RTK_Model rtk_model;
    /**
     * The reference is final, so holding it is equivalent to reading this field; any change
     * happens to the instance's own members.
     */
    public static final FourthGStatus sFourthGStatus = new FourthGStatus();

    /*============== RTK ==============*/
    public static int sRTKType;
    public static int sDroneRTKStatus;
    public static int sPhoneRTKStatus;
    public static int sBSRTKStatus;

    /*============== 固件 ==============*/
    public static byte[] matchID;
    public static String flyFirmwareMd5;
    public static String gimbalFirmwareMd5;
    public static String batterFirmwareMd5;
    public static String OTAFirmwareMd5;
    public static String AP12FirmwareMd5;
    public static String RCaFirmwareMd5;
    public static String ComputeStickFirmwareMd5;
    public static String ComputeStickVersion;
    public static String planeVersion;
    public static byte bigVersion;
    public static byte smallVersion;
    public static long OTAVersion;
    public static boolean isNewOTAVersion;

    /*============== 无人机信息 ==============*/
    public static byte[] frame_contentBC;
    public static byte[] frame_contentBD;
    public static String SN_CODE_RN;
    public static boolean insertSD;
    public static boolean HadNearWarnZone;
    public static boolean isBatteryCellWaring;
    public static boolean ExitHolder;
    public static boolean isReturn;
    public static boolean isAI;
    public static boolean isG4;
    public static boolean isModleEdge;
    public static boolean planeHadLock;
    public static boolean droneIsIndoor;
    public static boolean droneCanFly;
    public static boolean isShowAircraft;
    public static double gimbelVersion;
    public static double GPS_Lon;
    public static double GPS_Lat;
    public static float FlyControlV;
    public static float altitude_drone;
    public static int power_rc;
    public static int CheckSelfResult;
    public static int pitchAngle;
    public static int rollAngle;
    public static int arlink_skySignalQuality;
    public static int arlink_grdSignalQuality;
    public static int arlink_grdAEnergy;
    public static int arlink_grdBEnergy;
    public static int arlink_skyAEnergy;
    public static int arlink_skyBEnergy;

    public static short HolderYAW;
    public static short HolderRoll;
    public static short HolderPitch;
    public static short holderPeriod;
    public static short holderTotalCapacity;
    public static short photoNum;
    public static short height_drone;
    public static short flyDistance;
    public static short planeAngle;
    public static short GPS_VELX;
    public static short GPS_VELY;
    public static short xekf_VelD;
    public static short xekf_VelX;
    public static short backHeight;
    public static short GPSQuality;
    public static short version_code;
    /**
     * Read by GduCommunication.saveDroneInfo as a hundreds-encoded number, so 215 is stored as
     * 2.15; a value of 0 or below stores nothing.
     */
    public static short flyVersion;
    public static short insertVersion;
    public static short CSVersion;
    public static short CEVersion;
    public static short UltrasonicVersion;
    public static short OpticalFlowVersion;
    public static short EISVersion;
    public static short faceVersion;
    public static short trackVersion;

    public static byte HolderIsErr;
    public static byte HolderSmallRoll;
    public static byte holderPower;
    public static byte holderBigVersion;
    public static byte holderSmallVersion;
    public static byte holderUsedCapacity;
    public static byte holderInit;
    public static byte holderContinuePhoto;
    public static byte holderFpv;
    public static byte CheckSelfResult_C;
    public static byte AlgOpenType;
    public static byte protocalVersion;
    public static byte heartPpsSps;
    /**
     * The only byte here whose starting value is not 0; it starts at -1.
     */
    public static byte ppsspsIndex = -1;
    public static byte sDrone801Temperature;
    public static byte droneFlyState;
    public static byte backState;
    public static byte satellite_drone;
    public static byte power_drone;
    public static byte Shaking;
    public static byte gearMode;
    public static byte Shock;
    public static byte DroneTemp;
    public static byte flyMode;
    public static byte locationed_type;
    public static byte DroneFlyMode;
    public static byte arlink_dataValid;
    public static byte arlink_linkStatus;
    public static byte arlink_imgStatus;

    /**
     * 飞机4G模组状态
     */
    public static class FourthGStatus {
        /**
         * These fields start at 0 and are shared through the single sFourthGStatus instance.
         */
        public byte _4g_module_pdp_active;
        public byte _4g_module_start_status;
        public byte _4g_module_network_status;
        public byte _4g_net_visit_qianxun;
        public byte _4g_net_send_rtk_data;
        public byte _4g_net_status;
        public short _4g_signal_quality;
    }
}
