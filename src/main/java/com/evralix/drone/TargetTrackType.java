/*
 * Plain enum of the four target-tracking operations, with no codes attached.
 */
package com.evralix.drone;

/**
 * 目标跟踪的操作
 */
public enum TargetTrackType {
    TARGET_TRACK_MODEL_OPEN,
    TARGET_TRACK_MODEL_CLOSE,
    TARGET_TRACK_START,
    TARGET_TRACK_STOP
}
