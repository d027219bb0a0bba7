/*
 * Turns USB permission broadcasts into a callback: every broadcast is logged with its grant flag,
 * and onConnDevice runs only when the action is ACTION_USB_PERMISSION and permission was granted.
 */
package com.evralix.remotecontrol.usb.saga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.RonLog2FileApi;

/**
 * 用于USB权限广播的监听。
 *
 */
public class SagaAccessoryReceiver extends BroadcastReceiver {
    public final String ACTION_USB_PERMISSION = "com.android.gdu.saga.USB_PERMISSION";

    public void setOnReceiverListener(OnReceiverListener onReceiverListener) {
        this.onReceiverListener = onReceiverListener;
    }

    private OnReceiverListener onReceiverListener;
    @Override

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean granted=intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        RonLog2FileApi.getSingle().saveData("onReceive:"+granted+","+action);
        RonLog.LogD("onReceive:"+granted+","+action);
        // A denied or unrelated broadcast does nothing beyond the logs, and this receiver never
        // calls onDisConn.
        if (action.equals(ACTION_USB_PERMISSION) && (granted)){
            if (onReceiverListener!=null){
                onReceiverListener.onConnDevice();
            }
        }

    }
    public interface OnReceiverListener{
        public void onConnDevice();
        public void onDisConn();
    }
}
