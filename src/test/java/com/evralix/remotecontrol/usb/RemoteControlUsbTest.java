/*
 * Drives GduRCManager's USB accessory path end to end, with a FakeRemoteControl attached and a
 * FakeDrone behind it. The tests cover connecting, teardown, relaying drone frames and video, RC
 * queries and firmware upgrades. Each test calls connect, which tears down the previous RC, builds
 * a new FakeRemoteControl aimed at the drone's port and creates a new manager. Outcomes are polled
 * with await on GlobalVariable, manager state, or private accessory fields read by reflection.
 * GduRCManager is a singleton, so disconnect nulls its static field so that the next getInstance
 * builds a new one.
 */
package com.evralix.remotecontrol.usb;

import static com.evralix.api.DroneLinkTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.evralix.api.DroneLinkTest;
import com.evralix.api.GduDroneApi;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GduSocketConfig;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.listener.OnGDUUsbListener;
import com.evralix.remotecontrol.main.GduRCManager;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.remotecontrol.usb.saga.LocalProxyServer;
import com.evralix.remotecontrol.usb.saga.OnGetSkyModelStatus;
import com.evralix.remotecontrol.usb.saga._SagaAccessory;
import com.evralix.remotecontrol.usb.z4b.Z4bAccessory;
import com.evralix.stubs.FakeDrone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The remote controller over USB, against the RC and drone stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlUsbTest {
    /**
     * A CopyOnWriteArrayList is used because callbacks add to it from accessory threads while the
     * test thread polls and asserts.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Context context;
    private GduCommunication link;
    private FakeDrone drone;
    private FakeRemoteControl rc;
    private GduRCManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets its own FakeDrone, while link is the shared GduCommunication through
        // which drone commands are sent.
        drone = DroneLinkTest.startDrone(context);
        link = GduDroneApi.getInstance().getGduCommunication();
    }

    @After
    public void tearDown() throws Exception {
        // disconnect copes with a manager that was never created.
        disconnect(rc);
        drone.close();
    }

    /** Attaches an RC and starts a fresh GduRCManager for it. */
    private void connect(String model, boolean granted) throws Exception {
        disconnect(rc);
        // The RC is given drone.getPort() so that frames it relays reach this test's drone.
        rc = new FakeRemoteControl(context, model, granted, drone.getPort());
        manager = start(context, rc);
    }

    /** Starts a fresh GduRCManager for the attached RC stand-in and hands the stand-in its accessory. */
    public static GduRCManager start(Context context, FakeRemoteControl rc) throws Exception {
        // The port is zeroed so that awaitConnected can tell when the new connection has set a
        // real target port.
        GduSocketConfig.TARGET_PORT = 0;
        GduRCManager manager = GduRCManager.getInstance(context);
        // No accessory exists for an unknown model such as "Other". When one does exist, the RC
        // gets it so it can deliver data into it.
        if (accessory(manager) != null) {
            rc.setAccessory(accessory(manager));
        }
        return manager;
    }

    /** Ends the accessory's threads and proxy; GduRCManager is a singleton, so its static field is reset by reflection. */
    public static void disconnect(FakeRemoteControl rc) throws Exception {
        GduRCManager manager = (GduRCManager) field(GduRCManager.class, "gduRCManager").get(null);
        if (manager != null && accessory(manager) != null) {
            // The writer thread is read before teardown so that it can still be joined afterwards;
            // the join waits up to 5 s.
            Thread writer = (Thread) field(BaseAccessory.class, "writeThread").get(accessory(manager));
            accessory(manager).onDesotry();
            accessory(manager).destorySomeThing();
            if (writer != null) {
                writer.join(5000);
            }
        }
        if (rc != null) {
            rc.close();
        }
        // Nulling the singleton makes the next GduRCManager.getInstance build a new manager and a
        // new accessory.
        field(GduRCManager.class, "gduRCManager").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, which is why
        // BaseAccessory fields are read through BaseAccessory.class; setAccessible opens private
        // fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static BaseAccessory accessory(GduRCManager manager) throws Exception {
        return (BaseAccessory) field(GduRCManager.class, "accessory").get(manager);
    }

    private BaseAccessory accessory() throws Exception {
        return accessory(manager);
    }

    /** A private field of the accessory. */
    private Object state(String name) {
        // Reflection failures are turned into AssertionError so that state() can be called inside
        // await conditions without a checked exception.
        try {
            return field(BaseAccessory.class, name).get(accessory());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void awaitConnected() throws InterruptedException {
        awaitConnected(manager);
    }

    public static void awaitConnected(GduRCManager manager) throws InterruptedException {
        // Connected means all three conditions hold: RC-over-USB link type, the manager's RC flag,
        // and a nonzero TARGET_PORT, which start() had zeroed.
        await(() -> GlobalVariable.connType == ConnType.MGP03_RC_USB && manager.isHadConnRC()
                && GduSocketConfig.TARGET_PORT != 0);
    }

    @Test
    public void opensTheAttachedRcWithPermissionAndAgainAfterDroppingIt() throws Exception {
        connect("Saga", true);
        awaitConnected();
        assertTrue(accessory() instanceof _SagaAccessory);
        // This is the descriptor from the first open; a reopen must produce a different object.
        Object first = state("mFileDescriptor");
        // isChargeByUsb(false) makes the manager reopen the accessory, which shows as a new
        // descriptor once the link is back up.
        manager.isChargeByUsb(false);
        await(() -> state("mFileDescriptor") != null && state("mFileDescriptor") != first && manager.isHadConnRC()
                && GlobalVariable.connType == ConnType.MGP03_RC_USB);

        connect("Saga", false);
        assertNull(state("writeThread")); // not opened: waits for the permission
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The permission is granted on Robolectric's shadow UsbManager and then announced by
        // broadcast; awaitConnected shows the accessory opening on it.
        Shadows.shadowOf(usb).grantPermission(usb.getAccessoryList()[0]);
        context.sendBroadcast(new Intent("com.android.gdu.saga.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        awaitConnected();

        connect("Other", true);
        // An unrecognized model gets no accessory, so a reopen request leaves the link down.
        assertNull(accessory());
        manager.isChargeByUsb(false);
        assertFalse(manager.isHadConnRC());
        assertEquals(ConnType.MGP03_NONE, GlobalVariable.connType);
    }

    @Test
    public void commandQueuedWhenTheUsbOpensReachesTheRc() throws Exception {
        connect("Saga", false);
        rc.version = "COMII 2.0";
        _SagaAccessory saga = (_SagaAccessory) accessory();
        saga.setOnGDUUsbListener(new OnGDUUsbListener() {
            // The command is queued from openUsbModel, as the USB opens; the reply reaches events
            // only if that first queued command is actually written.
            public void openUsbModel() { saga.getCOMII_Version(events::add); }
            public void closeUsbModel() { }
        });
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usb).grantPermission(usb.getAccessoryList()[0]);
        context.sendBroadcast(new Intent("com.android.gdu.saga.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> events.contains("COMII 2.0"));
    }

    /**
     * Robolectric's accessory is a plain file, whose reads neither block nor fail: the accessory's input is replaced
     * by one that fails as an unplugged RC's does, then by one that blocks as an idle RC's does until it is closed.
     */
    @Test
    public void failingReadTearsDownAndTeardownEndsAnIdleRead() throws Exception {
        File file = new File(context.getCacheDir(), "usb-in");
        // The file is empty only so that FileInputStream can be constructed; both replacements
        // override its read.
        Files.write(file.toPath(), new byte[0]);
        connect("Saga", true);
        awaitConnected();
        // Swapping mFileInputStream on the running accessory makes its reader thread's next read
        // throw.
        field(BaseAccessory.class, "mFileInputStream").set(accessory(), new FileInputStream(file) {
            public int read(byte[] b) throws IOException { throw new IOException("unplugged"); }
        });
        // A failed read tears everything down: the descriptor is cleared and the link type goes
        // back to MGP03_NONE.
        await(() -> state("mFileDescriptor") == null && GlobalVariable.connType == ConnType.MGP03_NONE);
        assertFalse(manager.isHadConnRC());

        connect("Saga", true);
        awaitConnected();
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        field(BaseAccessory.class, "mFileInputStream").set(accessory(), new FileInputStream(file) {
            public int read(byte[] b) throws IOException {
                // Signals that the reader thread is blocked here before teardown begins.
                reading.countDown();
                while (closed.getCount() > 0) {
                    try {
                        closed.await();
                    } catch (InterruptedException e) {
                        // a USB read does not end on an interrupt
                    }
                }
                // Once closed, the read ends with an exception so the reader loop exits.
                throw new IOException("closed");
            }
            public void close() throws IOException {
                closed.countDown();
                super.close();
            }
        });
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        // Teardown runs on its own thread so that a hang shows up as a thread still alive after 5
        // s, not as a stuck test.
        Thread teardown = new Thread(accessory()::destorySomeThing);
        teardown.start();
        teardown.join(5000);
        try {
            assertFalse(teardown.isAlive());
            assertNull(state("mFileDescriptor"));
        } finally {
            // The latch is released in finally so that a failed assertion does not leave the
            // reader thread blocked forever.
            closed.countDown();
        }
    }

    @Test
    public void droneLinkAndVideoGoThroughTheRc() throws Exception {
        connect("Saga", true);
        awaitConnected();
        rc.splitReads = true;
        // The RTK command goes out through the RC to FakeDrone; reply code 0 and the drone's
        // received content 2 confirm both directions.
        link.setRTKType((byte) 2, (code, frame) -> events.add("reply " + code));
        await(() -> events.contains("reply 0"));
        assertEquals(2, drone.awaitCommand(GduCommunication.CMD_RTK_TYPE).frame_content[0]);

        link.addCycleACKCB((short) 0x70, (code, frame) -> events.add("cycle " + frame.frame_content[0]));
        for (byte content = 1; content <= 2; content++) {
            // Cycle frames with command 0x70 are wrapped by packCmd as USB command 133.
            byte[] frame = GduCommunication.pack((short) 0, (byte) 0x70, (byte) 0, new byte[]{content});
            byte[] usb = _SagaAccessory.packCmd((short) 133, frame, frame.length);
            // The first frame, with its checksum broken, must be dropped: cycle 1 never arrives
            // while cycle 2 does.
            usb[8] += content == 1 ? 1 : 0; // a bad checksum first
            rc.deliver(usb);
        }
        await(() -> events.contains("cycle 2"));
        assertFalse(events.contains("cycle 1"));
        link.removeCycleACKCB((short) 0x70);

        try (DatagramSocket video = new DatagramSocket(0)) {
            // Video is forwarded over UDP to UDP_SOCKET_IMG_PORT, which is pointed at a local
            // socket here; the 5 s timeout turns a lost frame into a failure.
            GlobalVariable.UDP_SOCKET_IMG_PORT = video.getLocalPort();
            video.setSoTimeout(5000);
            // image frame: head, length 3 at 12, sum of bytes 0-13 (513) at 14, payload
            byte[] image = {0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 2, 7, 8, 9};
            rc.deliver(image);
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            video.receive(packet);
            // Only the three payload bytes arrive, with header, length and checksum stripped.
            assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    @Test
    public void rcReportsVersionSkyStatusAndLinkQuality() throws Exception {
        connect("Saga", true);
        awaitConnected();
        _SagaAccessory saga = (_SagaAccessory) accessory();
        rc.version = "COMII 1.2.3";
        rc.skyStatus = new byte[]{0, 7, 7};
        // Both queries are sent before waiting; the expected list fixes the order as version
        // reply, then status, then match ids.
        saga.getCOMII_Version(events::add);
        saga.querySkyModelCurrentStatus(new OnGetSkyModelStatus() {
            public void onGetSkyModelStatus(boolean status) { events.add(status); }
            public void onGgetSkyMatchIds(byte[] ids) { events.add(Arrays.toString(ids)); }
        });
        await(() -> events.size() == 3);
        assertEquals(Arrays.asList("COMII 1.2.3", true, "[0, 7, 7]"), events);

        // Command 130 carries link quality. Bytes 200 and 240 come back as 200 and 240, so they
        // are read unsigned.
        rc.send(130, new byte[]{1, 2, 3, (byte) 200, 90, 10, 20, 30, (byte) 240});
        assertEquals(1, GlobalVariable.arlink_dataValid);
        assertEquals(3, GlobalVariable.arlink_imgStatus);
        assertEquals(200, GlobalVariable.arlink_grdSignalQuality);
        assertEquals(90, GlobalVariable.arlink_skySignalQuality);
        assertEquals(240, GlobalVariable.arlink_skyBEnergy);
    }

    @Test
    public void z4bCarriesTheDroneLink() throws Exception {
        connect("Z4B", true);
        awaitConnected();
        // A Z4B model gets a Z4bAccessory, and the same RTK round trip works through it.
        assertTrue(accessory() instanceof Z4bAccessory);
        link.setRTKType((byte) 1, (code, frame) -> events.add("reply " + code));
        await(() -> events.contains("reply 0"));
        assertEquals(1, drone.awaitCommand(GduCommunication.CMD_RTK_TYPE).frame_content[0]);
    }

    private FwUpgradeProgressListener upgradeEvents() {
        return new FwUpgradeProgressListener() {
            public void onProgress(int progress) { events.add(progress); }
            public void onFinish() { events.add("finish"); }
        };
    }

    @Test
    public void rcFirmwareResendsALateAckOnceAndALostLastAck() throws Exception {
        connect("Saga", true);
        awaitConnected();
        // 496 * 3 + 100 bytes makes three full 496-byte packets and a 100-byte last one, numbered
        // 0 to 3.
        byte[] image = new byte[496 * 3 + 100];
        new Random(3).nextBytes(image);
        File file = new File(context.getCacheDir(), "rc.bin");
        Files.write(file.toPath(), image);
        // FakeRemoteControl sends the ack of packet 1 late and drops the ack of the last packet,
        // 3.
        rc.lateAckOf = 1;
        rc.dropAckOf = 3;
        manager.startFwUpgrade(file.getPath(), upgradeEvents());
        await(() -> events.contains("finish"), 15000);
        assertArrayEquals(image, rc.firmware.toByteArray());
        assertTrue(Collections.frequency(rc.fwPackets, 1) < 10); // again after 200 ms, not every 2 ms
        // Packet 3 going out more than once shows that a lost final ack is retried rather than
        // ending the upgrade.
        assertTrue(Collections.frequency(rc.fwPackets, 3) > 1);
    }

    /**
     * A full image (over 2 MiB) of this length: Upgrade (4 packets), Upgrade Backup (1), App (Sky and Grd, 2) and App
     * Backup (1), each image a 256-byte header with its size at 14 and a body, at their file offsets.
     */
    private File fullImage(int length) throws IOException {
        byte[] image = new byte[length];
        new Random(4).nextBytes(image);
        // Each pair gives a part's file offset and body size. The first is 256 + 1456 = 1712
        // bytes, which takes four 496-byte packets.
        int[][] parts = {{32768, 1456}, {98304, 300}, {163840, 300}, {163840 + 300, 300}, {3145728, 300}};
        for (int[] part : parts) {
            // Sizes are written low byte first at header byte 14. A part at or past length is
            // skipped, so a 3 MiB image (3145728 bytes) has no App Backup header.
            for (int i = 0; i < 4 && part[0] < length; i++) {
                image[part[0] + 14 + i] = (byte) (part[1] >> (8 * i));
            }
        }
        File file = new File(context.getCacheDir(), "rc-full.bin");
        Files.write(file.toPath(), image);
        return file;
    }

    /** Whether an upgrade helper's worker thread still runs. */
    private static boolean upgrading() {
        // Looks for ArAccessoryUpgradeHelper$1, the helper's first anonymous class, in the stack
        // of any live thread.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().equals(ArAccessoryUpgradeHelper.class.getName() + "$1"));
    }

    @Test
    public void rcFullImageGoesByPartitionsAndACutOneEndsWithoutFinish() throws Exception {
        connect("Saga", true);
        awaitConnected();
        File file = fullImage(3 * 1024 * 1024 + 512);
        rc.lateAckOf = 1;
        rc.dropAckOf = 3;
        manager.startFwUpgrade(file.getPath(), upgradeEvents());
        await(() -> events.contains("finish"), 15000);
        // At least four packet 0s are expected, one at the start of each partition sent.
        assertTrue(Collections.frequency(rc.fwPackets, 0) >= 4);
        assertTrue(Collections.frequency(rc.fwPackets, 1) < 10);
        assertTrue(Collections.frequency(rc.fwPackets, 3) > 1);
        byte[] backup = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 3145728, 3145728 + 300);
        assertArrayEquals(backup, Arrays.copyOfRange(rc.firmware.toByteArray(), 36, 336));

        // cut at the App Backup partition: that partition can't be read, so no onFinish
        await(() -> !upgrading());
        events.clear();
        rc.fwPackets.clear();
        manager.startFwUpgrade(fullImage(3 * 1024 * 1024).getPath(), upgradeEvents());
        // With no finish event, the end is detected by at least one event having arrived and the
        // worker thread having exited.
        await(() -> !events.isEmpty() && !upgrading(), 15000);
        assertTrue(Collections.frequency(rc.fwPackets, 0) >= 3); // Upgrade, Upgrade Backup and App went
        assertFalse(events.contains("finish"));
    }

    @Test
    public void rcFirmwareGoesInAckedPacketsAndALostAckResends() throws Exception {
        connect("Saga", true);
        awaitConnected();
        byte[] image = new byte[496 * 3 + 100];
        new Random(1).nextBytes(image);
        File file = new File(context.getCacheDir(), "rc.bin");
        Files.write(file.toPath(), image);
        // Only dropAckOf is set, so packet 1 is resent while packets still go in order 0 to 3.
        rc.dropAckOf = 1;
        FwUpgradeProgressListener listener = new FwUpgradeProgressListener() {
            public void onProgress(int progress) { events.add(progress); }
            public void onFinish() { events.add("finish"); }
        };
        manager.startFwUpgrade(file.getPath(), listener);
        // Seven events are awaited: 0, 25, 50, 75, 100, a second 100 and finish; waiting for the
        // count ensures the final 100 is present before comparing.
        await(() -> events.contains("finish") && events.size() == 7);
        assertArrayEquals(image, rc.firmware.toByteArray());
        assertEquals(Arrays.asList(0, 1, 2, 3), rc.fwPackets.stream().distinct().collect(Collectors.toList()));
        assertTrue(Collections.frequency(rc.fwPackets, 1) > 1);
        events.remove("finish");
        // Progress moves in steps of 25, one per acknowledged packet out of four.
        assertEquals(Arrays.asList(0, 25, 50, 75, 100, 100), events);

        events.clear(); // a second upgrade in the same session starts again at packet 0
        manager.startFwUpgrade(file.getPath(), listener);
        await(() -> events.contains("finish"));
        assertArrayEquals(image, rc.firmware.toByteArray());
    }

    @Test
    public void aDroneFrameOfMoreThan131BytesComesThroughTheRc() throws Exception {
        connect("Saga", true);
        awaitConnected();
        link.addCycleACKCB((short) 0x70, (code, frame) -> events.add(frame.frame_content.length));
        byte[] frame = GduCommunication.pack((short) 0, (byte) 0x70, (byte) 0, new byte[200]); // length byte 204
        // The frame is over 131 bytes, yet its 200 content bytes must arrive whole through the
        // accessory.
        rc.deliver(_SagaAccessory.packCmd((short) 133, frame, frame.length));
        await(() -> events.contains(200));
        link.removeCycleACKCB((short) 0x70);
    }

    @Test
    public void theProxyClosesItsSocketOnStopAlsoWhenRestartedAtOnce() throws Exception {
        // A LocalProxyServer is run on its own, without any accessory.
        LocalProxyServer proxy = new LocalProxyServer();
        proxy.beginWork();
        await(() -> proxySocket(proxy) != null, 20000); // a busy port costs the proxy 1 s
        DatagramChannel first = proxySocket(proxy);
        Selector selector = (Selector) field(LocalProxyServer.class, "selector").get(proxy);
        // Restarting right after stop must still close the first channel and the selector, and
        // must open a different channel.
        proxy.stopWork();
        proxy.beginWork();
        await(() -> !first.isOpen() && !selector.isOpen());
        await(() -> proxySocket(proxy) != null && proxySocket(proxy) != first, 20000);
        DatagramChannel second = proxySocket(proxy);
        // A single stop also closes the new channel.
        proxy.stopWork();
        await(() -> !second.isOpen());
    }

    private static DatagramChannel proxySocket(LocalProxyServer proxy) {
        try {
            DatagramChannel channel = (DatagramChannel) field(LocalProxyServer.class, "mDatagramChannel").get(proxy);
            // A channel counts only once it is registered with the selector, so a half-started
            // proxy is not taken as ready.
            return channel != null && channel.isRegistered() ? channel : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
