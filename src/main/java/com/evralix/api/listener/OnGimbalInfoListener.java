/*
 * Callback that receives gimbal information updates as a GimbalInfo object.
 */
package com.evralix.api.listener;

import com.evralix.GimbalInfo;

/**
 * 云台信息监听器
 */
public interface OnGimbalInfoListener {

    void onInfoUpdate(GimbalInfo gimbalInfo);
}
