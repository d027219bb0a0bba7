/*
 * Static helpers shared by the upgrade code. They build local upgrade-package paths, with one
 * subdirectory per plan type under a common base, derive firmware file names from type and
 * version, and format version-log text for display. setPlayTypeFilePath reads
 * GlobalVariable.planType, so every path built here depends on the plan type current at the call.
 * The two public static fields hold the firmware being upgraded and are shared by every caller of
 * the class.
 */
package com.evralix.api.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.evralix.config.GduConfig;
import com.evralix.drone.FirmwareType;
import com.evralix.drone.FirmwareUpdateBean;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.FileUtils;

import java.io.File;
import java.util.List;

public class UpgradeUtils {

    /**
     * Every plan-specific path below is a child of this base, so deleting it in clearFirmwareInfo
     * removes all of them.
     */
    public static final String UpgradePackagePath_Base = GduConfig.BaseDirectory + File.separator + GduConfig.UpgradePackage;
    private static final String UpgradePackagePath_2Dot4 = UpgradePackagePath_Base + File.separator + GduConfig.Upgrade_2Dot4;
    public static final String UpgradePackagePath_5Dot8 = UpgradePackagePath_Base + File.separator + GduConfig.Upgrade_5Dot8;
    private static final String UpgradePackagePath_O2Plus = UpgradePackagePath_Base + File.separator + GduConfig.Upgrade_O2Plus;
    private static final String UpgradePackagePath_O2X = UpgradePackagePath_Base + File.separator + GduConfig.Upgrade_O2X;
    private static final String UpgradePackagePath_ByrdT = UpgradePackagePath_Base + File.separator + GduConfig.Upgrade_ByrdT;
    private static final String UpgradePackagePath_Other = UpgradePackagePath_Base + File.separator + GduConfig.Upgrade_OTher;

    /**
     * Splits the log on <br> and numbers each piece: Fix A<br>Fix B becomes 1、Fix A, a newline,
     * 2、Fix B, and a trailing newline. A null log throws from split.
     */
    public static String getUpgradeContent(FirmwareUpdateBean firmwareUpdateBean) {
        String content = firmwareUpdateBean.getVersion_log();
        String[] contents = content.split("<br>");
        String result;
        // split never returns null. The array is empty only when the log consists of <br>
        // separators alone, such as <br><br>, and then the raw log is returned.
        if (contents != null && contents.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < contents.length; i++) {
                builder.append(i + 1)
                        .append("、")
                        .append(contents[i])
                        .append("\n");
            }
            result = builder.toString();
        } else {
            result = content;
        }
        return result;
    }

    /**
     * Returns the first <br> segment if it has at least two characters, otherwise the whole log.
     * For example, Fix<br>B gives Fix, A<br>B gives back A<br>B, and null or empty gives an empty
     * string.
     */
    public static String spliteVersionLog(String ver_log) {
        if (TextUtils.isEmpty(ver_log)) {
            return "";
        }
        String log = ver_log.split("<br>")[0];
        if (log.length() > 1) {
            return log;
        }
        return ver_log;
    }

    /**
     * Joins each bean's type label with 、 and leaves no trailing separator. Two beans give
     * label1、label2, and an empty list gives an empty string.
     */
    public static String getUpgradeContent(List<FirmwareUpdateBean> firmwareUpdateBeans) {
        StringBuilder upgradeContentBuilder = new StringBuilder();
        int length = firmwareUpdateBeans.size();
        for (int i = 0; i < length; i++) {
            int type = firmwareUpdateBeans.get(i).getType();
            FirmwareType firmwareType = FirmwareType.get(type);
            upgradeContentBuilder.append(firmwareType.getValue());
            //如果不是最后一个,添加、
            if (i != length - 1) {
                upgradeContentBuilder.append("、");
            }
        }
        return upgradeContentBuilder.toString();
    }

    /**
     * Mutable static state visible to every user of the class. The type field starts at -1 before
     * any assignment.
     */
    public static FirmwareUpdateBean sCurrentUpgradeFirmware;
    public static int sCurrentUpgradeFirmwareType = -1;

    /**
     * A null context returns null. Otherwise the result is a type label followed by suffix, and
     * types without a case here yield just the suffix.
     */
    public static String getFirmwareName(Context context, int type, String suffix) {
        if (context == null) {
            return null;
        }
        String firmwareName = "";
        switch (FirmwareType.get(type)) {
            case FLY_FIRMWARE:
                firmwareName += "飞控";
                break;
            case GIMBAL_4K_FIRMWARE:
                firmwareName += "4K云台";
                break;
            case GIMBAL_10X_FIRMWARE:
                firmwareName += "10倍云台";
                break;
            case GIMBAL_30X_FIRMWARE:
                firmwareName += "30倍云台";
                break;
            case GIMBAL_GTIR800_FIRMWARE:
                firmwareName += "GTIR800红外云台";
                break;
            case BATTER_FIRMWARE:
                firmwareName += "智能电池";
                break;
            case OTA_FIRMWARE:
                firmwareName += "系统";
                break;
            case AP12_FIRMWARE:
                firmwareName += "图传中继";
                break;
            case SAGA_RCA_FIRMWARE:
                firmwareName += "GR111";
                break;
            default:
                break;
        }
        firmwareName += suffix;
        return firmwareName;
    }

    /**
     * Joins the plan directory and the name with /. A type without a case gives an empty name, so
     * the path then ends in /.
     */
    public static String getFirmwareFilePath(int firmwareType, String newVersion) {
        String name = getFirmwareFileName(firmwareType, newVersion);
        return setPlayTypeFilePath() + "/" + name;
    }

    /**
     * Versioned types embed newVersion: OTA with 3.1 gives 3.1.des3, and compute stick with 3.1
     * gives RK1808_3.1.tar.gz. Every gimbal type shares GDUSMB.bin and battery uses battery.hex,
     * so their version is ignored. Unknown types return an empty string.
     */
    public static String getFirmwareFileName(int firmwareType, String newVersion) {
        String name = "";
        switch (FirmwareType.get(firmwareType)) {

            case FLY_FIRMWARE:
                name = "GDUUpdate_" + newVersion + ".tar.gz";
                break;
            case GIMBAL_4K_FIRMWARE:
            case GIMBAL_10X_FIRMWARE:
            case GIMBAL_30X_FIRMWARE:
            case GIMBAL_GTIR800_FIRMWARE:
            case GIMBAL_4KC_FIRMWARE:
                name = "GDUSMB.bin";
                break;
            case BATTER_FIRMWARE:
                name = "battery.hex";
                break;
            case OTA_FIRMWARE:
                name = newVersion + ".des3";
                break;
            case AP12_FIRMWARE:
                name = "Video_C201d_" + newVersion + ".bin";
                break;
            case SAGA_RCA_FIRMWARE:
                name = "saga_relay_update_v" + newVersion + ".tgz";
                break;
            case COMPUTE_STICK_FIRMWARE:
                name = "RK1808_" + newVersion + ".tar.gz";
                break;
            default:
                break;
        }
        return name;
    }


    /**
     * Only returns a directory chosen from the current plan type. ByrdT and SagaPro share one
     * directory, and any plan type without a case uses the Other directory.
     */
    public static String setPlayTypeFilePath() {
        String path;
        switch (GlobalVariable.planType) {
            case O2Plan_Normal:
                path = UpgradePackagePath_2Dot4;
                break;
            case O2Plan_Plus:
                path = UpgradePackagePath_O2Plus;
                break;
            case O2Plan_Gek:
                path = UpgradePackagePath_O2X;
                break;
            case O2Plan_5_8G:
                path = UpgradePackagePath_5Dot8;
                break;
            case O2Plan_ByrdT:
            case O2Plan_SagaPro:
                path = UpgradePackagePath_ByrdT;
                break;
            default:
                path = UpgradePackagePath_Other;
                break;
        }
        return path;
    }

    /**
     * Builds fromType, plan label and firmwareType joined by underscores. For example, a, a plan
     * labelled P and 3 give a_P_3.
     */
    public static String getVersionKey(String fromType, int planeType, String firmwareType) {
        return fromType + "_" + PlanType.get(planeType).getValue() + "_" + firmwareType;
    }

    /**
     * Deletes the whole base directory, removing the downloads of every plan type at once.
     */
    public static void clearFirmwareInfo() {
        FileUtils.deleteDirectory(UpgradePackagePath_Base);
    }

    /**
     * Removes one file by full path, such as one built by getFirmwareFilePath.
     */
    public static void deleteFirmwreByPath(String filePath) {
        FileUtils.deleteFile(filePath);
    }
}
