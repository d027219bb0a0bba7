/*
 * Gimbal and payload models that the SDK tells apart; this enum carries only names, no values of
 * its own.
 */
package com.evralix.drone;

/**
 * 云台类型
 */
public enum GimbalType {
    O2Plan,
    ByrdT_4k,
    ByrdT_4ka,
    ByrdT_4K_C_Zoom,
    ByrdT_10X_Zoom,
    ByrdT_10X_C_Zoom,
    ByrdT_30X_Zoom,
    ByrdT_30X_B_Zoom,
    ByrdT_35X_Zoom,
    ByrdT_EnWei_Zoom,
    ByrdT_HP_Zoom,
    ByrdT_TMS,
    ByrdT_GTIR800,
    ByrdT_Searchlight,
    ByrdT_Loudspeaker,
    ByrdT_Gas_Detector
}
