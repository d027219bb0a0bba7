/*
 * Maps AI detection target kinds to int codes, and get finds a kind by scanning every value for a
 * matching code.
 */
package com.evralix.drone;

/**
 * AI检测的目标类型
 */
public enum TargetType {
    UNKNOWN(0),
    BIRD_NEST(1),
    HIVE(2),
    INSULATOR_SELF_EXPLOSION(3),
    PHASE_SEQUENCE_CARD_FADING(4),
    SHOCKPROOF_HAMMER_DAMAGED(5);

    private final int key;

    TargetType(int key) {
        this.key = key;
    }

    /** 未知的值视为UNKNOWN */
    public static TargetType get(byte key) {
        for (TargetType targetType : values()) {
            if (targetType.key == key) {
                return targetType;
            }
        }
        // Any code outside 0 to 5, such as 9 or a negative byte, lands here instead of throwing.
        return UNKNOWN;
    }
}
