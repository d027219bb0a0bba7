/*
 * Data object filled from the upgrade server's JSON; it does no work of its own. update_array
 * nests further entries of the same type, which gives a tree of firmware records. Several fields
 * have only a getter or only a setter, and those without a setter can be filled only through the
 * field itself.
 */
package com.evralix.drone;

import java.util.List;

/**
 * 升级服务器返回的固件信息，字段名与服务器的JSON一致
 */
public class FirmwareUpdateBean {
    private int type;
    private int planType;
    /**
     * size is an int, so it holds at most 2147483647.
     */
    private int size;
    private String version;
    private String rawVersion;
    private String curVersion;
    private String download_file;
    private String version_log;
    private String md5;
    private String flag;
    private String typeName;
    /**
     * A nested list of the same type, so code walking it should expect the same fields at every
     * level.
     */
    private List<FirmwareUpdateBean> update_array;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPlanType() {
        return planType;
    }

    public void setPlanType(int planType) {
        this.planType = planType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * rawVersion and typeName can be written but have no getter in this class.
     */
    public void setRawVersion(String rawVersion) {
        this.rawVersion = rawVersion;
    }

    public String getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }

    public String getDownload_file() {
        return download_file;
    }

    public String getVersion_log() {
        return version_log;
    }

    public String getMd5() {
        return md5;
    }

    public String getFlag() {
        return flag;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public List<FirmwareUpdateBean> getUpdate_array() {
        return update_array;
    }
}
