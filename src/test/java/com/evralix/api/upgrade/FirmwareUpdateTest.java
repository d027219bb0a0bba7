package com.evralix.api.upgrade;

import static com.evralix.api.DroneLinkTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.evralix.api.DroneLinkTest;
import com.evralix.api.GduDroneApi;
import com.evralix.api.Util.ConnectUtil;
import com.evralix.config.UavStaticVar;
import com.evralix.config.WebUrlConfig;
import com.evralix.drone.FirmwareUpdateBean;
import com.evralix.drone.PlanType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.FakeRemoteControl;
import com.evralix.remotecontrol.usb.RemoteControlUsbTest;
import com.evralix.stubs.FakeDrone;
import com.evralix.stubs.FakeUpdateServer;
import com.evralix.util.MD5Util;
import com.evralix.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Firmware download and upload through FirmwareVersionUpdateHelper, against the update server, drone and RC stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final int SAGA_PRO = 9, PROJECT = 13; // getProjectByPlanType(O2Plan_SagaPro)
    private static final int FLY = 1, BATTERY = 5, AP12 = 7; // FirmwareType keys

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Context context;
    private FakeDrone drone;
    private FakeUpdateServer server;
    private FakeRemoteControl rc;
    private FirmwareVersionUpdateHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        drone = DroneLinkTest.startDrone(context);
        GlobalVariable.connStateEnum = ConnStateEnum.Conn_Fail;
        GlobalVariable.planType = PlanType.O2Plan_SagaPro;
        GlobalVariable.flyVersion = 0; // else the link would store an earlier test's flight version
        FirmwareUpgradeTest.dropSingleton();
        UpgradeUtils.clearFirmwareInfo();
        server = new FakeUpdateServer();
        WebUrlConfig.BASEURL = server.getBaseUrl();
        // What the drone link stores: the plan type and the flight-controller version 2.15.
        SPUtils.put(context, "user_last_plantype", SAGA_PRO);
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.15");
    }

    @After
    public void tearDown() throws Exception {
        UavStaticVar.isOpenTextEnvironment = false;
        RemoteControlUsbTest.disconnect(rc);
        drone.close();
        server.close();
    }

    private File firmware(int type, String version, int size) throws Exception {
        File file = folder.newFile(type + "_" + version + ".bin");
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        server.addFirmware(PROJECT, type, version, "0", file);
        return file;
    }

    /** The bean of this type that a firmware check lists. */
    @SuppressWarnings("unchecked")
    private FirmwareUpdateBean checked(int type) throws Exception {
        for (FirmwareUpdateBean bean : (List<FirmwareUpdateBean>) FirmwareUpgradeTest.check(context)) {
            if (bean.getType() == type) {
                return bean;
            }
        }
        throw new AssertionError("not listed: " + type);
    }

    /** The drone reports its plan type twice a second (keeping the link up), its battery and the RC's at 80 %. */
    private void droneUp() throws Exception {
        byte[] c = new byte[11];
        c[5] = SAGA_PRO;
        drone.sendEvery(GduCommunication.CMD_DRONE_INFO_C, c, 500);
        drone.send(GduCommunication.CMD_RC_INFO, new byte[]{0, 80});
        await(() -> ConnectUtil.isConnect() && GlobalVariable.power_rc == 80);
        droneBattery(80);
    }

    /** The drone reports its battery (info A, packet 2). */
    private void droneBattery(int percent) throws Exception {
        byte[] a2 = new byte[22];
        a2[5] = (byte) percent;
        drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x41, a2);
        await(() -> GlobalVariable.power_drone == percent);
    }

    /** Attaches the RC stand-in; the drone link then goes through it. */
    private void rcUp() throws Exception {
        rc = new FakeRemoteControl(context, "Saga", true, drone.getPort());
        RemoteControlUsbTest.awaitConnected(RemoteControlUsbTest.start(context, rc));
    }

    private FirmwareVersionUpdateHelper helper() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new FirmwareVersionUpdateHelper(activity, GduDroneApi.getInstance().getGduCommunication());
        helper.setOnFirmwareUpgradeListener(new OnFirmwareUpgradeListener() {
            public void onDownloadStart(float fileSize) { events.add("downloadStart"); }
            public void onDownloading(int percent, float speed) { events.add("downloading " + percent); }
            public void onDownloaded() { events.add("downloaded"); }
            public void onUploadStart() { events.add("uploadStart"); }
            public void onUploading(int percent, float speed) { events.add("uploading " + percent); }
            public void onUploaded() { events.add("uploaded"); }
            public void onUpgradeFailed(int code) { events.add("failed " + code); }
        });
        return helper;
    }

    @Test
    public void downloadChecksTheMd5() throws Exception {
        File served = firmware(FLY, "2.16", 20000);
        byte[] good = Files.readAllBytes(served.toPath());
        FirmwareUpdateBean bean = checked(FLY);
        File local = new File(UpgradeUtils.setPlayTypeFilePath(), "GDUUpdate_2.16.tar.gz");

        Files.write(served.toPath(), new byte[good.length]); // now the server serves other bytes than it described
        helper().isVersionUpdate(bean);
        await(() -> events.contains("failed 545"));
        assertFalse(local.exists());

        Files.write(served.toPath(), good);
        events.clear();
        helper.isVersionUpdate(bean);
        await(() -> events.contains("downloaded"));
        assertEquals("downloadStart", events.get(0));
        assertTrue(events.contains("downloading 100"));
        assertEquals(bean.getMd5(), MD5Util.getFileMD5(local));
    }

    @Test
    public void refusesFlightFirmwareNotNewerAndAnotherPlanTypeWithoutDownloadingAgain() throws Exception {
        firmware(FLY, "2.16", 3000);
        FirmwareUpdateBean bean = checked(FLY);
        droneUp();
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.16"); // the drone has it already
        helper().isVersionUpdate(bean);
        await(() -> events.contains("failed 536"));
        assertTrue(events.contains("downloaded"));
        assertFalse(new File(UpgradeUtils.setPlayTypeFilePath(), "fly.firmware").exists());

        events.clear();
        helper.isVersionUpdate(bean); // the file is there: no download, the refusal at once
        assertEquals(Arrays.asList("failed 536"), events);

        SPUtils.put(context, "fly_type_SagaPro_fly", "2.15");
        bean.setPlanType(PlanType.O2Plan_Saga.getKey());
        events.clear();
        helper.isVersionUpdate(bean);
        assertEquals(Arrays.asList("failed 537"), events);
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        firmware(FLY, "2.16", 3000);
        FirmwareUpdateBean bean = checked(FLY);
        server.close();
        helper().isVersionUpdate(bean);
        await(() -> events.contains("failed 545"));
    }

    @Test
    public void refusesALowDroneBatteryAndAThreePartVersionTheDroneHasAlready() throws Exception {
        firmware(FLY, "2.1.6", 3000);
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.1.5");
        FirmwareUpdateBean bean = checked(FLY);
        droneUp();
        droneBattery(10);
        helper().isVersionUpdate(bean);
        assertEquals(Arrays.asList("failed 534"), events);

        droneBattery(80);
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.1.6");
        events.clear();
        helper.isVersionUpdate(bean);
        await(() -> events.contains("failed 536"));
        assertTrue(events.contains("downloaded"));

        // The package is in the upgrade folder now: a low battery still stops it before the upload.
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.1.5");
        droneBattery(10);
        events.clear();
        helper.isVersionUpdate(bean);
        assertEquals(Arrays.asList("failed 534"), events);
    }

    @Test
    public void batteryFirmwareGoesToTheDroneThroughTheRcThenTheUpgradeCommand() throws Exception {
        File battery = firmware(BATTERY, "1.1", 3000);
        SPUtils.put(context, "fly_type_SagaPro_battery_code", "1");
        SPUtils.put(context, "fly_type_SagaPro_battery", "1.0");
        droneUp();
        rcUp();
        FirmwareUpdateBean bean = checked(BATTERY);
        helper().isVersionUpdate(bean);
        await(() -> events.contains("uploaded"));
        assertTrue(events.indexOf("uploadStart") < events.indexOf("uploaded"));
        assertArrayEquals(new byte[]{1, 6}, drone.awaitCommand(GduCommunication.CMD_IMG_SET).frame_content);
        assertArrayEquals(Files.readAllBytes(battery.toPath()), rc.fileData2.toByteArray());
        assertArrayEquals(bean.getMd5().substring(0, 16).getBytes(),
                drone.awaitCommand(GduCommunication.CMD_UPDATE_BATTERY).frame_content);
    }

    /**
     * The big-file flow up to the drone's status 7: pairing (~11 s), the JSON that describes the file, status 6, the
     * file through the RC, onUploaded.
     */
    private void uploadBigFile(FirmwareUpdateBean bean, File file) throws Exception {
        helper().isVersionUpdate(bean);
        await(() -> rc.fileData.size() == 1, 30000);
        JsonObject json = JsonParser.parseString(new String(rc.fileData.get(0), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(new File(UpgradeUtils.getFirmwareFilePath(bean.getType(), bean.getVersion())).getName(),
                json.get("name").getAsString());
        assertEquals(file.length(), json.get("size").getAsLong());
        assertEquals(bean.getMd5(), json.get("md5").getAsString());

        drone.send((byte) 0x63, new byte[]{6});
        await(() -> events.contains("uploaded"));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] chunk : rc.fileData.subList(1, rc.fileData.size())) {
            data.write(chunk);
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), data.toByteArray());
        drone.send((byte) 0x63, new byte[]{7});
    }

    @Test
    public void flightFirmwarePairsUploadsAndOnStatus7SendsTheUpgrade() throws Exception {
        File fly = firmware(FLY, "2.16", 3000);
        droneUp();
        rcUp();
        FirmwareUpdateBean bean = checked(FLY);
        UavStaticVar.isOpenTextEnvironment = true;
        uploadBigFile(bean, fly);

        byte[] fm = drone.awaitCommand(GduCommunication.CMD_UPDATE_FM).frame_content; // 2.16, the MD5's first 16 chars
        assertArrayEquals(("\u0002\u0010" + bean.getMd5().substring(0, 16)).getBytes(), fm);
        assertArrayEquals(GlobalVariable.matchID, drone.awaitCommand(GduCommunication.CMD_FREQUENCY_ID).frame_content);
        assertTrue(drone.awaitCommand(GduCommunication.CMD_PLANE_REVERSE) != null);
        assertTrue(rc.commands.containsAll(Arrays.asList(20, 24))); // reverse, frequency id
        // The biz's log reaches the helper through the listener it is now handed.
        assertTrue(String.valueOf(helper.stringBuffer_logs).contains("发送翻转指令 给飞机端 5次"));
    }

    @Test
    public void theSpeedTickerEndsWhenTheDroneRefusesTheMd5TooOften() throws Exception {
        firmware(FLY, "2.16", 3000);
        droneUp();
        rcUp();
        FirmwareUpdateBean bean = checked(FLY);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        helper().isVersionUpdate(bean);
        await(() -> rc.fileData.size() == 1, 30000); // the JSON
        List<Thread> ticker = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-") && !thread.isDaemon()) {
                ticker.add(thread);
            }
        }
        assertEquals(1, ticker.size());
        for (int i = 0; i < 6; i++) { // five MD5 retries, then the upload fails
            drone.send((byte) 0x63, new byte[]{5});
        }
        await(() -> !ticker.get(0).isAlive());
    }

    @Test
    public void ap12FirmwareGoesOnToTheRcUpgrade() throws Exception {
        File ap12 = firmware(AP12, "1.1", 496 * 3 + 100);
        SPUtils.put(context, "fly_type_SagaPro_ap12", "1.0");
        droneUp();
        rcUp();
        uploadBigFile(checked(AP12), ap12);

        await(() -> events.lastIndexOf("uploading 100") > events.indexOf("uploaded"));
        assertArrayEquals(Files.readAllBytes(ap12.toPath()), rc.firmware.toByteArray());
    }
}
