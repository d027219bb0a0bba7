/*
 * Tests the static helpers of UpgradeUtils: the file name for each firmware type, the folder for
 * each plan type, the settings keys built from a prefix, plan key and suffix, and the text made
 * from version logs and type lists. The folder and path helpers read the global
 * GlobalVariable.planType, so tests set it before calling them.
 */
package com.evralix.api.upgrade;

import static org.junit.Assert.*;

import com.evralix.drone.FirmwareType;
import com.evralix.drone.FirmwareUpdateBean;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilsTest {

    /**
     * Takes the type's key rather than the enum, as getFirmwareFileName does.
     */
    private static String name(FirmwareType type, String version) {
        return UpgradeUtils.getFirmwareFileName(type.getKey(), version);
    }

    /**
     * Builds beans from JSON so only the fields a case needs are set.
     */
    private static FirmwareUpdateBean bean(String json) {
        return new Gson().fromJson(json, FirmwareUpdateBean.class);
    }

    @Test
    public void firmwareFileNamesAndPathsFollowTypeAndPlan() {
        assertEquals("GDUUpdate_1.2.3.tar.gz", name(FirmwareType.FLY_FIRMWARE, "1.2.3"));
        assertEquals("GDUSMB.bin", name(FirmwareType.GIMBAL_4KC_FIRMWARE, "9"));
        assertEquals("battery.hex", name(FirmwareType.BATTER_FIRMWARE, "9"));
        assertEquals("1.0.des3", name(FirmwareType.OTA_FIRMWARE, "1.0"));
        assertEquals("Video_C201d_2.0.bin", name(FirmwareType.AP12_FIRMWARE, "2.0"));
        assertEquals("saga_relay_update_v3.tgz", name(FirmwareType.SAGA_RCA_FIRMWARE, "3"));
        assertEquals("RK1808_1.1.tar.gz", name(FirmwareType.COMPUTE_STICK_FIRMWARE, "1.1"));
        // A type without a file name gives an empty string.
        assertEquals("", name(FirmwareType.CLOUD_FIRMWARE, "1"));

        String base = UpgradeUtils.UpgradePackagePath_Base;
        assertTrue(base.endsWith("/UpgradePackage"));
        // SagaPro shares the ByrdT folder, and Z4B falls into Other.
        String[][] dirs = {{"O2Plan_Normal", "2Dot4"}, {"O2Plan_Plus", "O2Plus"}, {"O2Plan_Gek", "O2X"},
                {"O2Plan_5_8G", "5Dot8"}, {"O2Plan_ByrdT", "ByrdT"}, {"O2Plan_SagaPro", "ByrdT"}, {"O2Plan_Z4B", "Other"}};
        for (String[] d : dirs) {
            GlobalVariable.planType = PlanType.valueOf(d[0]);
            // The plan name is the assertion message, so a failure names the plan type.
            assertEquals(d[0], base + "/" + d[1], UpgradeUtils.setPlayTypeFilePath());
        }
        // planType is reset to SagaPro because the path below depends on it and the loop left it
        // at Z4B.
        GlobalVariable.planType = PlanType.O2Plan_SagaPro;
        assertEquals(base + "/ByrdT/battery.hex", UpgradeUtils.getFirmwareFilePath(FirmwareType.BATTER_FIRMWARE.getKey(), "9"));
        // Plan key 9 maps to SagaPro, while 99 matches no plan and gives Other.
        assertEquals("fly_type_SagaPro_fly", UpgradeUtils.getVersionKey("fly_type", 9, "fly"));
        assertEquals("net_type_Other_ota", UpgradeUtils.getVersionKey("net_type", 99, "ota"));
    }

    @Test
    public void upgradeContentAndVersionLog() {
        // Each <br>-separated part becomes a numbered line ending in a newline.
        assertEquals("1、Fix GPS\n2、Faster link\n", UpgradeUtils.getUpgradeContent(bean("{\"version_log\":\"Fix GPS<br>Faster link\"}")));
        // A log made only of separators comes back unchanged.
        assertEquals("<br><br>", UpgradeUtils.getUpgradeContent(bean("{\"version_log\":\"<br><br>\"}")));
        List<FirmwareUpdateBean> list = Arrays.asList(bean("{\"type\":1}"), bean("{\"type\":7}"));
        // The type names of types 1 and 7 are joined with the same separator; an empty list gives
        // an empty string.
        assertEquals("飞控、图传中继", UpgradeUtils.getUpgradeContent(list));
        assertEquals("", UpgradeUtils.getUpgradeContent(new ArrayList<FirmwareUpdateBean>()));
        // These two cases pin the behaviour as it is: "Fix<br>More" gives the first part, while
        // "a<br>b" is returned whole.
        assertEquals("Fix", UpgradeUtils.spliteVersionLog("Fix<br>More"));
        assertEquals("a<br>b", UpgradeUtils.spliteVersionLog("a<br>b"));
        // A null log gives an empty string instead of throwing.
        assertEquals("", UpgradeUtils.spliteVersionLog(null));
    }
}
