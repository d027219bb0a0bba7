/*
 * Decodes drone telemetry frames into the shared static fields of GlobalVariable and
 * GlobalVariableTest: gimbal status, the C status frame, remote controller and link quality, and
 * the A, B, BC, BD and D information frames. Each public method takes one GduFrame, checks the
 * content length and reads bytes at fixed offsets. A and B frames arrive as numbered sub-packets
 * whose number sits in the top three bits of frame_Serial, while BC and BD carry nearly the same
 * fields in one 94-byte block. Instance fields link the A sub-packets: packet 1 and packet 3 leave
 * bytes that later packets join with their own, and the serial recorded by packet 1 gates the
 * version update. Change-tracking fields such as lastHeight and lastSatellite write some outputs
 * only when the raw value moves, and once a D frame has been seen, A and B stop writing the lock,
 * state, position, height and distance fields that D also supplies.
 */
package com.evralix.gdusocket;

import com.evralix.HPGimbalInfo;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.drone.RTK_Model;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.gdusocketmodel.GlobalVariableTest;
import com.evralix.util.ByteUtils;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.DataUtil;

import java.text.SimpleDateFormat;

/*
* 无人机信息分包解析
* */

public class GetDroneInfoHelper {

    private int lastShowGPSLowWarn;
    /**
     * Last satellite byte seen; satellite_drone and droneIsIndoor are rewritten only when byte 20
     * of A packet 0 or of BC differs from it.
     */
    private byte lastSatellite;
    /**
     * Last BD byte 66; RTK_Model.parseRTKStatus runs only when that byte changes.
     */
    private byte lastRtkStatus;
    private byte lastSerailNumberPcg1;
    /**
     * Last distance written to flyDistance, shared by the D, A packet 2 and BC decoders, so
     * whichever frame type comes next writes only when the value moves.
     */
    private short lastDistance;
    /**
     * Raw height from the last D, A or BC frame. It starts at 0, so a first raw reading of 0
     * writes nothing to height_drone, and it is updated even when the raw value falls in a range
     * that leaves height_drone unchanged.
     */
    private int lastHeight;
    private byte lastDronePower;
    /**
     * Low five serial bits recorded by A packet 1 and compared by packets 3 and 4.
     */
    private byte infoA_Serial;
    /**
     * Selects which GlobalVariable version field receives the next version short; built with
     * appendByte from a high byte (A packet 3 or BC byte 82) and versonIndex_low, e.g. high 0x00
     * and low 0x02 give 2, which routes to CSVersion.
     */
    private int versionIndex;
    /**
     * Low byte of versionIndex, from A packet 1 byte 18 or BC byte 40, held until the high byte
     * arrives.
     */
    private byte versonIndex_low;
    /**
     * Copied into GlobalVariable.GPSQuality whenever versionIndex is a multiple of 3.
     */
    private short gpsQuality;
    /**
     * High byte of the distance, from A packet 1 byte 20 or BC byte 42; the low byte comes from A
     * packet 2 byte 4 or BC byte 48.
     */
    private byte lastDistenseHight;
    /**
     * X-velocity high byte saved from A packet 3 byte 13 so packet 4 can join it with its byte 1
     * into xekf_VelX.
     */
    private byte lastXelXHigh;

    private SimpleDateFormat simpleDateFormat;
    /**
     * Counts C frames whose self-check byte is skipped; being static, the limit of three is shared
     * by every instance, and this class only ever increases it.
     */
    public static int igoneNum = 0;

    public void hearHadBreak() {

    }


    /**
     * Set by the first D frame that passes its length check and not cleared in this class; from
     * then on A packet 2 and B packets 0 and 3 leave the fields D supplies alone.
     */
    private boolean hadGetDroneInfoD;

    /*
        云台
    * */
    public void getHolderInfo(GduFrame gduFrame) {
        // length > 9 guarantees bytes 7 and 8 exist. Byte 8 equal to -16 is tested first, so a
        // frame matching both markers takes the EnWei layout; either special layout returns early
        // and never sets ExitHolder.
        if (gduFrame.frame_content != null && gduFrame.frame_content.length > 9) {
            if (gduFrame.frame_content[8] == -16) {
                // The type is set before the parser's own length check (12 bytes here, 36 for HP),
                // so a shorter frame still changes gimbalType while updating no other data.
                GlobalVariable.gimbalType = GimbalType.ByrdT_EnWei_Zoom;
                parseEnweiGimbal(gduFrame);
                return;
            } else if (gduFrame.frame_content[7] == -32) {
                GlobalVariable.gimbalType = GimbalType.ByrdT_HP_Zoom;
                parseHPGimbal(gduFrame);
                return;
            }
        }
        // Frames without either marker need 10 bytes; yaw, roll and pitch are the two-byte values
        // at 0, 2 and 4 read with byte2shortLowBefore.
        if (!hasLength(gduFrame, 10)) {
            return;
        }
        GlobalVariable.HolderYAW = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 0);

        GlobalVariable.HolderRoll = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 2);
        GlobalVariable.HolderPitch = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 4);
        GlobalVariable.HolderIsErr = gduFrame.frame_content[6];
        // Provisional value from the signed byte, e.g. -56 gives -5.6; it is replaced below once
        // the gimbal type decides the divisor.
        GlobalVariable.gimbelVersion = gduFrame.frame_content[8] / 10.0;
        GlobalVariable.HolderSmallRoll = gduFrame.frame_content[9];

        // Only these three plan types take the SD flag from bit 7 of byte 6, the same byte stored
        // as HolderIsErr: a clear bit sets insertSD true, a set bit false, and other types always
        // get true. planType comes from getDroneInfoC, so before the first C frame this tests
        // whatever GlobalVariable already holds.
        if (GlobalVariable.planType == PlanType.O2Plan_ByrdT || GlobalVariable.planType == PlanType.O2Plan_SagaPro||GlobalVariable.planType == PlanType.O2Plan_Z4B) {
            // The byte is promoted to int before masking, so the result is 0 or 128 and the
            // unsigned shift yields 0 or 1 even for negative bytes.
            int insertSDFlag = (gduFrame.frame_content[6] & 0x80) >>> 7 ;
            GlobalVariable.insertSD = (insertSDFlag == 0);
        } else {
            GlobalVariable.insertSD = true;
        }

        // Byte 7 selects the gimbal type; codes not listed fall back to ByrdT_EnWei_Zoom, the type
        // the -16 marker also selects.
        switch (gduFrame.frame_content[7]) {
            case 0X06:
                GlobalVariable.gimbalType = GimbalType.ByrdT_10X_Zoom;
                break;
            case 0X0B:
                GlobalVariable.gimbalType = GimbalType.ByrdT_30X_Zoom;
                break;
            case 0x0C:
                GlobalVariable.gimbalType = GimbalType.ByrdT_EnWei_Zoom;
                break;
            case 0x12:
                GlobalVariable.gimbalType = GimbalType.ByrdT_TMS;
                break;
            case 0x13:
                GlobalVariable.gimbalType = GimbalType.ByrdT_30X_B_Zoom;
                break;
            case 0x16:
                GlobalVariable.gimbalType = GimbalType.ByrdT_Searchlight;
                break;
            case 0x09:
                GlobalVariable.gimbalType = GimbalType.O2Plan;
                break;
            case 0x18:
                GlobalVariable.gimbalType = GimbalType.ByrdT_Loudspeaker;
                break;
            case 0x03:
                GlobalVariable.gimbalType = GimbalType.ByrdT_4k;
                break;
            case 0x1A:
                GlobalVariable.gimbalType = GimbalType.ByrdT_4ka;
                break;
            case 0x0A:
                GlobalVariable.gimbalType = GimbalType.ByrdT_GTIR800;
                break;
            case 0x20:
                GlobalVariable.gimbalType = GimbalType.ByrdT_4K_C_Zoom;
                break;
            case 0x1b:
                GlobalVariable.gimbalType = GimbalType.ByrdT_35X_Zoom;
                break;
            case 0x14:
                GlobalVariable.gimbalType = GimbalType.ByrdT_10X_C_Zoom;
                break;
            case 0x17:
                GlobalVariable.gimbalType = GimbalType.ByrdT_Gas_Detector;
                break;
            default:
                GlobalVariable.gimbalType = GimbalType.ByrdT_EnWei_Zoom;
                break;
        }
        // Reads byte 8 as unsigned, so -56 becomes 200.
        int versionNum = gduFrame.frame_content[8];
        if(versionNum < 0){
            versionNum += 256;
        }
        // The listed types get two decimal places (200 gives 2.0); every other type, including the
        // EnWei fallback and O2Plan, gets one (200 gives 20.0).
        if (GlobalVariable.gimbalType == GimbalType.ByrdT_10X_Zoom || GlobalVariable.gimbalType == GimbalType.ByrdT_10X_C_Zoom || GlobalVariable.gimbalType == GimbalType.ByrdT_30X_Zoom ||
                GlobalVariable.gimbalType == GimbalType.ByrdT_35X_Zoom ||
                GlobalVariable.gimbalType == GimbalType.ByrdT_30X_B_Zoom || GlobalVariable.gimbalType == GimbalType.ByrdT_Loudspeaker || GlobalVariable.gimbalType == GimbalType.ByrdT_Searchlight || GlobalVariable.gimbalType == GimbalType.ByrdT_Gas_Detector ||
                GlobalVariable.gimbalType == GimbalType.ByrdT_4k || GlobalVariable.gimbalType == GimbalType.ByrdT_4ka || GlobalVariable.gimbalType == GimbalType.ByrdT_TMS
                || GlobalVariable.gimbalType == GimbalType.ByrdT_GTIR800 || GlobalVariable.gimbalType == GimbalType.ByrdT_4K_C_Zoom) {
            GlobalVariable.gimbelVersion = versionNum / 100.0;
        } else {
            GlobalVariable.gimbelVersion = versionNum / 10.0;
        }
        GlobalVariable.HolderSmallRoll = gduFrame.frame_content[9];
        // Set only on this generic path; the EnWei and HP returns above leave it as it was.
        GlobalVariable.ExitHolder = true;
    }

    /**
     * 解析E云台的数据
     */
    private void parseEnweiGimbal(GduFrame gduFrame) {
        // Twelve bytes are needed because the last read is the two-byte photo count at 10-11; byte
        // 8, which holds the -16 marker, is not stored.
        if (!hasLength(gduFrame, 12)) {
            return;
        }
        GlobalVariable.holderPower = gduFrame.frame_content[0];
        GlobalVariable.holderPeriod = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 1);
        GlobalVariable.holderTotalCapacity = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 3);

        GlobalVariable.holderBigVersion = gduFrame.frame_content[5];
        GlobalVariable.holderSmallVersion = gduFrame.frame_content[6];
        GlobalVariable.photoNum = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 10);
        // The first three entries of the array DataUtil.getBit returns for byte 7 fill the init,
        // continuous-photo and FPV flags.
        byte[] infos = DataUtil.getBit(gduFrame.frame_content[7]);
        GlobalVariable.holderInit = infos[0];
        GlobalVariable.holderContinuePhoto = infos[1];
        GlobalVariable.holderFpv = infos[2];
        GlobalVariable.holderUsedCapacity = gduFrame.frame_content[9];
    }
    /**
     * 解析HP云台的数据
     */
    private void parseHPGimbal(GduFrame gduFrame) {
        // A new object is filled and then assigned to sHPGimbalInfo; a frame under 36 bytes
        // returns before the assignment and leaves the previous object in place.
        HPGimbalInfo hpGimbalInfo = new HPGimbalInfo();
        byte[] datas = gduFrame.frame_content;
        if (datas == null || datas.length < 36) {
            return;
        }
        // Bytes 5 and 6 are not read; the last read is the two-byte value at 34-35, hence the
        // 36-byte minimum.
        hpGimbalInfo.setModel((short) datas[0]);
        hpGimbalInfo.setPendulumAngle(ByteUtilsLowBefore.byte2short(datas, 1));
        hpGimbalInfo.setPeriod(ByteUtilsLowBefore.byte2short(datas, 3));
        hpGimbalInfo.setType(datas[7]);
        hpGimbalInfo.setVoltage(ByteUtilsLowBefore.byte2short(datas, 8));
        hpGimbalInfo.setWarnCode(ByteUtilsLowBefore.byte2short(datas, 10));
        hpGimbalInfo.setTemperature(ByteUtilsLowBefore.byte2short(datas, 12));
        hpGimbalInfo.setPhotoTotalNum(ByteUtilsLowBefore.byte2short(datas, 14));
        hpGimbalInfo.setCameraAStatus(ByteUtilsLowBefore.byte2short(datas, 16));
        hpGimbalInfo.setCameraANum(ByteUtilsLowBefore.byte2short(datas, 18));
        hpGimbalInfo.setCameraBStatus(ByteUtilsLowBefore.byte2short(datas, 20));
        hpGimbalInfo.setCameraBNum(ByteUtilsLowBefore.byte2short(datas, 22));
        hpGimbalInfo.setCameraCStatus(ByteUtilsLowBefore.byte2short(datas, 24));
        hpGimbalInfo.setCameraCNum(ByteUtilsLowBefore.byte2short(datas, 26));
        hpGimbalInfo.setCameraDStatus(ByteUtilsLowBefore.byte2short(datas, 28));
        hpGimbalInfo.setCameraDNum(ByteUtilsLowBefore.byte2short(datas, 30));
        hpGimbalInfo.setCameraEStatus(ByteUtilsLowBefore.byte2short(datas, 32));
        hpGimbalInfo.setCameraENum(ByteUtilsLowBefore.byte2short(datas, 34));
        GlobalVariable.sHPGimbalInfo = hpGimbalInfo;

    }

    /*
    无人机
    * */

    public void getDroneInfoC(GduFrame gduFrame) {
        // Bytes 0 to 9 are required; byte 10 is read only when present.
        if (!hasLength(gduFrame, 10)) {
            return;
        }
        // The first three C frames since the class was loaded only bump the static counter; from
        // the fourth on, byte 0 is published as CheckSelfResult_C.
        if (igoneNum >= 3) {
            GlobalVariable.CheckSelfResult_C = gduFrame.frame_content[0];
        } else {
            igoneNum++;
        }

        GlobalVariableTest.BinocularErr = gduFrame.frame_content[1];
        GlobalVariable.AlgOpenType = gduFrame.frame_content[2];

        GlobalVariable.heartPpsSps = gduFrame.frame_content[4];//无人机sps
        GlobalVariable.protocalVersion = gduFrame.frame_content[6];
        // Byte 6 is compared signed, so only values 1 to 127 turn an sps value of 1 into 101; 0 or
        // a byte of 128 and above leaves it at 1.
        if (GlobalVariable.heartPpsSps == 1 && gduFrame.frame_content[6] > (byte) 0x00) {
            GlobalVariable.heartPpsSps = 101;
        }
        // Latched once: the current sps value is copied only while ppsspsIndex is still -1 and
        // byte 9 equals 2, so later frames cannot change it here.
        if (GlobalVariable.ppsspsIndex == -1 && gduFrame.frame_content[9] == 2) {
            GlobalVariable.ppsspsIndex = GlobalVariable.heartPpsSps;
        }
        // Codes 0 and 3 both map to O2Plan_5_8G and codes 8 and 10 both to O2Plan_Z4B; 7,
        // negatives and anything above 11 become O2Plan_Other.
        switch (gduFrame.frame_content[5]) {
            case 0:
                GlobalVariable.planType = PlanType.O2Plan_5_8G;
                break;
            case 1:
                GlobalVariable.planType = PlanType.O2Plan_Plus;
                break;
            case 2:
                GlobalVariable.planType = PlanType.O2Plan_Gek;
                break;
            case 3:
                GlobalVariable.planType = PlanType.O2Plan_5_8G;
                break;
            case 4:
                GlobalVariable.planType = PlanType.O2Plan_ByrdT;
                break;
            case 5:
                GlobalVariable.planType = PlanType.O2Plan_008;
                break;
            case 6:
                GlobalVariable.planType = PlanType.O2Plan_Saga;
                break;
            case 0x08:
                GlobalVariable.planType = PlanType.O2Plan_Z4B;
                break;
            case 9:
                GlobalVariable.planType = PlanType.O2Plan_SagaPro;
                break;
            case 10:
                GlobalVariable.planType = PlanType.O2Plan_Z4B;
                break;
            case 11:
                GlobalVariable.planType = PlanType.D6B_C201_D;
                break;
            default:
                GlobalVariable.planType = PlanType.O2Plan_Other;
                break;
        }
        // Byte 7 holds bit 0 as the return flag, bits 1-3 as the RTK type and bits 4, 5 and 6 as
        // drone, phone and base-station RTK status; 0x35 gives isReturn true, type 2, drone 1,
        // phone 1, base 0.
        byte byte7 = gduFrame.frame_content[7];
        GlobalVariable.isReturn = (byte7 & 0b1) != 0;
        GlobalVariable.sRTKType = (byte7 & 0b00001110) >> 1;
        GlobalVariable.sDroneRTKStatus = (byte7 & 0b00010000) >> 4;
        GlobalVariable.sPhoneRTKStatus = (byte7 & 0b00100000) >> 5;
        GlobalVariable.sBSRTKStatus = (byte7 & 0b01000000) >> 6;

        // Entries 0 to 2 of ByteUtils.getBit for byte 8 become the AI, G4 and edge-model flags.
        byte[] bits = ByteUtils.getBit(gduFrame.frame_content[8]);
        GlobalVariable.isAI = bits[0] == 1;
        GlobalVariable.isG4 = bits[1] == 1;
        GlobalVariable.isModleEdge = bits[2] == 1;
        GlobalVariableTest.csIsLastVersion = gduFrame.frame_content[9];
        if (gduFrame.frame_content.length > 10) {
            GlobalVariable.sDrone801Temperature = gduFrame.frame_content[10];
        }

        // Only the value 2 in byte 3 raises the battery-cell warning.
        GlobalVariable.isBatteryCellWaring = (gduFrame.frame_content[3] == 2);
    }

    public void saveTest(boolean isRC, final GduFrame gduFrame) {
    }

    public void getDroneRoundWifiInfo(GduFrame gduFrame) {
        // A null frame or null content is dropped before the frame is passed to saveTest with isRC
        // false.
        if (gduFrame == null || gduFrame.frame_content == null) {
            return;
        }
        saveTest(false, gduFrame);
    }

    public void getRoundWifiInfo(GduFrame gduFrame) {

    }

    public void getRCInfo(GduFrame gduFrame) {
        if (!hasLength(gduFrame, 2)) {
            return;
        }
        // Bit 7 of byte 1 is masked off, so the power value stays in 0 to 127; e.g. byte -100
        // (0x9C) gives 28.
        GlobalVariable.power_rc = gduFrame.frame_content[1] & 0b01111111;


        // The 17 bytes from index 11 need at least 28 bytes, which length > 27 ensures; the String
        // constructor decodes them with the platform default charset.
        if (gduFrame.frame_content.length > 27) {
            GlobalVariable.SN_CODE_RN = new String(gduFrame.frame_content,11,17);
        }


    }

    public void parseZ4bIMGInfo(GduFrame gduFrame) {
        // Assumes frame_content is non-null; only bytes 0 and 6 are read even though more than 12
        // bytes are required.
        if (gduFrame.frame_content.length > 12) {
            GlobalVariable.arlink_skySignalQuality = gduFrame.frame_content[0];
            GlobalVariable.arlink_grdSignalQuality = gduFrame.frame_content[6];
        }
    }

    //无人机信息D
    public void getDroneInfoD(GduFrame gduFrame) {
        // Layout is longitude 0-3, latitude 4-7, flight state 8, height 9-10, distance 11-12, lock
        // 13 and back state 14, exactly filling the 15 required bytes.
        if (!hasLength(gduFrame, 15)) {
            return;
        }
        hadGetDroneInfoD = true;
        int positon = 0;
        // Coordinates are sent as degrees times 10^7: 1213456789 becomes 121.3456789.
        GlobalVariable.GPS_Lon = DataUtil.byte2IntLowBefore(gduFrame.frame_content, positon) / 10000000.0;
        positon += 4;

        GlobalVariable.GPS_Lat = DataUtil.byte2IntLowBefore(gduFrame.frame_content, positon) / 10000000.0;
        positon += 4;
        //无人机状态
        GlobalVariable.droneFlyState = gduFrame.frame_content[positon++];
        // Runs after droneFlyState is written because it switches on that field.
        getFlyState();
        int height = ByteUtilsLowBefore.byte2short(gduFrame.frame_content, positon);
        positon += 2;
        // Raw values above 20000 carry a 20000 offset and set isBarometer 0 (20150 gives 150);
        // values up to 20000 are scaled by 10 and set isBarometer 1 (1500 gives 15000); a raw
        // 65535 or more changes only lastHeight.
        if (lastHeight != height) {
            lastHeight = height;
            if (height > 20000) {
                if (height < 65535) {
                    GlobalVariable.height_drone = (short) (height - 20000);
                    GlobalVariableTest.isBarometer = 0;
                }
            } else {
                GlobalVariable.height_drone = (short) (height * 10);
                GlobalVariableTest.isBarometer = 1;
            }
        }
        // Distance is read with DataUtil.byte2short rather than the LowBefore readers used around
        // it, and flyDistance is written only when the value changes.
        short distance = DataUtil.byte2short(gduFrame.frame_content, positon);
        positon += 2;
        if (distance != lastDistance) {
            lastDistance = distance;
            GlobalVariable.flyDistance = lastDistance;
        }

        GlobalVariable.planeHadLock = (gduFrame.frame_content[positon++] == 0);

        GlobalVariable.backState = gduFrame.frame_content[positon++];


    }

    public void getWifiQuality(GduFrame gduFrame ) {
        // Three single bytes are copied as they are; shorter frames are ignored.
        if (!hasLength(gduFrame, 3)) {
            return;
        }
        GlobalVariableTest.wifiQuality = gduFrame.frame_content[0];
        GlobalVariableTest.noiseQuality = gduFrame.frame_content[1];
        GlobalVariableTest.rcHadGetPreView = gduFrame.frame_content[2];
    }



    //无人机信息BC
    public void getDroneInfoBC(GduFrame gduFrame) {
        // BC holds the five A sub-packets back to back at offsets 0, 22, 44, 66 and 88, so each
        // field here sits at its A packet offset plus 22 times the packet number. This path writes
        // without checking hadGetDroneInfoD or any serial match.
        if (!hasLength(gduFrame, 94)) {
            return;
        }
        // Heading arrives as a float in radians and is truncated to whole degrees: 1.5708 gives
        // 90.
        GlobalVariable.planeAngle = (short) (DataUtil.byte2float(gduFrame.frame_content, 16) * 180 / Math.PI);
        /*============卫星颗数===============*/
        if (lastSatellite != gduFrame.frame_content[20]) {
            // Reached only when byte 20 changed; a count above 90 sets droneIsIndoor, so 95 gives
            // true and 12 false.
            lastSatellite = gduFrame.frame_content[20];
            GlobalVariable.satellite_drone = lastSatellite;
            GlobalVariable.droneIsIndoor = GlobalVariable.satellite_drone > 90 ? true : false;
        }
        GlobalVariableTest.targetLan = DataUtil.byte2float(gduFrame.frame_content, 8);
        GlobalVariableTest.targetLon = DataUtil.byte2float(gduFrame.frame_content, 12);
        GlobalVariableTest.year = gduFrame.frame_content[21];

        // The distance high byte and version-index low byte go into the same fields the A path
        // uses, even though the other half of each value is in this frame.
        lastDistenseHight = gduFrame.frame_content[42];
        versonIndex_low = gduFrame.frame_content[40];

        /*===============无人机时间=========================*/
        GlobalVariableTest.month = gduFrame.frame_content[22];
        GlobalVariableTest.day = gduFrame.frame_content[23];
        GlobalVariableTest.hour = gduFrame.frame_content[24];
        GlobalVariableTest.minute = gduFrame.frame_content[25];
        GlobalVariableTest.second = gduFrame.frame_content[26];

        GlobalVariableTest.updatePlanPoints = gduFrame.frame_content[27];
        GlobalVariableTest.controlOrientation = gduFrame.frame_content[28];
        GlobalVariableTest.controlRoll = gduFrame.frame_content[29];
        GlobalVariableTest.controlPitch = gduFrame.frame_content[30];
        GlobalVariableTest.controlThrottle = gduFrame.frame_content[31];
        GlobalVariableTest.realOrientation = gduFrame.frame_content[32];
        GlobalVariableTest.realRoll = gduFrame.frame_content[33];
        GlobalVariableTest.realPitch = gduFrame.frame_content[34];
        GlobalVariableTest.realThrottle = gduFrame.frame_content[35];
        GlobalVariableTest.x_MAG = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 36);
        GlobalVariableTest.y_velocity = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 38);
        GlobalVariableTest.versionIndex_low = gduFrame.frame_content[40];
        GlobalVariableTest.hoverThrottle = gduFrame.frame_content[41];
        GlobalVariableTest.distanceHeight_high = gduFrame.frame_content[42];
        GlobalVariableTest.z_MAG_low = gduFrame.frame_content[43];


        // Distance is high * 256 + low with both bytes unsigned: 0x01 and 0x2C give 300.
        short distance = (short) ((lastDistenseHight & 0xff) * 256 + (gduFrame.frame_content[48] & 0xff));
        if (distance != lastDistance) {
            lastDistance = distance;
            GlobalVariable.flyDistance = lastDistance;
        }
        // Masked to 0-65535 before decoding.
        int height = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 44) & 0xffff;

        // Unlike the D and A paths, values from 32768 up are treated as negative: 65526 becomes
        // (65526 - 65536) * 10 = -100 with isBarometer 1, while 20150 still gives 150.
        if (lastHeight != height) {
            lastHeight = height;
            // 大于20000的值带有20000的偏移，否则按10倍换算
            if (height > 20000) {
                if (height < 32768) {
                    GlobalVariable.height_drone = (short) (height - 20000);
                    GlobalVariableTest.isBarometer = 0;
                } else {
                    GlobalVariable.height_drone = (short) ((height - 65536) * 10);
                    GlobalVariableTest.isBarometer = 1;
                }
            } else {
                GlobalVariable.height_drone = (short) (height * 10);
                GlobalVariableTest.isBarometer = 1;
            }
        }

        GlobalVariable.power_drone = gduFrame.frame_content[49];
        GlobalVariable.GPS_VELX = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 46);
        GlobalVariableTest.distanceHeight_low = gduFrame.frame_content[48];
        GlobalVariable.Shaking = gduFrame.frame_content[50];
        GlobalVariable.gearMode = gduFrame.frame_content[51];
        GlobalVariable.Shock = gduFrame.frame_content[52];//震动
        GlobalVariable.DroneTemp = gduFrame.frame_content[53];
        GlobalVariable.pitchAngle = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 58);
        GlobalVariable.rollAngle = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 62);

        GlobalVariableTest.AccelerationRight = DataUtil.byte2short(gduFrame.frame_content, 54);
        GlobalVariableTest.AccelerationBack = DataUtil.byte2short(gduFrame.frame_content, 56);

        // Gear 3 selects fly mode 0 and gear 2 mode 1; any other gear leaves DroneFlyMode as it
        // was.
        if (GlobalVariable.gearMode == 3)
            GlobalVariable.DroneFlyMode = 0;
        else if (GlobalVariable.gearMode == 2) {
            GlobalVariable.DroneFlyMode = 1;
        }
        // The raw value times 20 is computed in int before dividing by 4096f, so 2458 gives about
        // 12.0.
        GlobalVariable.FlyControlV = 20 * DataUtil.byte2shortLowBefore(gduFrame.frame_content, 66) / 4096f;
        GlobalVariable.flyMode = gduFrame.frame_content[71];
        GlobalVariableTest.AccelerationDown = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 68);

        GlobalVariableTest.currentPlanPoint = gduFrame.frame_content[70];
        GlobalVariableTest.AllFlyTime = DataUtil.byte2short(gduFrame.frame_content, 72);
        GlobalVariableTest.alarmFlag = gduFrame.frame_content[74];
        GlobalVariableTest.d_velocity_high = gduFrame.frame_content[75];
        GlobalVariableTest.y_MAG_low = gduFrame.frame_content[76];
        GlobalVariableTest.y_MAG_high = gduFrame.frame_content[77];
        GlobalVariableTest.z_MAG_high = gduFrame.frame_content[78];
        GlobalVariableTest.x_velocity_high = gduFrame.frame_content[79];

        GlobalVariableTest.versionIndex_high = gduFrame.frame_content[82];
        GlobalVariableTest.d_velocity_low = gduFrame.frame_content[85];//D轴速度

        // Bytes 75 (high) and 85 (low) are joined; 0xFF and 0xFE give -2 because appendByte
        // returns a signed short.
        GlobalVariable.xekf_VelD = appendByte(gduFrame.frame_content[75],gduFrame.frame_content[85]);
        GlobalVariableTest.GPS_velD = appendByte(gduFrame.frame_content[75],gduFrame.frame_content[85]);

        GlobalVariableTest.SetTargetHight = DataUtil.byte2short(gduFrame.frame_content, 80);
        GlobalVariableTest.magnetic_heading = DataUtil.byte2short(gduFrame.frame_content, 83);
        GlobalVariableTest.FlyTimeOnSky = ByteUtilsLowBefore.byte2short(gduFrame.frame_content, 86);

        lastXelXHigh = gduFrame.frame_content[79];

        // Combines byte 82 with the low byte saved from byte 40 above.
        versionIndex = appendByte(gduFrame.frame_content[82], versonIndex_low);
        GlobalVariableTest.gimbal_status = gduFrame.frame_content[88];
        GlobalVariable.GPS_VELY = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 90);//Y轴速度
        GlobalVariable.xekf_VelX = appendByte(gduFrame.frame_content[79],gduFrame.frame_content[89]);
        short version = DataUtil.byte2short(gduFrame.frame_content, 92);
        GlobalVariable.version_code = version;
        // version_code always takes the version; the component field is chosen by versionIndex,
        // and an index with no case (6, above 9 or negative) updates only version_code.
        switch (versionIndex) {
            case 0:
                GlobalVariable.flyVersion = version;
                break;
            case 1:
                GlobalVariable.insertVersion = version;
                break;
            case 2:
                GlobalVariable.CSVersion = version;
                break;
            case 3:
                GlobalVariable.CEVersion = version;
                break;
            case 4:
                GlobalVariable.UltrasonicVersion = version;
                break;
            case 5:
                GlobalVariable.OpticalFlowVersion = version;
                break;
            case 7:
                GlobalVariable.EISVersion = version;
                break;
            case 8:
                GlobalVariable.faceVersion = version;
                break;
            case 9:
                GlobalVariable.trackVersion = version;
                break;
        }

        if (versionIndex % 3 == 0)
            GlobalVariable.GPSQuality = gpsQuality;

        // Keeps a reference to the frame's own array, not a copy.
        GlobalVariable.frame_contentBC = gduFrame.frame_content;
    }

    public void getDroneInfo_BD(GduFrame gduFrame) {
        // Most fields sit at the B sub-packet offsets plus 22 per packet (packet 1 at 22, 2 at 44,
        // 3 at 66, 4 at 88), except bytes 52-55, read here as altitude where B packet 2 holds a
        // heading float. Lock, state and GPS are written regardless of hadGetDroneInfoD.
        if (!hasLength(gduFrame, 94)) {
            return;
        }

        GlobalVariable.locationed_type = gduFrame.frame_content[2];//位置类型

        GlobalVariable.planeHadLock = (gduFrame.frame_content[0] == 0);
        GlobalVariable.droneFlyState = gduFrame.frame_content[1];
        GlobalVariable.backState = gduFrame.frame_content[3];
        // getFlyState reads droneFlyState and planeHadLock, so it runs after both are set.
        getFlyState();

        // Byte 2 is both the location type and a bit set: bit value 4 sets locationUltrasonic and
        // bit value 32 sets droneCanFly.
        byte data = gduFrame.frame_content[2];
        GlobalVariableTest.locationUltrasonic = (data & 4) == 4 ? (byte) 1 : (byte) 0;
        GlobalVariable.droneCanFly = (data & 0b00100000) == 32;

        // Back height above 30000 carries a 30000 offset, so 30120 gives 120; lower values are
        // used as they are.
        if (DataUtil.byte2shortLowBefore(gduFrame.frame_content, 12) > 30000) {
            GlobalVariable.backHeight = (short) (DataUtil.byte2shortLowBefore(gduFrame.frame_content, 12) - 30000);
        } else {
            GlobalVariable.backHeight = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 12);
        }

        GlobalVariableTest.backHomeState = gduFrame.frame_content[3];
        GlobalVariableTest.backHomeLan = DataUtil.byte2float(gduFrame.frame_content, 4);
        GlobalVariableTest.backHomeLon = DataUtil.byte2float(gduFrame.frame_content, 8);
        GlobalVariableTest.OpticalFlowQuality = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 14);
        GlobalVariableTest.DroneMaxSpeed = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 18);

        GlobalVariable.CheckSelfResult = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 22);
        // Either bit 2 or bit 3 (mask 0xC) of the self-check word turns on isShowAircraft.
        GlobalVariable.isShowAircraft = (GlobalVariable.CheckSelfResult & 0xc) > 0;
        GlobalVariableTest.visual_gimabl_pitch = DataUtil.byte2short(gduFrame.frame_content, 26);
        GlobalVariableTest.HolderImgOff = gduFrame.frame_content[28];
        GlobalVariableTest.sloshing_coefficient_x = gduFrame.frame_content[29];
        GlobalVariableTest.sloshing_coefficient_y = gduFrame.frame_content[30];
        GlobalVariableTest.sloshing_coefficient_z = gduFrame.frame_content[31];
        GlobalVariableTest.barometric_height_high = gduFrame.frame_content[32];
        GlobalVariableTest.barometric_height_low = gduFrame.frame_content[33];
        GlobalVariableTest.ultrasonic_height_high = gduFrame.frame_content[34];
        GlobalVariableTest.ultrasonic_height_low = gduFrame.frame_content[35];
        GlobalVariableTest.optical_velocity_x = DataUtil.byte2short(gduFrame.frame_content, 36);
        GlobalVariableTest.optical_velocity_y = DataUtil.byte2short(gduFrame.frame_content, 38);
        GlobalVariableTest.optical_confidence_level_0_1 = gduFrame.frame_content[40];
        GlobalVariableTest.gps_confidence = gduFrame.frame_content[41];
        GlobalVariableTest.mix_velocity_east = DataUtil.byte2short(gduFrame.frame_content, 42);
        GlobalVariableTest.mix_velocity_north = DataUtil.byte2short(gduFrame.frame_content, 44);
        GlobalVariableTest.vibration_coefficient_z = gduFrame.frame_content[46];
        GlobalVariableTest.vibration_coefficient_x = gduFrame.frame_content[47];
        GlobalVariableTest.vibration_range_y = gduFrame.frame_content[48];
        GlobalVariableTest.vibration_range_z = gduFrame.frame_content[49];
        GlobalVariableTest.target_surround_distance = gduFrame.frame_content[50];
        GlobalVariableTest.DroneLandWhy = gduFrame.frame_content[51];

        GlobalVariable.altitude_drone=ByteUtils.byte2float(gduFrame.frame_content, 52);

        GlobalVariableTest.raw_rudder = DataUtil.byte2short(gduFrame.frame_content, 56);
        GlobalVariableTest.raw_ailerons = DataUtil.byte2short(gduFrame.frame_content, 58);
        GlobalVariableTest.raw_elevator = DataUtil.byte2short(gduFrame.frame_content, 60);
        GlobalVariableTest.raw_throttle = DataUtil.byte2short(gduFrame.frame_content, 62);
        GlobalVariableTest.DroneBackWhy = gduFrame.frame_content[64];
        GlobalVariableTest.flight_reason_lock = gduFrame.frame_content[65];
        // Byte 66 feeds both the RTK model, parsed only when it changes, and
        // calman_fusion_frequency.
        if (lastRtkStatus != gduFrame.frame_content[66]) {
            lastRtkStatus = gduFrame.frame_content[66];
            GlobalVariable.rtk_model = RTK_Model.parseRTKStatus(gduFrame.frame_content[66]);
        }
        GlobalVariableTest.calman_fusion_frequency = gduFrame.frame_content[66];
        GlobalVariableTest.ertical_acceleration_deviation = DataUtil.byte2float(gduFrame.frame_content, 67);
        GlobalVariableTest.EKF2 = DataUtil.byte2float(gduFrame.frame_content, 71);
        GlobalVariableTest.optical_texture = DataUtil.byte2Int(gduFrame.frame_content, 75);
        // Same degrees-times-10^7 scaling as the D frame.
        GlobalVariable.GPS_Lon = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 79) / 10000000.0;
        GlobalVariable.GPS_Lat = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 83) / 10000000.0;
        GlobalVariableTest.magnetic_raw = gduFrame.frame_content[87];
        GlobalVariableTest.magnetic_calibration = DataUtil.byte2short(gduFrame.frame_content, 89);
        GlobalVariableTest.alert_to_no_takeOff_distance = gduFrame.frame_content[91];
        GlobalVariableTest.falg_001 = gduFrame.frame_content[92];
        GlobalVariableTest.falg_002 = gduFrame.frame_content[93];
        // Byte 91 is read unsigned for the distance, so -56 becomes 200.
        GlobalVariableTest.NearestDistanceOfNoFly = (short) (gduFrame.frame_content[91] & 0xff);
        // Byte 93 holds bit 0 fuseSpeed, bit 1 requestAGPS and bit 7 HadNearWarnZone; int
        // promotion keeps the bit 7 test working for negative bytes, as -128 & 128 is 128.
        GlobalVariableTest.fuseSpeed = (gduFrame.frame_content[93] & 0b00000001) == 1 ? (byte) 1 : (byte) 0;
        GlobalVariableTest.requestAGPS = (gduFrame.frame_content[93] & 0b00000010) == 0b00000010 ? (byte) 1 : (byte) 0;
        GlobalVariable.HadNearWarnZone = (gduFrame.frame_content[93] & 0b10000000) == 128;

        GlobalVariable.frame_contentBD = gduFrame.frame_content;
    }

    public void getDroneInfo_B(GduFrame gduFrame) {
        // The top three serial bits give the sub-packet number 0-7 and the low five the serial:
        // 0x65 gives packet 3, serial 5. Packets 5 to 7 match no case and change nothing.
        byte indexPkg = (byte) (((short) (gduFrame.frame_Serial & 0xFF)) >> 5);
        byte index_Serial = (byte) (gduFrame.frame_Serial & 0x1F);

        switch (indexPkg) {
            case 0:
                // Each case checks its own minimum, 22 bytes for packets 0-3 and 6 for packet 4,
                // so a short packet skips only its own part.
                if (!hasLength(gduFrame, 22)) break;
                //位置类型
                GlobalVariable.locationed_type = gduFrame.frame_content[2];
                // Fields also carried by the D frame are written only until a D frame has arrived.
                if (!hadGetDroneInfoD) {
                    GlobalVariable.planeHadLock = (gduFrame.frame_content[0] == 0);
                    GlobalVariable.droneFlyState = gduFrame.frame_content[1];
                    GlobalVariable.backState = gduFrame.frame_content[3];
                    getFlyState();
                }
                byte data = gduFrame.frame_content[2];

                GlobalVariableTest.locationUltrasonic = (data & 4) == 4 ? (byte) 1 : (byte) 0;
                GlobalVariable.droneCanFly = (data & 0b00100000) == 32;

                // Same 30000-offset rule as in getDroneInfo_BD.
                if (DataUtil.byte2shortLowBefore(gduFrame.frame_content, 12) > 30000) {
                    GlobalVariable.backHeight = (short) (DataUtil.byte2shortLowBefore(gduFrame.frame_content, 12) - 30000);
                } else {
                    GlobalVariable.backHeight = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 12);
                }

                GlobalVariableTest.backHomeState = gduFrame.frame_content[3];
                GlobalVariableTest.backHomeLan = DataUtil.byte2float(gduFrame.frame_content, 4);
                GlobalVariableTest.backHomeLon = DataUtil.byte2float(gduFrame.frame_content, 8);
                GlobalVariableTest.OpticalFlowQuality = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 14);
                GlobalVariableTest.DroneMaxSpeed = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 18);
                break;
            case 1:
                if (!hasLength(gduFrame, 22)) break;
                GlobalVariable.CheckSelfResult = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 0);
                GlobalVariable.isShowAircraft = (GlobalVariable.CheckSelfResult & 0xc) > 0;
                GlobalVariableTest.visual_gimabl_pitch = DataUtil.byte2short(gduFrame.frame_content, 4);
                GlobalVariableTest.HolderImgOff = gduFrame.frame_content[6];
                GlobalVariableTest.sloshing_coefficient_x = gduFrame.frame_content[7];
                GlobalVariableTest.sloshing_coefficient_y = gduFrame.frame_content[8];
                GlobalVariableTest.sloshing_coefficient_z = gduFrame.frame_content[9];
                GlobalVariableTest.barometric_height_high = gduFrame.frame_content[10];
                GlobalVariableTest.barometric_height_low = gduFrame.frame_content[11];
                GlobalVariableTest.ultrasonic_height_high = gduFrame.frame_content[12];
                GlobalVariableTest.ultrasonic_height_low = gduFrame.frame_content[13];
                GlobalVariableTest.optical_velocity_x = DataUtil.byte2short(gduFrame.frame_content, 14);
                GlobalVariableTest.optical_velocity_y = DataUtil.byte2short(gduFrame.frame_content, 16);
                GlobalVariableTest.optical_confidence_level_0_1 = gduFrame.frame_content[18];
                GlobalVariableTest.gps_confidence = gduFrame.frame_content[19];
                GlobalVariableTest.mix_velocity_east = DataUtil.byte2short(gduFrame.frame_content, 20);
                break;
            case 2:
                if (!hasLength(gduFrame, 22)) break;
                GlobalVariableTest.mix_velocity_north = DataUtil.byte2short(gduFrame.frame_content, 0);
                GlobalVariableTest.vibration_coefficient_z = gduFrame.frame_content[2];
                GlobalVariableTest.vibration_coefficient_x = gduFrame.frame_content[3];
                GlobalVariableTest.vibration_range_y = gduFrame.frame_content[4];
                GlobalVariableTest.vibration_range_z = gduFrame.frame_content[5];
                GlobalVariableTest.target_surround_distance = gduFrame.frame_content[6];
                GlobalVariableTest.DroneLandWhy = gduFrame.frame_content[7];
                GlobalVariableTest.gps_heading = DataUtil.byte2float(gduFrame.frame_content, 8);
                GlobalVariableTest.raw_rudder = DataUtil.byte2short(gduFrame.frame_content, 12);
                GlobalVariableTest.raw_ailerons = DataUtil.byte2short(gduFrame.frame_content, 14);
                GlobalVariableTest.raw_elevator = DataUtil.byte2short(gduFrame.frame_content, 16);
                GlobalVariableTest.raw_throttle = DataUtil.byte2short(gduFrame.frame_content, 18);
                GlobalVariableTest.DroneBackWhy = gduFrame.frame_content[20];
                GlobalVariableTest.flight_reason_lock = gduFrame.frame_content[21];
                break;
            case 3:
                if (!hasLength(gduFrame, 22)) break;
                GlobalVariableTest.calman_fusion_frequency = gduFrame.frame_content[0];
                GlobalVariableTest.ertical_acceleration_deviation = DataUtil.byte2float(gduFrame.frame_content, 1);
                GlobalVariableTest.EKF2 = DataUtil.byte2float(gduFrame.frame_content, 5);
                GlobalVariableTest.optical_texture = DataUtil.byte2Int(gduFrame.frame_content, 9);
                // GPS from this packet is used only before the first D frame.
                if (!hadGetDroneInfoD) {
                    GlobalVariable.GPS_Lon = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 13) / 10000000.0;
                    GlobalVariable.GPS_Lat = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 17) / 10000000.0;
                }
                GlobalVariableTest.magnetic_raw = gduFrame.frame_content[21];
                break;
            case 4:
                if (!hasLength(gduFrame, 6)) break;
                // Byte 0 is not read; the calibration value starts at byte 1.
                GlobalVariableTest.magnetic_calibration = DataUtil.byte2short(gduFrame.frame_content, 1);
                GlobalVariableTest.alert_to_no_takeOff_distance = gduFrame.frame_content[3];
                GlobalVariableTest.falg_001 = gduFrame.frame_content[4];
                GlobalVariableTest.falg_002 = gduFrame.frame_content[5];
                // Byte 3 is also stored signed in alert_to_no_takeOff_distance; here it is read
                // unsigned.
                GlobalVariableTest.NearestDistanceOfNoFly = (short) (gduFrame.frame_content[3] & 0xff);
                GlobalVariableTest.fuseSpeed = (gduFrame.frame_content[5] & 0b00000001) == 1 ? (byte) 1 : (byte) 0;
                GlobalVariableTest.requestAGPS = (gduFrame.frame_content[5] & 0b00000010) == 0b00000010 ? (byte) 1 : (byte) 0;
                GlobalVariable.HadNearWarnZone = (gduFrame.frame_content[5] & 0b10000000) == 128;
                break;
        }
    }

    public void getDroneInfo_A(GduFrame gduFrame) {
        // Same split of frame_Serial as in getDroneInfo_B. Packets depend on earlier ones: packet
        // 1 leaves the distance high byte and version-index low byte, packet 3 the X-velocity high
        // byte, and packets 2, 3 and 4 join them with their own bytes, so a lost packet means the
        // values from its previous copy are used.
        byte indexPkg = (byte) (((short) (gduFrame.frame_Serial & 0xFF)) >> 5);
        byte index_Serial = (byte) (gduFrame.frame_Serial & 0x1F);

        switch (indexPkg) {
            case 0:
                if (!hasLength(gduFrame, 22)) break;
                // Radians to truncated degrees, as in the BC frame.
                GlobalVariable.planeAngle = (short) (DataUtil.byte2float(gduFrame.frame_content, 16) * 180 / Math.PI);
                /*============卫星颗数===============*/
                if (lastSatellite != gduFrame.frame_content[20]) {
                    lastSatellite = gduFrame.frame_content[20];
                    GlobalVariable.satellite_drone = lastSatellite;
                    GlobalVariable.droneIsIndoor = GlobalVariable.satellite_drone > 90 ? true : false;
                }

                GlobalVariableTest.targetLan = DataUtil.byte2float(gduFrame.frame_content, 8);
                GlobalVariableTest.targetLon = DataUtil.byte2float(gduFrame.frame_content, 12);
                GlobalVariableTest.year = gduFrame.frame_content[21];
                break;
            case 1:
                if (!hasLength(gduFrame, 22)) break;
                // Held for packet 2 (distance high byte) and packet 3 (version-index low byte).
                lastDistenseHight = gduFrame.frame_content[20];
                versonIndex_low = gduFrame.frame_content[18];

                GlobalVariableTest.month = gduFrame.frame_content[0];
                GlobalVariableTest.day = gduFrame.frame_content[1];
                GlobalVariableTest.hour = gduFrame.frame_content[2];
                GlobalVariableTest.minute = gduFrame.frame_content[3];
                GlobalVariableTest.second = gduFrame.frame_content[4];

                GlobalVariableTest.updatePlanPoints = gduFrame.frame_content[5];
                GlobalVariableTest.controlOrientation = gduFrame.frame_content[6];
                GlobalVariableTest.controlRoll = gduFrame.frame_content[7];
                GlobalVariableTest.controlPitch = gduFrame.frame_content[8];
                GlobalVariableTest.controlThrottle = gduFrame.frame_content[9];
                GlobalVariableTest.realOrientation = gduFrame.frame_content[10];
                GlobalVariableTest.realRoll = gduFrame.frame_content[11];
                GlobalVariableTest.realPitch = gduFrame.frame_content[12];
                GlobalVariableTest.realThrottle = gduFrame.frame_content[13];
                GlobalVariableTest.x_MAG = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 14);
                GlobalVariableTest.y_velocity = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 16);
                GlobalVariableTest.versionIndex_low = gduFrame.frame_content[18];
                GlobalVariableTest.hoverThrottle = gduFrame.frame_content[19];
                GlobalVariableTest.distanceHeight_high = gduFrame.frame_content[20];
                GlobalVariableTest.z_MAG_low = gduFrame.frame_content[21];
                // The latest packet-1 serial. Packets 3 and 4 apply version data only when their
                // serial equals it; after 31 the serial goes back to 0.
                if (index_Serial != infoA_Serial) {
                    infoA_Serial = index_Serial;
                }
                break;
            case 2:
                if (!hasLength(gduFrame, 22)) break;
                // Distance and height come from this packet only until a D frame has been seen.
                if (!hadGetDroneInfoD) {
                    short distance = (short) ((lastDistenseHight & 0xff) * 256 + (gduFrame.frame_content[4] & 0xff));
                    if (distance != lastDistance) {
                        lastDistance = distance;
                        GlobalVariable.flyDistance = lastDistance;
                    }
                    int height = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 0) & 0xffff;

                    if (lastHeight != height) {
                        lastHeight = height;
                        // Same rule as the D frame: above 20000 subtract the offset, otherwise
                        // times 10; after the mask only 65535 leaves height_drone unchanged.
                        if (height > 20000) {
                            if (height < 65535) {
                                GlobalVariable.height_drone = (short) (height - 20000);
                                GlobalVariableTest.isBarometer = 0;
                            }
                        } else {
                            GlobalVariable.height_drone = (short) (height * 10);
                            GlobalVariableTest.isBarometer = 1;
                        }
                    }
                }
                GlobalVariable.power_drone = gduFrame.frame_content[5];
                GlobalVariable.GPS_VELX = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 2);
                GlobalVariableTest.distanceHeight_low = gduFrame.frame_content[4];
                GlobalVariable.Shaking = gduFrame.frame_content[6];

                GlobalVariable.gearMode = gduFrame.frame_content[7];

                GlobalVariable.Shock = gduFrame.frame_content[8];//震动
                GlobalVariable.DroneTemp = gduFrame.frame_content[9];
                GlobalVariable.pitchAngle = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 14);
                GlobalVariable.rollAngle = DataUtil.byte2IntLowBefore(gduFrame.frame_content, 18);

                GlobalVariableTest.AccelerationRight = DataUtil.byte2short(gduFrame.frame_content, 10);
                GlobalVariableTest.AccelerationBack = DataUtil.byte2short(gduFrame.frame_content, 12);

                // Same gear-to-mode rule as in the BC frame.
                if (GlobalVariable.gearMode == 3)
                    GlobalVariable.DroneFlyMode = 0;
                else if (GlobalVariable.gearMode == 2) {
                    GlobalVariable.DroneFlyMode = 1;
                }
                break;
            case 3:
                // Frames under 22 bytes end the call here.
                if(gduFrame.frame_content.length < 22) return;
                GlobalVariable.FlyControlV = 20 * DataUtil.byte2shortLowBefore(gduFrame.frame_content, 0) / 4096f;
                GlobalVariable.flyMode = gduFrame.frame_content[5];
                GlobalVariableTest.AccelerationDown = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 2);

                GlobalVariableTest.currentPlanPoint = gduFrame.frame_content[4];
                GlobalVariableTest.AllFlyTime = DataUtil.byte2short(gduFrame.frame_content, 6);
                GlobalVariableTest.alarmFlag = gduFrame.frame_content[8];
                GlobalVariableTest.d_velocity_high = gduFrame.frame_content[9];
                GlobalVariableTest.y_MAG_low = gduFrame.frame_content[10];
                GlobalVariableTest.y_MAG_high = gduFrame.frame_content[11];
                GlobalVariableTest.z_MAG_high = gduFrame.frame_content[12];
                GlobalVariableTest.x_velocity_high = gduFrame.frame_content[13];

                GlobalVariableTest.versionIndex_high = gduFrame.frame_content[16];
                GlobalVariableTest.d_velocity_low = gduFrame.frame_content[19];//D轴速度


                // Joins bytes 9 and 19 as high and low.
                GlobalVariable.xekf_VelD = appendByte(gduFrame.frame_content[9],gduFrame.frame_content[19]);
                GlobalVariableTest.GPS_velD = appendByte(gduFrame.frame_content[9],gduFrame.frame_content[19]);


                GlobalVariableTest.SetTargetHight = DataUtil.byte2short(gduFrame.frame_content, 14);
                GlobalVariableTest.magnetic_heading = DataUtil.byte2short(gduFrame.frame_content, 17);
                GlobalVariableTest.FlyTimeOnSky = ByteUtilsLowBefore.byte2short(gduFrame.frame_content, 20);

                // Saved for packet 4, which carries the low byte.
                lastXelXHigh = gduFrame.frame_content[13];
                // The index is rebuilt only when this packet's serial matches the last packet 1,
                // so the low byte belongs to the same set; otherwise the previous index stays.
                if (infoA_Serial == index_Serial) {
                    versionIndex = appendByte(gduFrame.frame_content[16], versonIndex_low);
                }
                break;
            case 4:
                if (!hasLength(gduFrame, 6)) break;
                GlobalVariableTest.gimbal_status = gduFrame.frame_content[0];
                GlobalVariableTest.x_velocity_low = gduFrame.frame_content[1];//X轴速度
                GlobalVariable.GPS_VELY = DataUtil.byte2shortLowBefore(gduFrame.frame_content, 2);//Y轴速度
                // X velocity and the version are applied only for a matching serial; versionIndex
                // here is whatever packet 3 last built.
                if (infoA_Serial == index_Serial) {
                    GlobalVariable.xekf_VelX = appendByte(lastXelXHigh,gduFrame.frame_content[1]);
                    short version = DataUtil.byte2short(gduFrame.frame_content, 4);
                    GlobalVariable.version_code = version;
                    switch (versionIndex) {
                        case 0:
                            GlobalVariable.flyVersion = version;
                            break;
                        case 1:
                            GlobalVariable.insertVersion = version;
                            break;
                        case 2:
                            GlobalVariable.CSVersion = version;
                            break;
                        case 3:
                            GlobalVariable.CEVersion = version;
                            break;
                        case 4:
                            GlobalVariable.UltrasonicVersion = version;
                            break;
                        case 5:
                            GlobalVariable.OpticalFlowVersion = version;
                            break;
                        case 7:
                            GlobalVariable.EISVersion = version;
                            break;
                        case 8:
                            GlobalVariable.faceVersion = version;
                            break;
                        case 9:
                            GlobalVariable.trackVersion = version;
                            break;
                    }

                    if (versionIndex % 3 == 0)
                        GlobalVariable.GPSQuality = gpsQuality;
                }
                break;
        }
    }

    private void getFlyState() {
        switch (GlobalVariable.droneFlyState) {
            case 3:
                if (!GlobalVariable.planeHadLock) {
                }
                break;
        }

    }


    // 帧内容是否至少包含指定长度
    private boolean hasLength(GduFrame gduFrame, int length) {
        // Callers can then index 0 to length - 1; null content counts as too short.
        return gduFrame.frame_content != null && gduFrame.frame_content.length >= length;
    }

    // 高字节与低字节拼接为short
    private short appendByte(byte hight, byte low) {
        // Both bytes are masked to 0-255 before shifting so a negative low byte cannot set the
        // high bits: 0x01 and 0xF4 give 500, and 0xFF and 0xFE give -2 after the short cast.
        return (short) ((((short) (hight & 0xFF)) << 8) | ((short) (low & 0xFF)));
    }


}
