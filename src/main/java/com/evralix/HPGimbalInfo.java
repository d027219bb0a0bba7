/*
 * Plain holder for values reported by an HP gimbal. Each private field has a getter and setter
 * that store and return the value unchanged, with no checks or conversions, and every field reads
 * 0 until it is set. Cameras A to E each have a matching status and number pair, with
 * photoTotalNum kept beside them.
 */
package com.evralix;

/**
 * HP云台信息
 */
public class HPGimbalInfo {
    /**
     * Every numeric field except type is a short, so callers must cast wider values before passing
     * them in. Anything above 32767 wraps to a negative number.
     */
    private short model;
    private short pendulumAngle;
    private short period;
    /**
     * type is the only byte field, so its range is -128 to 127.
     */
    private byte type;
    private short voltage;
    private short warnCode;
    private short temperature;
    /**
     * photoTotalNum is stored on its own and is not computed from the five camera numbers; nothing
     * here keeps them in agreement.
     */
    private short photoTotalNum;
    /**
     * Status and number fields come in pairs, one pair per camera. Adding a camera means adding
     * both fields and their four accessors to keep the pattern.
     */
    private short cameraAStatus;
    private short cameraANum;
    private short cameraBStatus;
    private short cameraBNum;
    private short cameraCStatus;
    private short cameraCNum;
    private short cameraDStatus;
    private short cameraDNum;
    private short cameraEStatus;
    private short cameraENum;

    public short getModel() {
        return model;
    }

    public void setModel(short model) {
        this.model = model;
    }

    public short getPendulumAngle() {
        return pendulumAngle;
    }

    public void setPendulumAngle(short pendulumAngle) {
        this.pendulumAngle = pendulumAngle;
    }

    public short getPeriod() {
        return period;
    }

    public void setPeriod(short period) {
        this.period = period;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public short getVoltage() {
        return voltage;
    }

    public void setVoltage(short voltage) {
        this.voltage = voltage;
    }

    public short getWarnCode() {
        return warnCode;
    }

    public void setWarnCode(short warnCode) {
        this.warnCode = warnCode;
    }

    public short getTemperature() {
        return temperature;
    }

    public void setTemperature(short temperature) {
        this.temperature = temperature;
    }

    public short getPhotoTotalNum() {
        return photoTotalNum;
    }

    public void setPhotoTotalNum(short photoTotalNum) {
        this.photoTotalNum = photoTotalNum;
    }

    public short getCameraAStatus() {
        return cameraAStatus;
    }

    public void setCameraAStatus(short cameraAStatus) {
        this.cameraAStatus = cameraAStatus;
    }

    public short getCameraANum() {
        return cameraANum;
    }

    public void setCameraANum(short cameraANum) {
        this.cameraANum = cameraANum;
    }

    public short getCameraBStatus() {
        return cameraBStatus;
    }

    public void setCameraBStatus(short cameraBStatus) {
        this.cameraBStatus = cameraBStatus;
    }

    public short getCameraBNum() {
        return cameraBNum;
    }

    public void setCameraBNum(short cameraBNum) {
        this.cameraBNum = cameraBNum;
    }

    public short getCameraCStatus() {
        return cameraCStatus;
    }

    public void setCameraCStatus(short cameraCStatus) {
        this.cameraCStatus = cameraCStatus;
    }

    public short getCameraCNum() {
        return cameraCNum;
    }

    public void setCameraCNum(short cameraCNum) {
        this.cameraCNum = cameraCNum;
    }

    public short getCameraDStatus() {
        return cameraDStatus;
    }

    public void setCameraDStatus(short cameraDStatus) {
        this.cameraDStatus = cameraDStatus;
    }

    public short getCameraDNum() {
        return cameraDNum;
    }

    public void setCameraDNum(short cameraDNum) {
        this.cameraDNum = cameraDNum;
    }

    public short getCameraEStatus() {
        return cameraEStatus;
    }

    public void setCameraEStatus(short cameraEStatus) {
        this.cameraEStatus = cameraEStatus;
    }

    public short getCameraENum() {
        return cameraENum;
    }

    public void setCameraENum(short cameraENum) {
        this.cameraENum = cameraENum;
    }
}
