/*
 * Tests FirmwareUpgrade's firmware check against FakeUpdateServer, which serves five packages
 * under project 13, and the version lookups, flags and caches the check leaves behind. Each test
 * sets the stored plan type and installed versions in SPUtils, since the check compares the
 * server's list against those. check() turns the asynchronous listener into a return value, either
 * the list of beans or an Integer error code. dropSingleton must run before
 * FirmwareUpgrade.getInstance so that the instance is bound to this test's Context and reads its
 * settings.
 */
package com.evralix.api.upgrade;

import static com.evralix.api.DroneLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evralix.api.DroneLinkTest;
import com.evralix.api.GduDroneApi;
import com.evralix.api.Util.ConnectUtil;
import com.evralix.config.WebUrlConfig;
import com.evralix.drone.FirmwareUpdateBean;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.stubs.FakeDrone;
import com.evralix.stubs.FakeUpdateServer;
import com.evralix.util.MD5Util;
import com.evralix.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The firmware check against the update server stand-in, with the plan type and flight version the drone link stores.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * 9 is the plan-type key stored under user_last_plantype; 13 is the project id the packages
     * are registered under.
     */
    private static final int SAGA_PRO = 9, PROJECT = 13; // getProjectByPlanType(O2Plan_SagaPro)
    private static final int FLY = 1, SAGA_RCA = 8, STICK = 11; // FirmwareType keys

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private FakeUpdateServer server;
    private File fly216;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The API is initialised first so the link state reset below applies to it; Conn_Fail
        // keeps the check from treating the drone as connected.
        GduDroneApi.getInstance().init(context);
        GlobalVariable.connType = ConnType.MGP03_NONE;
        GlobalVariable.connStateEnum = ConnStateEnum.Conn_Fail;
        dropSingleton();

        server = new FakeUpdateServer();
        WebUrlConfig.BASEURL = server.getBaseUrl();
        // Three flight packages around the installed 2.15, a GR111 package flagged "1" and a stick
        // package equal to its installed version.
        firmware(FLY, "2.10", "0", 210);
        fly216 = firmware(FLY, "2.16", "0", 216);
        firmware(FLY, "2.20", "0", 220);
        firmware(SAGA_RCA, "1.1", "1", 11);
        firmware(STICK, "1.2.3", "0", 123);
        // Nothing in the tree stores these installed versions; the app would.
        SPUtils.put(context, "fly_type_SagaPro_saga_rca", "1.0");
        SPUtils.put(context, "fly_type_SagaPro_compute_stick", "1.2.3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private File firmware(int type, String version, String flag, int size) throws Exception {
        File file = folder.newFile(type + "_" + version + ".bin");
        byte[] bytes = new byte[size];
        // The first byte is the size cast to a byte, so packages of different sizes (210, 216,
        // 220, 11, 123) have different contents and MD5s.
        bytes[0] = (byte) size;
        Files.write(file.toPath(), bytes);
        server.addFirmware(PROJECT, type, version, flag, file);
        return file;
    }

    /** What the drone link would have stored: the plan type and the flight-controller version 2.15. */
    private void storeDroneInfo() {
        SPUtils.put(context, "user_last_plantype", SAGA_PRO);
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.15");
    }

    /** Runs the check; the list it got or the error code. */
    static Object check(Context context) throws InterruptedException {
        // Thread-safe list because the listener may fill it on another thread while await polls
        // it.
        List<Object> result = new CopyOnWriteArrayList<>();
        FirmwareUpgrade.getInstance(context).checkFirmwaresVersion(new IFirmwareUpgrade.OnFirmwareUpgradeListener() {
            public void onFirmwareGetSucceed(List<FirmwareUpdateBean> list) { result.add(list); }
            public void onFirmwareGetFailed(int errorCode) { result.add(errorCode); }
        });
        // Blocks until either callback has fired; the first result is returned, so callers cast it
        // to a list on success or compare it with an error code.
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * FirmwareUpgrade.getInstance keeps its first Context for ever, while Robolectric gives each test a new
     * Application (with empty settings): drop the singleton so this test's Context is the one it reads.
     */
    static void dropSingleton() throws ReflectiveOperationException {
        // Reflection clears the private static field so the next getInstance builds a new
        // instance.
        Field instance = FirmwareUpgrade.class.getDeclaredField("mFirmwareUpgrade");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void checkListsNewerFirmwareForTheDronesVersions() throws Exception {
        // The drone link has to derive and store the plan type and flight version itself: info C
        // carries the plan key 9 in byte 5, and info A packet 0x81 carries 215 in byte 4, which is
        // stored as "2.15".
        try (FakeDrone drone = DroneLinkTest.startDrone(context)) {
            byte[] c = new byte[11];
            c[5] = SAGA_PRO;
            drone.send(GduCommunication.CMD_DRONE_INFO_C, c);
            drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x21, new byte[22]);
            drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x61, new byte[22]);
            byte[] a4 = new byte[6];
            a4[4] = (byte) 215;
            drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x81, a4);
            await(() -> "2.15".equals(SPUtils.getString(context, "fly_type_SagaPro_fly")));
            SPUtils.put(context, "fly_type_SagaPro_fly", ""); // blanked after an upgrade; the same version comes back
            // Sending the same packet again after the blanking shows the version is written again
            // even when it has not changed.
            drone.send(GduCommunication.CMD_DRONE_INFO_A, (short) 0x81, a4);
            await(() -> "2.15".equals(SPUtils.getString(context, "fly_type_SagaPro_fly")));
        }
        // No request goes out while the phone is on the drone's WiFi: wait until the link reports the drone gone.
        await(() -> !ConnectUtil.isConnect());

        // The check runs only after the drone is closed and the link reports it gone.
        @SuppressWarnings("unchecked")
        List<FirmwareUpdateBean> list = (List<FirmwareUpdateBean>) check(context);
        // A TreeMap keyed by type gives a stable order for the string comparison, with each value
        // holding the served version, the size and the installed version.
        TreeMap<Integer, String> listed = new TreeMap<>();
        for (FirmwareUpdateBean bean : list) {
            listed.put(bean.getType(), bean.getVersion() + " " + bean.getSize() + " " + bean.getCurVersion());
        }
        // Flight: the nearest package above 2.15 of 2.10, 2.16, 2.20; GR111 1.1 over 1.0; the stick's equal 1.2.3 not.
        assertEquals("{1=2.16 216 2.15, 8=1.1 11 1.0}", listed.toString());
        // The check also stores the flight package's MD5 and the second part of its version, 16
        // from 2.16, in GlobalVariable.
        assertEquals(MD5Util.getFileMD5(fly216), GlobalVariable.flyFirmwareMd5);
        assertEquals(16, GlobalVariable.smallVersion);
    }

    /** Flight versions compare part by part: "2.9" is 2.09, below 2.15 and above 2.08; three parts work too. */
    @Test
    public void flightPackagesCompareByIntegerParts() throws Exception {
        // A fresh server with only 2.8 and 2.9, so none of the setUp packages take part.
        storeDroneInfo();
        server.close();
        server = new FakeUpdateServer();
        WebUrlConfig.BASEURL = server.getBaseUrl();
        firmware(FLY, "2.8", "0", 8);
        firmware(FLY, "2.9", "0", 9);
        // Against 2.15 both are older, since 8 and 9 compare as integers below 15, and the list is
        // empty.
        assertEquals("[]", flightVersions());
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.08");
        // Against 2.08, 2.8 is equal and not listed, while 2.9 is newer.
        assertEquals("[2.9]", flightVersions());

        server.close();
        server = new FakeUpdateServer();
        WebUrlConfig.BASEURL = server.getBaseUrl();
        firmware(FLY, "2.1.6", "0", 216);
        firmware(FLY, "2.1.10", "0", 2110);
        SPUtils.put(context, "fly_type_SagaPro_fly", "2.1.5");
        // With three parts 2.1.10 is above 2.1.6 as integers, yet only 2.1.6, the nearest package
        // above 2.1.5, is listed.
        assertEquals("[2.1.6]", flightVersions());
    }

    @SuppressWarnings("unchecked")
    private String flightVersions() throws Exception {
        // Assumes the check succeeded; an error code would fail the cast.
        List<String> versions = new ArrayList<>();
        for (FirmwareUpdateBean bean : (List<FirmwareUpdateBean>) check(context)) {
            versions.add(bean.getVersion());
        }
        return versions.toString();
    }

    @Test
    public void serverDownFailsWithNetError() throws Exception {
        storeDroneInfo();
        // With the server closed before the check, the request fails and the check reports
        // NET_ERROR instead of a list.
        server.close();
        assertEquals(IFirmwareUpgrade.NET_ERROR, check(context));
    }

    @Test
    public void lookupsRemovalForceAndClearingAfterACheck() throws Exception {
        storeDroneInfo();
        check(context);
        FirmwareUpgrade upgrade = FirmwareUpgrade.getInstance(context);
        assertEquals("2.16", upgrade.getCurrentFirmwareByType(FLY).getVersion());
        assertEquals("1.1", upgrade.getCurrentFirmwareByType(SAGA_RCA).getVersion());
        // The stick is equal to its installed version, so it has no current firmware entry.
        assertNull(upgrade.getCurrentFirmwareByType(STICK));
        assertEquals(Set.of(FLY, SAGA_RCA), upgrade.getCurrentAllFirmware().keySet());

        // Force upgrade follows the "1" flag of the GR111 package: removing that entry turns it
        // off and leaves only the flight package.
        assertTrue(upgrade.isForceUpgrade());
        upgrade.removeFirmware(SAGA_RCA);
        assertFalse(upgrade.isForceUpgrade());
        assertEquals(Set.of(FLY), upgrade.getCurrentAllFirmware().keySet());

        // net_type keys hold the served versions for every type, the stick's 1.2.3 included,
        // although the stick was not listed.
        assertEquals("2.16", SPUtils.getString(context, "net_type_SagaPro_fly"));
        assertEquals("1.2.3", SPUtils.getString(context, "net_type_SagaPro_compute_stick"));
        // Clearing the new-version cache blanks these keys to empty strings rather than leaving
        // the old values.
        upgrade.clearNewVersionCache();
        assertEquals("", SPUtils.getString(context, "net_type_SagaPro_fly"));
        assertEquals("", SPUtils.getString(context, "net_type_SagaPro_compute_stick"));

        // The check writes fly.firmware under the plan's folder; clearing the SD-card files
        // removes the whole base folder.
        assertTrue(new File(UpgradeUtils.setPlayTypeFilePath(), "fly.firmware").isFile());
        upgrade.clearSDCardFirmwareFiles();
        assertFalse(new File(UpgradeUtils.UpgradePackagePath_Base).exists());
    }
}
