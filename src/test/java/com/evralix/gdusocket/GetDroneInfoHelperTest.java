/*
 * Feeds hand-built telemetry frames to GetDroneInfoHelper and checks the static GlobalVariable
 * fields it writes. It then checks that ConnectUtil and ToolManager derive link state, plan type,
 * limits, detection info and exception flags from those same fields. Frames are assembled with
 * frame(), which sets only the serial and the content, and le(), which places little-endian
 * integers at fixed offsets. Every decoded value lands in shared statics, so reset() runs before
 * each test, and some tests set a global directly to stage the next call. Call order matters: a D
 * frame changes how later A and B packets are handled, and the C-frame skip counter is shared by
 * all helpers.
 */
package com.evralix.gdusocket;

import static com.evralix.gdusocketmodel.GlobalVariable.*;
import static org.junit.Assert.*;

import com.evralix.HPGimbalInfo;
import com.evralix.api.Util.ConnectUtil;
import com.evralix.api.Util.ToolManager;
import com.evralix.drone.*;
import com.evralix.gdusocketmodel.*;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Telemetry frames into GlobalVariable, then ConnectUtil and ToolManager reading it. */
@RunWith(RobolectricTestRunner.class)
public class GetDroneInfoHelperTest {
    /**
     * The tests that build a second GetDroneInfoHelper do so to show that the state being checked
     * is static rather than held per instance.
     */
    private final GetDroneInfoHelper helper = new GetDroneInfoHelper();

    @Before
    public void reset() {
        // With igoneNum at 0, the next three C frames leave CheckSelfResult_C alone; a test sets
        // it to 3 to make the very next frame count.
        GetDroneInfoHelper.igoneNum = 0;
        // At -1 the first C frame latches its index into ppsspsIndex, and later frames leave that
        // value as it is.
        ppsspsIndex = -1;
        planType = PlanType.O2Plan_Other;
        connStateEnum = ConnStateEnum.Conn_Fail;
        connType = ConnType.MGP03_NONE;
        // These are cleared so assertions can tell whether a frame wrote them; for example,
        // rtk_model staying null proves that an unchanged RTK status was not written.
        gimbalType = null;
        sHPGimbalInfo = null;
        rtk_model = null;
        ExitHolder = HadNearWarnZone = false;
        CheckSelfResult = CheckSelfResult_C = HolderIsErr = 0;
    }

    /**
     * Only the serial and the content are set. The short cast keeps the low 16 bits, so A-packet
     * serials such as 0x83 pass through unchanged.
     */
    static GduFrame frame(int serial, byte[] content) {
        GduFrame f = new GduFrame();
        f.frame_Serial = (short) serial;
        f.frame_content = content;
        return f;
    }

    /** Writes n bytes of v into c at off, low byte first. */
    static byte[] le(byte[] c, int off, long v, int n) {
        // For example, v = -300 and n = 2 writes 0xD4 then 0xFE, because -300 is 0xFED4 in two's
        // complement; bytes of v above n are dropped. The method returns c so that calls can nest,
        // each one placing one value.
        for (int i = 0; i < n; i++) c[off + i] = (byte) (v >> (8 * i));
        return c;
    }

    @Test
    public void holderRegularHpAndF0Layouts() {
        // On ByrdT, 0x0B at byte 7 selects the 30X zoom gimbal and the version byte is read in
        // hundredths; bytes 0-1 carry the signed yaw.
        planType = PlanType.O2Plan_ByrdT;
        byte[] c = le(new byte[10], 0, -300, 2);
        c[6] = (byte) 0x82; c[7] = 0x0B; c[8] = (byte) 200;
        helper.getHolderInfo(frame(0, c));
        assertEquals(-300, HolderYAW);
        assertEquals((byte) 0x82, HolderIsErr);
        assertFalse(insertSD); // bit 7 of byte 6 set: no card on ByrdT
        assertEquals(GimbalType.ByrdT_30X_Zoom, gimbalType);
        assertEquals(2.0, gimbelVersion, 1e-9); // unsigned 200, hundredths
        assertTrue(ExitHolder);
        planType = PlanType.O2Plan_Other;
        // The same bytes under another plan type decode differently: 0x09 gives O2Plan, the
        // version is read in tenths, and the SD flag reads as inserted.
        c[7] = 0x09;
        helper.getHolderInfo(frame(0, c));
        assertEquals(GimbalType.O2Plan, gimbalType);
        assertEquals(20.0, gimbelVersion, 1e-9); // tenths
        assertTrue(insertSD);

        ExitHolder = false;
        // The HP layout is marked by 0xE0 at byte 7. Its voltage at 8 and signed camera value at
        // 34 go into one HPGimbalInfo object kept in sHPGimbalInfo.
        byte[] hp = le(le(new byte[36], 8, 1234, 2), 34, -5, 2);
        hp[7] = (byte) 0xE0;
        helper.getHolderInfo(frame(0, hp));
        HPGimbalInfo info = sHPGimbalInfo;
        assertEquals(GimbalType.ByrdT_HP_Zoom, gimbalType);
        assertEquals(1234, info.getVoltage());
        assertEquals(-5, info.getCameraENum());
        // The HP layout sets neither ExitHolder nor the yaw, so both keep the values left by the
        // previous frame.
        assertFalse(ExitHolder);
        assertEquals(-300, HolderYAW);
        gimbalType = null;
        helper.getHolderInfo(frame(0, Arrays.copyOf(hp, 20))); // short: type switches, info kept
        assertEquals(GimbalType.ByrdT_HP_Zoom, gimbalType);
        assertSame(info, sHPGimbalInfo);

        // The EnWei layout is chosen by 0xF0 at byte 8. Power is at 0, period at 1, total capacity
        // at 3, used capacity at 9 and photo count at 10. Byte 7 = 0x05 gives holderInit 1,
        // holderContinuePhoto 0 and holderFpv 1.
        byte[] ew = le(le(le(new byte[12], 1, 500, 2), 3, 4000, 2), 10, 321, 2);
        ew[0] = 90; ew[7] = 0x05; ew[8] = (byte) 0xF0; ew[9] = 33;
        helper.getHolderInfo(frame(0, ew));
        assertEquals(GimbalType.ByrdT_EnWei_Zoom, gimbalType);
        assertEquals("90 500 4000 321 33 1 0 1", holderPower + " " + holderPeriod + " "
                + holderTotalCapacity + " " + photoNum + " " + holderUsedCapacity
                + " " + holderInit + " " + holderContinuePhoto + " " + holderFpv);
        byte[] both = new byte[10]; // 0xF0 at 8 wins over 0xE0 at 7; too short to parse
        both[7] = (byte) 0xE0; both[8] = (byte) 0xF0;
        helper.getHolderInfo(frame(0, both));
        assertEquals(GimbalType.ByrdT_EnWei_Zoom, gimbalType);
        // holderPower still being 90 shows that the short frame changed only the gimbal type.
        assertEquals(90, holderPower);
    }

    @Test
    public void cFrameSkipsThreeSelfChecksAndDecodesFlags() {
        // Byte 0 becomes CheckSelfResult_C, byte 5 = 3 selects O2Plan_5_8G, and byte 10 is the
        // temperature, which is only read because the frame has 11 bytes.
        byte[] c = {5, 0, 0, 2, 1, 3, 1, 0x2B, 0x05, 2, 90};
        // Starting from igoneNum 0, these three frames leave CheckSelfResult_C at 0; the fourth,
        // sent through another instance, is the first one counted.
        for (int i = 0; i < 3; i++) helper.getDroneInfoC(frame(0, c));
        assertEquals(0, CheckSelfResult_C);
        new GetDroneInfoHelper().getDroneInfoC(frame(0, c)); // the skip counter is shared
        assertEquals(5, CheckSelfResult_C);
        assertEquals(101, heartPpsSps);
        assertEquals(101, ppsspsIndex);
        assertEquals(PlanType.O2Plan_5_8G, planType);
        assertTrue(isReturn);
        assertEquals("5 0 1 0", sRTKType + " " + sDroneRTKStatus + " "
                + sPhoneRTKStatus + " " + sBSRTKStatus);
        assertTrue(isAI && !isG4 && isModleEdge);
        assertTrue(isBatteryCellWaring);
        assertEquals(90, sDrone801Temperature);
        // A protocol byte of 0x80 is negative: sps stays 1; the index latched once; 10 bytes keep the temperature
        byte[] d = {0, 0, 0, 0, 1, 10, (byte) 0x80, 0, 0, 2};
        helper.getDroneInfoC(frame(0, d));
        assertEquals(1, heartPpsSps);
        assertEquals(101, ppsspsIndex);
        assertEquals(PlanType.O2Plan_Z4B, planType);
        assertEquals(90, sDrone801Temperature);
        assertFalse(isReturn || isBatteryCellWaring);
        // Byte 5 = 7 ends up as O2Plan_Other.
        d[5] = 7;
        helper.getDroneInfoC(frame(0, d));
        assertEquals(PlanType.O2Plan_Other, planType);
    }

    @Test
    public void dFrameTakesOverLockPositionDistanceAndHeight() {
        // This is B packet 0 (serial 0x00). Bytes 12-13 hold 30120, which reads as backHeight 120,
        // and byte 2 drives the lock, can-fly and ultrasonic flags asserted below.
        byte[] b0 = le(new byte[22], 12, 30120, 2);
        b0[1] = 3; b0[2] = 0x24; b0[3] = 6;
        helper.getDroneInfo_B(frame(0x00, b0));
        assertTrue(planeHadLock && droneCanFly);
        assertEquals("3 6 1 120", droneFlyState + " " + backState + " "
                + GlobalVariableTest.locationUltrasonic + " " + backHeight);
        // This is B packet 3 (serial 0x60). Longitude at 13 and latitude at 17 are integers in
        // 1e-7 degrees, so 1139876543 becomes 113.9876543.
        byte[] b3 = le(le(new byte[22], 13, 1139876543, 4), 17, 225432100, 4);
        helper.getDroneInfo_B(frame(0x60, b3));
        assertEquals(113.9876543, GPS_Lon, 1e-9);
        assertEquals(22.54321, GPS_Lat, 1e-9);
        byte[] a1 = new byte[22];
        a1[20] = 0x01; // distance high byte, joined with packet 2's byte 4
        helper.getDroneInfo_A(frame(0x20, a1));
        // In A packet 2, height 20150 at bytes 0-1 reads as 150. Byte 4 = 0x2C is the distance low
        // byte, so with 0x01 from packet 1 the distance is 0x012C = 300.
        byte[] a2 = le(new byte[22], 0, 20150, 2);
        a2[4] = 0x2C;
        helper.getDroneInfo_A(frame(0x40, a2));
        assertEquals("300 150 0", flyDistance + " " + height_drone + " " + GlobalVariableTest.isBarometer);

        // The D frame carries longitude at 0 and latitude at 4 in 1e-7 degrees, flight state at 8,
        // height 35 at 9 (read as 350), distance at 11, the barometer flag at 13 and the back
        // state at 14.
        byte[] d = le(le(le(le(new byte[15], 0, -1224194000, 4), 4, 377749000, 4), 9, 35, 2), 11, 500, 2);
        d[8] = 2; d[13] = 1; d[14] = 4;
        helper.getDroneInfoD(frame(0, d));
        assertEquals(-122.4194, GPS_Lon, 1e-9);
        assertEquals(37.7749, GPS_Lat, 1e-9);
        assertEquals("350 1 500 false 2 4", height_drone + " " + GlobalVariableTest.isBarometer + " "
                + flyDistance + " " + planeHadLock + " " + droneFlyState + " " + backState);
        // From now on B and A packets leave lock, state, position, distance and height alone
        b0[2] = 0;
        // A packets still update power after a D frame, as the 55 below shows.
        a2[5] = 55;
        // b0 still carries flight state 3 and b3 the old position, yet state 2 and the D longitude
        // remain.
        helper.getDroneInfo_B(frame(0x00, b0));
        helper.getDroneInfo_B(frame(0x60, b3));
        helper.getDroneInfo_A(frame(0x40, a2));
        assertEquals("false 2 0 -122.4194 500 350 55", planeHadLock + " " + droneFlyState + " " + locationed_type
                + " " + GPS_Lon + " " + flyDistance + " " + height_drone + " " + power_drone);
        height_drone = 0; // the same raw height is not converted again
        helper.getDroneInfoD(frame(0, d));
        assertEquals(0, height_drone);
    }

    @Test
    public void aPacketsSortTheVersionByTheIndexFromPacketsOneAndThree() {
        // A packet 0 has a radian float at byte 16, so 1.5708 becomes planeAngle 90. Byte 20 is
        // the satellite count, 0 here.
        byte[] a0 = le(new byte[22], 16, Float.floatToIntBits(1.5708f), 4);
        satellite_drone = 9;
        helper.getDroneInfo_A(frame(0x00, a0));
        assertEquals(90, planeAngle);
        assertEquals(9, satellite_drone); // a first count of 0 is no change
        // A count of 95 is taken as indoor, while 200, read unsigned, is taken as outdoor.
        a0[20] = 95;
        helper.getDroneInfo_A(frame(0x00, a0));
        assertEquals(95, satellite_drone);
        assertTrue(droneIsIndoor);
        a0[20] = (byte) 200;
        helper.getDroneInfo_A(frame(0x00, a0));
        assertFalse(droneIsIndoor);

        byte[] a1 = new byte[22];
        a1[18] = 2; // version index low byte; packet 3 byte 16 (0) is the high byte
        // A packet 3: bytes 0-1 give FlyControlV (2048 reads as 10). Byte 9 (high) and byte 19
        // (low) give xekf_VelD 0x01FF, and byte 13 is the high byte of xekf_VelX.
        byte[] a3 = le(new byte[22], 0, 2048, 2);
        a3[9] = 0x01; a3[19] = (byte) 0xFF; a3[13] = 0x02;
        // A packet 4 is 6 bytes. Byte 1 is VelX's low byte, and bytes 4-5 hold the version value
        // 0x0102, stored under the index from packets 1 and 3 (2, CSVersion) and also in
        // version_code.
        byte[] a4 = le(new byte[6], 4, 0x0102, 2);
        a4[1] = (byte) 0x80;
        // All three packets carry serial 3 in their low five bits; packet 4 is applied only when
        // its serial matches the latest packet 1.
        helper.getDroneInfo_A(frame(0x23, a1));
        helper.getDroneInfo_A(frame(0x63, a3));
        helper.getDroneInfo_A(frame(0x83, a4));
        assertEquals(10f, FlyControlV, 0f);
        assertEquals(0x01FF, xekf_VelD);
        assertEquals(0x0280, xekf_VelX);
        assertEquals(0x0102, CSVersion);
        assertEquals(0x0102, version_code);
        helper.getDroneInfo_A(frame(0x82, le(a4, 4, 999, 2))); // serial 2 is not the latest packet 1
        assertEquals(0x0102, version_code);
    }

    @Test
    public void aVersionKeepsUpdatingAfterTheSerialWraps() {
        byte[] a1 = new byte[22];
        a1[18] = 2; // version index 2: CSVersion
        byte[] a3 = new byte[22];
        // Serials 30, 31, 0 and 1 cross the five-bit wrap, and every packet 4 is still applied, so
        // matching is by equality, not by serial order.
        for (int serial : new int[]{30, 31, 0, 1}) {
            helper.getDroneInfo_A(frame(0x20 | serial, a1));
            helper.getDroneInfo_A(frame(0x60 | serial, a3));
            helper.getDroneInfo_A(frame(0x80 | serial, le(new byte[6], 4, 100 + serial, 2)));
            assertEquals(100 + serial, CSVersion);
        }
    }

    @Test
    public void hpGimbalPeriodFollowsThePendulumAngle() {
        // In the HP layout the pendulum angle is at bytes 1-2 and the period at bytes 3-4.
        byte[] hp = le(le(new byte[36], 1, 0x1234, 2), 3, 500, 2);
        hp[7] = (byte) 0xE0;
        helper.getHolderInfo(frame(0, hp));
        assertEquals(0x1234, sHPGimbalInfo.getPendulumAngle());
        assertEquals(500, sHPGimbalInfo.getPeriod());
    }

    /**
     * These are the fields an A packet writes. Each must be numeric, because takeAFields zeroes
     * them with Field.setByte, which only widens into numeric types.
     */
    private static final String[] A_FIELDS = {"planeAngle", "satellite_drone", "year", "month", "second",
            "realThrottle", "x_MAG", "y_velocity", "hoverThrottle", "z_MAG_low", "flyDistance", "height_drone",
            "power_drone", "GPS_VELX", "gearMode", "pitchAngle", "rollAngle", "AccelerationBack", "FlyControlV",
            "flyMode", "AllFlyTime", "magnetic_heading", "FlyTimeOnSky", "xekf_VelD", "xekf_VelX",
            "gimbal_status", "GPS_VELY", "version_code", "OpticalFlowVersion"};

    /** The A_FIELDS values as text; each is then set to 0. */
    private static String takeAFields() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String n : A_FIELDS) {
            Field f;
            try {
                f = GlobalVariable.class.getField(n);
            } catch (NoSuchFieldException e) {
                // Names that are not public fields of GlobalVariable are read from
                // GlobalVariableTest.
                f = GlobalVariableTest.class.getField(n);
            }
            sb.append(n).append('=').append(f.get(null)).append(' ');
            // Zeroing after reading means the second call reports only what the BC frame wrote; a
            // field it skipped shows as 0 and makes the strings differ.
            f.setByte(null, (byte) 0);
        }
        return sb.toString();
    }

    @Test
    public void bcFrameReadsEachAPacketAt22TimesItsIndex() throws Exception {
        byte[] bc = new byte[94];
        // Because 37 is odd, the 94 bytes all differ, so a read from a wrong offset changes some
        // value.
        for (int i = 0; i < bc.length; i++) bc[i] = (byte) (i * 37 + 11);
        le(le(le(bc, 36, 0x1234, 2), 38, -2, 2), 44, 20150, 2); // x_MAG, y_velocity, height
        // Byte 40 is packet 1 byte 18 and byte 82 is packet 3 byte 16, together giving version
        // index 5.
        bc[40] = 5; bc[82] = 0; // version index 5
        for (int p = 0; p < 5; p++) {
            // Packet p is bytes 22p to 22p+22 with serial p<<5|1; the last slice is 94 - 88 = 6
            // bytes, the length of packet 4.
            helper.getDroneInfo_A(frame(p << 5 | 1, Arrays.copyOfRange(bc, 22 * p, Math.min(22 * p + 22, 94))));
        }
        String fromA = takeAFields();
        // The same 94 bytes are now read as one frame, through a fresh helper, so nothing left
        // over from the A packets can supply values.
        new GetDroneInfoHelper().getDroneInfoBC(frame(0, bc));
        assertEquals(0x1234, GlobalVariableTest.x_MAG);
        assertEquals(-2, GlobalVariableTest.y_velocity);
        assertEquals(fromA, takeAFields());
    }

    @Test
    public void bdFrameWritesLockAndPositionEvenAfterD() {
        // An all-zero D frame comes first, after which A and B packets stop writing lock and
        // position; BD must still write them.
        helper.getDroneInfoD(frame(0, new byte[15]));
        // Back height 150 is at 12, the flags at 22 (0x4 shows the aircraft) and longitude at 79
        // in 1e-7 degrees; byte 93 = 0x80 sets HadNearWarnZone and byte 0 = 1 clears the lock.
        byte[] bd = le(le(le(new byte[94], 12, 150, 2), 22, 0x4, 4), 79, 1139876543, 4);
        bd[0] = 1; bd[93] = (byte) 0x80;
        helper.getDroneInfo_BD(frame(0, bd));
        assertFalse(planeHadLock);
        assertEquals(113.9876543, GPS_Lon, 1e-9);
        assertEquals(150, backHeight);
        assertTrue(isShowAircraft);
        assertTrue(HadNearWarnZone);
        assertNull(rtk_model); // a first RTK status of 0 is no change
        // The RTK status is at byte 66, and 4 maps to FIXED.
        bd[66] = 4;
        helper.getDroneInfo_BD(frame(0, bd));
        assertEquals(RTK_Model.FIXED, rtk_model);
        // When the same status 4 is sent again, rtk_model is not rewritten, so only a change of
        // status updates it.
        rtk_model = null;
        helper.getDroneInfo_BD(frame(0, bd));
        assertNull(rtk_model);
    }

    @Test
    public void rcInfoPowerAndSerialNumber() {
        byte[] rc = new byte[28];
        rc[1] = (byte) 0xE4;
        // The 17-byte serial number fills bytes 11-27. The 2-byte frame below updates only the
        // power and keeps SN_CODE_RN.
        System.arraycopy("SN0123456789ABCDE".getBytes(), 0, rc, 11, 17);
        helper.getRCInfo(frame(0, rc));
        assertEquals(100, power_rc);
        assertEquals("SN0123456789ABCDE", SN_CODE_RN);
        helper.getRCInfo(frame(0, new byte[]{0, 0x32}));
        assertEquals(50, power_rc);
        assertEquals("SN0123456789ABCDE", SN_CODE_RN);
    }

    @Test
    public void connectUtilReadsLinkStateAndPlanType() {
        // connType is reported only while connStateEnum is not Conn_Fail; on a live link,
        // MGP03_NONE is reported as WIFI.
        connType = ConnType.MGP03_RC_USB;
        assertEquals(ConnType.MGP03_RC_USB, ConnectUtil.getConnectType());
        assertFalse(ConnectUtil.isConnect());
        connStateEnum = ConnStateEnum.Conn_MoreOne;
        assertTrue(ConnectUtil.isConnect());
        assertEquals(ConnType.MGP03_RC_USB, ConnectUtil.getConnectType());
        connType = ConnType.MGP03_NONE;
        assertEquals(ConnType.MGP03_WIFI, ConnectUtil.getConnectType());
        connStateEnum = ConnStateEnum.Conn_Fail;
        assertEquals(ConnType.MGP03_NONE, ConnectUtil.getConnectType());
        // Under Conn_Fail, O2Plan_Normal is reported as O2Plan_5_8G; once connected, planType is
        // returned as stored.
        planType = PlanType.O2Plan_Normal;
        assertEquals(PlanType.O2Plan_5_8G, ConnectUtil.getPlanType());
        connStateEnum = ConnStateEnum.Conn_Sucess;
        assertEquals(PlanType.O2Plan_Normal, ConnectUtil.getPlanType());
        // A C frame with byte 5 = 1 also yields O2Plan_5_8G on a live link.
        helper.getDroneInfoC(frame(0, le(new byte[10], 5, 1, 1)));
        assertEquals(PlanType.O2Plan_5_8G, ConnectUtil.getPlanType());
    }

    @Test
    public void limitHeightOrDistanceBothForms() {
        // Bytes 1-4 hold 12050 and bytes 5-8 hold 50099; each is divided by 100 and truncated,
        // giving 120 and 500. Selector 1 returns the second value and 2 the first; any other
        // selector, or a first argument of 1, gives -1 or zeros.
        GduFrame f = frame(0, le(le(new byte[9], 1, 12050, 4), 5, 50099, 4));
        assertEquals(500, ToolManager.getLimitHeightOrDistance((byte) 0, f, 1));
        assertEquals(120, ToolManager.getLimitHeightOrDistance((byte) 0, f, 2));
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, f, 3));
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 1, f, 2));
        assertArrayEquals(new int[]{120, 500}, ToolManager.getLimitHeightOrDistance((byte) 0, f));
        assertArrayEquals(new int[2], ToolManager.getLimitHeightOrDistance((byte) 1, f));
        GduFrame s = frame(0, new byte[4]);
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, s, 2));
        assertArrayEquals(new int[2], ToolManager.getLimitHeightOrDistance((byte) 0, s));
    }

    @Test
    public void limitsFromAFrameTooShortForTheDistance() {
        // Lengths 5 to 8 hold the first value but not all of the second; even selector 2, which
        // needs only the first, returns -1, so the whole length is checked first.
        for (int n = 5; n <= 8; n++) {
            GduFrame f = frame(0, le(new byte[n], 1, 12050, 4));
            assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, f, 2));
            assertArrayEquals(new int[2], ToolManager.getLimitHeightOrDistance((byte) 0, f));
        }
    }

    /**
     * Collects each public boolean field of DroneException that is true; TreeSet sorts the names
     * so the expected string has a fixed order.
     */
    private static String raised(DroneException e) throws Exception {
        TreeSet<String> on = new TreeSet<>();
        for (Field f : DroneException.class.getFields()) if (f.getBoolean(e)) on.add(f.getName());
        return String.join(" ", on);
    }

    @Test
    public void droneExceptionFromSelfCheckBits() throws Exception {
        // B packet 1 carries the self-check flags as a 32-bit value, low byte first, in bytes 0-3.
        int bits = 1 << 23 | 1 << 25 | 1 << 6 | 1 << 7 | 1 << 17 | 1 << 4 | 1 << 5;
        helper.getDroneInfo_B(frame(0x20, le(new byte[22], 0, bits, 4)));
        // Set to 3 so that the C frame below is counted at once.
        GetDroneInfoHelper.igoneNum = 3;
        byte[] c = new byte[11];
        // Self-check 0b101, plan byte 4 (not Z4B), and temperature 86, which raises the
        // high-temperature warning.
        c[0] = 0b101; c[5] = 4; c[10] = 86;
        helper.getDroneInfoC(frame(0, c));
        // HolderIsErr 2 raises GIMBAL_SYS_EXCEPTION, while 1, set further down, does not.
        HolderIsErr = 2;
        assertEquals("BAROMETER_EXCEPTION FORBIDEN_ZONE_EXCEPTION GIMBAL_SYS_EXCEPTION GPS_EXCEPTION IMU_EXCEPTION "
                + "MAGNETOMETER_EXCEPTION OPTICAL_EXCEPTION SMART_BATTERY_SYS_EXCEPTION ULTRASONIC_EXCEPTION "
                + "VISION_SYS_EXCEPTION isEnvironmentAbnormal isHighTemperatureWarning",
                raised(ToolManager.getDroneException()));
        // Z4B has no optical flow, ultrasonic or vision; bit 1 is magnetometer only; 85 degrees is no warning
        c[5] = 8; c[10] = 85;
        helper.getDroneInfoC(frame(0, c));
        helper.getDroneInfo_B(frame(0x20, le(new byte[22], 0, 1 << 1 | 1 << 6 | 1 << 7, 4)));
        HolderIsErr = 1;
        assertEquals("MAGNETOMETER_EXCEPTION SMART_BATTERY_SYS_EXCEPTION", raised(ToolManager.getDroneException()));
    }

    @Test
    public void detectInfoAndTime() {
        TargetMode m = new TargetMode();
        // TargetType 1 maps to type 1 and level 3; UNKNOWN maps to 0 and 0.
        m.setTargetType(TargetType.get((byte) 1));
        DetectInfo d = ToolManager.getDetectInfo(m);
        assertEquals("1 3", d.getType() + " " + d.getLevel());
        m.setTargetType(TargetType.UNKNOWN);
        d = ToolManager.getDetectInfo(m);
        assertEquals("0 0", d.getType() + " " + d.getLevel());
        // A leap-day instant one millisecond before midnight checks the date, the millisecond
        // field and the GMT zone in one value.
        long t = Instant.parse("2024-02-29T23:59:59.999Z").toEpochMilli();
        assertEquals("20240229_235959999", ToolManager.getTime(t)); // formatted in GMT
    }
}
