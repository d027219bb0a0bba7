/*
 * Mutable holder pairing a detection's type with its level; both default to 0.
 */
package com.evralix.drone;

/**
 * 检测结果的类别与等级
 */
public class DetectInfo {
    private int type;
    private int level;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
