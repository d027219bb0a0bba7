/*
 * Callback that receives a ComputeStickInfo whenever compute stick information updates.
 */
package com.evralix.api.listener;

import com.evralix.drone.ComputeStickInfo;

/**
 * 计算棒监听
 */
public interface OnComputeStickListener {

    void onComputeStickInfoUpdate(ComputeStickInfo computeStickInfo);
}
