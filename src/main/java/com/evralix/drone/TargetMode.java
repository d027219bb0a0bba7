/*
 * Mutable box for one detected or tracked target. It holds an id, a rectangle given as a corner
 * plus width and height, a confidence value and type fields. No checks are made; numeric fields
 * start at 0 and targetType starts at null.
 */
package com.evralix.drone;

/**
 * AI检测或跟踪的目标框
 */
public class TargetMode {
    private int id;
    /**
     * Coordinates and sizes are shorts, but Java computes sums such as leftX + width as int, so
     * those sums do not wrap even near 32767.
     */
    private short leftX;
    private short leftY;
    private short width;
    private short height;
    private short targetConfidence;
    private byte flawType;
    /**
     * targetRecogniseType is a plain int kept alongside the targetType object, and nothing here
     * keeps the two consistent.
     */
    private int targetRecogniseType;
    private TargetType targetType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getLeftX() {
        return leftX;
    }

    public void setLeftX(short leftX) {
        this.leftX = leftX;
    }

    public short getLeftY() {
        return leftY;
    }

    public void setLeftY(short leftY) {
        this.leftY = leftY;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public short getTargetConfidence() {
        return targetConfidence;
    }

    public void setTargetConfidence(short targetConfidence) {
        this.targetConfidence = targetConfidence;
    }

    public byte getFlawType() {
        return flawType;
    }

    public void setFlawType(byte flawType) {
        this.flawType = flawType;
    }

    public int getTargetRecogniseType() {
        return targetRecogniseType;
    }

    public void setTargetRecogniseType(int targetRecogniseType) {
        this.targetRecogniseType = targetRecogniseType;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }
}
