/*
 * Callbacks over one recording: start and end with the file name, periodic elapsed time, and an
 * error code.
 */
package com.evralix.api.listener;

/**
 * 录制视频监听器
 */
public interface OnRecordListener {

    void onRecordStart(String videoName);

    /**
     * @param time 已录制的秒数
     */
    void onRecording(short time);

    void onRecordEnd(String videoName);

    void onRecordError(int errorCode);
}
