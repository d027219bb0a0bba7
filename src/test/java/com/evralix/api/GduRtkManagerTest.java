/*
 * Tests of GduRtkManager's network RTK through the phone against a FakeCaster that checks mount
 * point, user and password. connectRTK depends on the sRTKType and droneFlyState globals. GGA
 * sentences from drone frame 0xAE go to the caster, and RTCM from the caster goes to the drone as
 * CMD_RTCM. Outcomes reach the listener and are recorded in events. Reflection sets private timers
 * and clears the singleton to reach cases that normal calls can't.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evralix.drone.RTKNetConnectStatus;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.FakeCaster;
import com.evralix.stubs.FakeDrone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network RTK through GduRtkManager, against the drone and NTRIP caster stand-ins. The manager is a singleton that
 * lives for the whole run: each test points it at its own caster and leaves it closed.
 */
@RunWith(RobolectricTestRunner.class)
public class GduRtkManagerTest {
    private static final String MOUNT = "RTCM32_GGB"; // the mount point that turns RTCM packing on
    private final List<String> events = new CopyOnWriteArrayList<>();
    private FakeDrone drone;
    private FakeCaster caster;
    private GduRtkManager manager;

    @Before
    public void setUp() throws Exception {
        drone = DroneLinkTest.startDrone(RuntimeEnvironment.getApplication()); // before the manager's first getInstance
        caster = new FakeCaster(MOUNT, "user", "secret");
        // The globals are static and shared by every test in the run, so they are reset to values
        // connectRTK will refuse until a test sets them.
        GlobalVariable.sRTKType = 0;
        GlobalVariable.droneFlyState = 0;
        GlobalVariable.satellite_drone = 12;
        manager = GduRtkManager.getInstance();
        manager.setOnRtkListener(new GduRtkManager.OnRtkListener() {
            public void onServerConnected() { events.add("connected"); }
            public void onReconnect() { events.add("reconnect"); }
            public void onCommunicate() { events.add("communicate"); }
            public void onDisConnect() { events.add("disconnect"); }
            public void onConnectFailed(RTKNetConnectStatus status) { events.add("failed " + status); }
        });
        // Each test starts with the right credentials and mount point. The refusals test overrides
        // them.
        initRTK("secret", MOUNT);
    }

    @After
    public void tearDown() throws Exception {
        // The manager is closed before its caster and FakeDrone go away, so the next test finds it
        // closed.
        manager.closeNetRTK();
        caster.close();
        drone.close();
    }

    private void initRTK(String password, String mount) {
        // The port is passed as a string. The refusals test shows that a non-numeric one fails
        // with CONNECT_FAILED.
        manager.initRTK("127.0.0.1", String.valueOf(caster.getPort()), "user", password, mount);
    }

    private void awaitEvent(String event) throws InterruptedException {
        DroneLinkTest.await(() -> events.contains(event));
    }

    /** Sets a private field, static where target is null. */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setAccessible
        // allows writing private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The drone's own frames set RTK type 2 and fly state 1. connectRTK then reaches the caster, a
     * GGA sentence from frame 0xAE reaches the caster, and a complete RTCM frame reaches the drone
     * unchanged. closeRTK ends with DISCONNECT.
     */
    @Test
    public void phoneNetworkRtkRelaysGgaToTheCasterAndRtcmToTheDrone() throws Exception {
        byte[] c = new byte[11];
        c[7] = 2 << 1; // RTK type 2
        drone.send(GduCommunication.CMD_DRONE_INFO_C, c);
        byte[] d = new byte[15];
        d[8] = 1; // fly state 1
        drone.send(GduCommunication.CMD_DRONE_INFO_D, d);
        // Both values come from the frames above, not from direct writes.
        DroneLinkTest.await(() -> GlobalVariable.sRTKType == 2 && GlobalVariable.droneFlyState == 1);

        manager.connectRTK();
        awaitEvent("connected");
        String gga = "$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76";
        drone.send((byte) 0xAE, gga.getBytes());
        DroneLinkTest.await(() -> caster.ggas.contains(gga));

        byte[] rtcm = {(byte) 0xD3, 0, 5, 0x3E, (byte) 0xD0, 1, 2, 3, 0x11, 0x22, 0x33};
        caster.sendRTCM(rtcm);
        caster.sendRTCM(new byte[]{(byte) 0xD3, 0}); // the next frame's header closes it
        awaitEvent("communicate");
        assertArrayEquals(rtcm, drone.awaitCommand(GduCommunication.CMD_RTCM).frame_content);

        manager.closeRTK();
        // Asserted without waiting, so the disconnect event is there by the time closeRTK returns.
        // The exact list also rules out any reconnect event.
        assertEquals(Arrays.asList("connected", "communicate", "disconnect"), events);
        assertEquals(RTKNetConnectStatus.DISCONNECT, manager.getConnectStatus());
    }

    @Test
    public void refusals() throws Exception {
        GlobalVariable.sRTKType = 1;
        GlobalVariable.droneFlyState = 1;
        manager.connectRTK();
        GlobalVariable.sRTKType = 2;
        GlobalVariable.droneFlyState = 3;
        manager.connectRTK();
        assertEquals(Arrays.asList("failed RTK_TYPE_ERROR", "failed FORBID_CONNECT"), events);

        GlobalVariable.droneFlyState = 1;
        initRTK("wrong", MOUNT);
        manager.connectRTK();
        awaitEvent("failed SERVER_UNAUTHORIZED");
        initRTK("secret", "NOWHERE"); // the caster answers 404
        manager.connectRTK();
        awaitEvent("failed CONNECT_FAILED");

        events.clear();
        GlobalVariable.sRTKType = 1;
        // With RTK type 1, connetDroneRTK turns the bad port into an immediate CONNECT_FAILED,
        // since the list is checked without waiting.
        manager.initRTK("127.0.0.1", "21O1", "user", "secret", MOUNT); // a letter O in the port
        manager.connetDroneRTK();
        assertEquals(Arrays.asList("failed CONNECT_FAILED"), events);
    }

    /**
     * Sets the reconnect counter to 7, lets RTCM arrive, then moves both timers 17 s into the
     * past. The manager then sees the link as silent. The expected sequence still has one
     * reconnect and a second connected.
     */
    @Test
    public void rtcmAfterOutagesRestoresTheReconnects() throws Exception {
        GlobalVariable.sRTKType = 2;
        GlobalVariable.droneFlyState = 1;
        manager.connectRTK();
        awaitEvent("connected");
        set(GduRtkManager.class, manager, "mReconnectTime", 7); // seven brief outages, each reconnected
        caster.sendRTCM(new byte[]{(byte) 0xD3, 0, 5, 0x3E, (byte) 0xD0, 1, 2, 3, 0x11, 0x22, 0x33, (byte) 0xD3, 0});
        awaitEvent("communicate");
        long past = System.currentTimeMillis() - 17000; // then a new outage: 17 s without RTCM
        set(GduRtkManager.class, manager, "mLastQueryTime", past);
        set(GduRtkManager.class, manager, "mLastReceiveRTCMDataTime", past);
        // lastIndexOf > 0 means a connected event after the first one at index 0.
        DroneLinkTest.await(() -> events.lastIndexOf("connected") > 0);
        assertEquals(Arrays.asList("connected", "communicate", "reconnect", "connected"), events);
    }

    /**
     * With the singleton cleared and the API's link set to null, getInstance gives a manager whose
     * getConnectStatus is null. Once the link is back, getInstance makes a new manager that
     * reports DISCONNECT after initRTK.
     */
    @Test
    public void aManagerMadeBeforeTheDroneLinkIsMadeAgainOnceTheLinkExists() throws Exception {
        GduCommunication link = GduDroneApi.getInstance().getGduCommunication();
        set(GduRtkManager.class, null, "mGduRtkManager", null);
        set(GduDroneApi.class, GduDroneApi.getInstance(), "mGduCommunication", null); // as before GduDroneApi.init
        // The link is restored in finally, so a failed assertion can't leave later tests without
        // it.
        try {
            assertNull(GduRtkManager.getInstance().getConnectStatus());
        } finally {
            set(GduDroneApi.class, GduDroneApi.getInstance(), "mGduCommunication", link);
        }
        manager = GduRtkManager.getInstance();
        initRTK("secret", MOUNT);
        assertEquals(RTKNetConnectStatus.DISCONNECT, manager.getConnectStatus());
    }

    /**
     * setRTKType sends CMD_RTK_TYPE {1} and reports true. With type 1, connetDroneRTK sends the
     * caster settings to the drone as JSON, with the port as a number. The drone's 0x1B status
     * frames then yield connected and communicate.
     */
    @Test
    public void rtkTypeAndDroneRtkWithItsFourthGStatus() throws Exception {
        List<Boolean> set = new CopyOnWriteArrayList<>();
        manager.setRTKType((byte) 1, set::add);
        DroneLinkTest.await(() -> set.contains(true));
        assertArrayEquals(new byte[]{1}, drone.awaitCommand(GduCommunication.CMD_RTK_TYPE).frame_content);

        GlobalVariable.sRTKType = 1;
        manager.connetDroneRTK();
        JSONObject json = new JSONObject(new String(drone.awaitCommand(GduCommunication.CMD_RTK_PARAM).frame_content));
        assertEquals("user", json.getString("id"));
        assertEquals("secret", json.getString("pw"));
        assertEquals("127.0.0.1", json.getString("ip"));
        assertEquals(caster.getPort(), json.getInt("port"));
        assertEquals(MOUNT, json.getString("mp"));

        // Caster reached (4) and RTCM going to the drone (1), three times; the last signal quality marks the end.
        GlobalVariable.sFourthGStatus._4g_signal_quality = 0;
        for (int quality = 1; quality <= 3; quality++) {
            drone.send((byte) 0x1B, new byte[]{1, 1, 1, 4, 1, 0, (byte) quality, 0});
        }
        DroneLinkTest.await(() -> GlobalVariable.sFourthGStatus._4g_signal_quality == 3);
        // One more looper pass delivers anything the last frame posted. The list must still hold
        // connected and communicate only once each, even after three identical status frames.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("connected", "communicate"), events);
    }
}
