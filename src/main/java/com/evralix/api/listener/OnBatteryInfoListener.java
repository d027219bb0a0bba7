/*
 * Callback that receives battery information updates of a caller-chosen type T.
 */
package com.evralix.api.listener;

public interface OnBatteryInfoListener<T>{
    void onInfoUpdate(T t);
}
