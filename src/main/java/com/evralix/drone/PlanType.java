/*
 * Aircraft models keyed by the numbers the drone reports, each with a short name. Some of these
 * names equal the upgrade folder names in GduConfig, such as O2Plus.
 */
package com.evralix.drone;

/**
 * 机型
 */
public enum PlanType {
    O2Plan_Other(0, "Other"),
    O2Plan_Normal(1, "O2"),
    O2Plan_5_8G(2, "O2_5.8G"),
    O2Plan_Plus(3, "O2Plus"),
    O2Plan_Gek(4, "O2X"),
    O2Plan_ByrdT(5, "ByrdT"),
    O2Plan_008(6, "008"),
    O2Plan_Saga(7, "Saga"),
    O2Plan_Z4B(8, "Z4B"),
    O2Plan_SagaPro(9, "SagaPro"),
    D6B_C201_D(10, "D6B_C201_D");

    private final int key;
    private final String value;

    PlanType(int key, String value) {
        this.key = key;
        this.value = value;
    }

    /** 未知的值视为O2Plan_Other */
    public static PlanType get(int key) {
        for (PlanType planType : values()) {
            if (planType.key == key) {
                return planType;
            }
        }
        return O2Plan_Other;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
