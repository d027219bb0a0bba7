/*
 * Robolectric tests of the SDK's UDP link. startDrone points GduConfig at a FakeDrone on
 * localhost; the FakeDrone sends frames to the SDK and records the commands it gets back. Each
 * test then polls with await for global values, listener events or command frames. await idles the
 * main looper on every round, so work the SDK posts there runs while the test waits. The other
 * test classes reuse the static startDrone and await.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evralix.api.Util.ConnectUtil;
import com.evralix.config.GduConfig;
import com.evralix.drone.GimbalType;
import com.evralix.drone.PlanType;
import com.evralix.drone.TargetMode;
import com.evralix.drone.TargetTrackType;
import com.evralix.drone.TargetType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.FakeDrone;
import com.evralix.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The drone link and the jobs on it, against the drone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    /**
     * Listener callbacks append event strings here. A CopyOnWriteArrayList lets callback threads
     * append while the polling test reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Context context;
    private FakeDrone drone;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a new FakeDrone, and tearDown closes it.
        drone = startDrone(context);
    }

    /** Starts the SDK's link over WiFi to a new drone stand-in on 127.0.0.1. */
    public static FakeDrone startDrone(Context context) throws SocketException {
        // The API singleton is initialised with the context first. connType starts as MGP03_NONE,
        // and the telemetry test expects MGP03_WIFI once frames arrive.
        GduDroneApi.getInstance().init(context);
        GlobalVariable.connType = ConnType.MGP03_NONE;
        // The FakeDrone is given the SDK's UDP_SOCKET_PORT so it can reach the SDK's socket. Its
        // own port goes into DRONE_UDP_PORT so the SDK's commands reach it.
        FakeDrone drone = new FakeDrone(GlobalVariable.UDP_SOCKET_PORT);
        GduConfig.DRONE_WIFI_IP = "127.0.0.1";
        GduConfig.DRONE_UDP_PORT = drone.getPort();
        return drone;
    }

    @After
    public void tearDown() {
        drone.close();
    }

    /** Polls until the condition holds, running the main looper's messages meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Default timeout of 6000 ms.
        await(condition, 6000);
    }

    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before any wait, so one that is already true returns at once.
        // Otherwise each round checks the deadline, idles the main looper, then sleeps 20 ms. At
        // 6000 ms that allows about 300 rounds before "timed out".
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Uses contains, so any earlier matching event also counts. Tests that need a fresh event
        // clear the list first.
        await(() -> events.contains(event));
    }

    /**
     * Sends drone info C and D, three info A packets and a holder frame. It then checks the
     * globals, the connection state and the two stored preferences. The holder frame goes last,
     * and its gimbal type is the value awaited.
     */
    @Test
    public void telemetryFillsGlobalsAndStoresPlanAndFlyVersion() throws Exception {
        byte[] c = new byte[11];
        c[5] = 9; // SagaPro
        drone.send(GduCommunication.CMD_DRONE_INFO_C, c);
        byte[] d = new byte[15];
        // The bytes are low byte first: 0xBF,0xEE,0xF0,0x43 read as 0x43F0EEBF = 1139863231. The
        // assertion expects GPS_Lon as that number times 1e-7.
        d[0] = (byte) 0xBF; d[1] = (byte) 0xEE; d[2] = (byte) 0xF0; d[3] = 0x43; // 1139863231 = 113.9863231
        // Byte 8 of info D becomes droneFlyState 1.
        d[8] = 1;
        drone.send(GduCommunication.CMD_DRONE_INFO_D, d);
        drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x21, new byte[22]); // packet 1, serial 1
        drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x61, new byte[22]); // packet 3: version index 0
        byte[] a4 = new byte[6];
        // Byte 4 of this packet becomes flyVersion 215. It is also stored as the string "2.15".
        a4[4] = (byte) 215;
        drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x81, a4);
        byte[] holder = new byte[10];
        // Byte 7 = 0x06 is what the test expects to give ByrdT_10X_Zoom. Byte 8 = 200 comes back
        // as gimbelVersion 2.0.
        holder[7] = 0x06;
        holder[8] = (byte) 200;
        drone.send(GduCommunication.CMD_HOLDER, holder);

        await(() -> GlobalVariable.gimbalType == GimbalType.ByrdT_10X_Zoom);
        assertEquals(PlanType.O2Plan_SagaPro, GlobalVariable.planType);
        assertEquals(113.9863231, GlobalVariable.GPS_Lon, 1e-7);
        assertEquals(1, GlobalVariable.droneFlyState);
        assertEquals(215, GlobalVariable.flyVersion);
        assertEquals(2.0, GlobalVariable.gimbelVersion, 1e-9);
        // Receiving frames alone makes the link count as connected over WiFi, although startDrone
        // set MGP03_NONE.
        assertTrue(ConnectUtil.isConnect());
        assertEquals(ConnType.MGP03_WIFI, ConnectUtil.getConnectType());
        // This is awaited, not asserted at once, so the test does not assume the preference is
        // written by the time the globals are set. The key holds the plan type's getKey value.
        await(() -> SPUtils.getInt(context, "user_last_plantype") == PlanType.O2Plan_SagaPro.getKey());
        assertEquals("2.15", SPUtils.getString(context, "fly_type_SagaPro_fly"));
    }

    /**
     * Turning obstacle avoidance on sends CMD_OBSTACLE with {0,1} and reports open true. A stream
     * frame (command 55) then gives distance and weak-light events. Closing while the FakeDrone
     * stays silent reports close false.
     */
    @Test
    public void obstacleAvoidanceTogglesAndStreams() throws Exception {
        GduBarrierSystemManager manager = new GduBarrierSystemManager();
        manager.setOnBarrierSystemListener(new GduBarrierSystemManager.OnBarrierSystemListener() {
            public void onDistanceChange(float fDistance) { events.add("distance " + fDistance); }
            public void onLightWeak() { events.add("weak"); }
            public void onBarrierSystemOpen(boolean isSucceed) { events.add("open " + isSucceed); }
            public void onBarrierSystemClose(boolean isSucceed) { events.add("close " + isSucceed); }
        });
        manager.toggleBarrierSystem(true);
        awaitEvent("open true");
        assertArrayEquals(new byte[]{0, 1}, drone.awaitCommand(GduCommunication.CMD_OBSTACLE).frame_content);

        byte[] stream = new byte[11];
        // Byte 0 = 5 comes back as distance 2.5. Byte 9 = 250 triggers onLightWeak.
        stream[0] = 5;
        stream[9] = (byte) 250;
        drone.send((byte) 55, stream);
        awaitEvent("weak");
        assertTrue(events.contains("distance 2.5"));

        // The FakeDrone stops answering CMD_OBSTACLE, so the close command goes unanswered and the
        // listener gets false.
        drone.silence(GduCommunication.CMD_OBSTACLE);
        manager.toggleBarrierSystem(false);
        awaitEvent("close false");
        manager.onDestroy();
    }

    /** Targets: x, y, w, h (low byte first), confidence, flags (bit 0 flaw, the rest the type). */
    private static byte[] targets(int flag, int... xs) {
        // Each target takes 10 bytes, and three trailing bytes follow; the first of those holds
        // the packet flag. For example, targets(0x20, 10, 20) is 23 bytes, with x at 0 and 10 and
        // the flag at 20. y and confidence stay 0. Flags 0x05 set the flaw bit, and the test
        // expects flaw type 1 and TargetType.HIVE.
        byte[] data = new byte[xs.length * 10 + 3];
        for (int i = 0; i < xs.length; i++) {
            data[i * 10] = (byte) xs[i];
            data[i * 10 + 4] = 30;
            data[i * 10 + 6] = 40;
            data[i * 10 + 9] = 0x05;
        }
        data[data.length - 3] = (byte) flag;
        return data;
    }

    /**
     * Starting detection sends CMD_TARGET_DETECT with byte 1 = 1. Two packets flagged 0x20 and
     * 0x21 come back as one batch of three targets, numbered 1 to 3 across both packets. An empty
     * packet still calls the listener, but not with a list. Stopping sends byte 1 = 2.
     */
    @Test
    public void targetDetectionBatchesPackets() throws Exception {
        GduAIManager manager = new GduAIManager();
        List<List<TargetMode>> batches = new CopyOnWriteArrayList<>();
        manager.setOnTargetDetectListener(new GduAIManager.OnTargetDetectListener() {
            public void onTargetDetecting(List<TargetMode> list) { events.add("batch"); if (list != null) batches.add(list); }
            public void onTargetDetectFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onTargetDetectStart(boolean isSucceed) { events.add("start " + isSucceed); }
            public void onTargetDetectFinished(boolean isSucceed) { events.add("finish " + isSucceed); }
        });
        manager.startTargetDetect();
        awaitEvent("start true");
        assertEquals(1, drone.awaitCommand(GduCommunication.CMD_TARGET_DETECT).frame_content[1]);

        drone.send((byte) 76, targets(0x20, 10, 20));
        drone.send((byte) 76, targets(0x21, 30));
        // Only one list arrives for the two packets. It holds targets with leftX 10, 20, 30 and
        // ids 1, 2, 3 in packet order.
        await(() -> batches.size() == 1);
        List<TargetMode> batch = batches.get(0);
        assertEquals(3, batch.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, batch.get(i).getId());
            assertEquals(10 * (i + 1), batch.get(i).getLeftX());
        }
        assertEquals(30, batch.get(2).getWidth());
        assertEquals(1, batch.get(2).getFlawType());
        assertEquals(TargetType.HIVE, batch.get(2).getTargetType());

        // Cleared so that awaitEvent waits for the next call, not the earlier one.
        events.clear();
        drone.send((byte) 76, targets(0x00));
        awaitEvent("batch");
        // The empty packet fired onTargetDetecting, but batches is still 1, so the list it got was
        // null.
        assertEquals(1, batches.size());

        manager.stopTargetDetect();
        awaitEvent("finish true");
        assertEquals(2, drone.awaitCommand(GduCommunication.CMD_TARGET_DETECT).frame_content[1]);
        manager.onDestroy();
    }

    /**
     * Each TargetTrackType, in declared order, sends CMD_TARGET_TRACK with byte 0 = index + 1 and
     * gives the matching event. The expected array must follow the same order: open, close, start,
     * stop.
     */
    @Test
    public void targetTrackingModesAndBox() throws Exception {
        GduAIManager manager = new GduAIManager();
        List<TargetMode> boxes = new CopyOnWriteArrayList<>();
        manager.setOnTargetTrackListener(new GduAIManager.OnTargetTrackListener() {
            public void onTargetTracking(List<TargetMode> list) { }
            public void onTargetTracking(TargetMode target) { boxes.add(target); }
            public void onTargetTrackFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onTargetTrackStart(boolean isSucceed) { events.add("start " + isSucceed); }
            public void onTargetTrackStop(boolean isSucceed) { events.add("stop " + isSucceed); }
            public void onTargetTrackModelOpen(boolean isSucceed) { events.add("open " + isSucceed); }
            public void onTargetTrackModelClose(boolean isSucceed) { events.add("close " + isSucceed); }
        });
        String[] expected = {"open true", "close true", "start true", "stop true"};
        TargetTrackType[] types = TargetTrackType.values();
        for (int i = 0; i < types.length; i++) {
            manager.doTargetTrack(types[i], (short) 1, (short) 2, (short) 3, (short) 4);
            awaitEvent(expected[i]);
            GduFrame command = drone.awaitCommand(GduCommunication.CMD_TARGET_TRACK);
            assertEquals(i + 1, command.frame_content[0]);
        }

        // The box frame is byte 0 = 1, then four shorts low byte first (10, 20, 30, 40). These
        // come back as left x, left y, width and height.
        drone.send((byte) -77, new byte[]{1, 10, 0, 20, 0, 30, 0, 40, 0});
        await(() -> boxes.size() == 1);
        TargetMode box = boxes.get(0);
        assertEquals(10, box.getLeftX());
        assertEquals(20, box.getLeftY());
        assertEquals(30, box.getWidth());
        assertEquals(40, box.getHeight());
        try (DatagramSocket socket = new DatagramSocket()) { // a box frame with a failure code
            // The frame is built directly with GduCommunication.pack and sent from a new socket to
            // the SDK's port, so its fields can be chosen. The test expects
            // onTargetTrackFailed(532).
            byte[] failed = GduCommunication.pack((short) 0, (byte) -77, (byte) 1, new byte[0]);
            socket.send(new DatagramPacket(failed, failed.length, InetAddress.getLoopbackAddress(), GlobalVariable.UDP_SOCKET_PORT));
        }
        awaitEvent("failed 532");

        // After onDestroy, the box frame must not reach onTargetTracking. The command's answer
        // comes after the box frame, so seeing open true shows the box frame was already handled,
        // and one entry in boxes proves it was dropped.
        manager.onDestroy();
        drone.send((byte) -77, new byte[]{1, 10, 0, 20, 0, 30, 0, 40, 0});
        // Cleared after the send so that the open true from the loop above cannot satisfy the
        // wait.
        events.clear();
        manager.doTargetTrack(types[0], (short) 1, (short) 2, (short) 3, (short) 4);
        awaitEvent("open true"); // answered after the box frame
        assertEquals(1, boxes.size());
    }

    @Test
    public void simulatedRtcmGoesOutEveryTwoSecondsUntilStopped() throws Exception {
        // startSendRtcm should send 61-byte CMD_RTCM frames starting with 0xD3 about every two
        // seconds. stopSendRtcm ends them.
        SimulateFlightManager manager = new SimulateFlightManager(GduDroneApi.getInstance().getGduCommunication());
        manager.startSendRtcm();
        GduFrame first = drone.awaitCommand(GduCommunication.CMD_RTCM);
        long firstTime = System.currentTimeMillis();
        assertNotNull(first);
        assertEquals((byte) 0xD3, first.frame_content[0]);
        assertEquals(61, first.frame_content.length);
        assertNotNull(drone.awaitCommand(GduCommunication.CMD_RTCM));
        long interval = System.currentTimeMillis() - firstTime;
        // The 1.5 to 3 s window allows for timing jitter around the two-second period.
        assertTrue("interval " + interval, interval > 1500 && interval < 3000);
        manager.stopSendRtcm();
        // The 2300 ms wait is longer than one period, so a frame would show up if sending had not
        // stopped.
        assertNull(drone.awaitCommand(GduCommunication.CMD_RTCM, 2300));
    }
}
