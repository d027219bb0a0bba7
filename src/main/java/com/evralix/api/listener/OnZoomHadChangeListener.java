/*
 * Callback invoked with a float value after the zoom has changed.
 */
package com.evralix.api.listener;

public interface OnZoomHadChangeListener {

    void onZoomHadChanged(float f);
}
