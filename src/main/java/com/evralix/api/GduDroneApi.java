/*
 * Process-wide entry point that owns one communication link. init builds and starts the link once,
 * and managers fetch it afterwards through the accessor.
 */
package com.evralix.api;

import android.content.Context;

import com.evralix.gdusocket.GduCommunication;
import com.evralix.util.logs.RonLog;

import java.net.SocketException;

/**
 * SDK的入口：应用启动时调用一次 init(Context)，之后各管理类通过 getGduCommunication() 与无人机通信
 */
public class GduDroneApi {

    private static GduDroneApi sGduDroneApi;
    private GduCommunication mGduCommunication;

    /**
     * Creates the single instance lazily; the method is synchronized so that two threads never
     * create two instances.
     */
    public static synchronized GduDroneApi getInstance() {
        if (sGduDroneApi == null) {
            sGduDroneApi = new GduDroneApi();
        }
        return sGduDroneApi;
    }

    /**
     * 创建并开始与无人机的链路；再次调用只更新Context
     */
    public synchronized void init(Context context) {
        // Keeping the existing link means repeated init never opens a second one.
        if (mGduCommunication != null) {
            mGduCommunication.setContext(context.getApplicationContext());
            return;
        }
        try {
            mGduCommunication = new GduCommunication(context.getApplicationContext());
            mGduCommunication.begin();
        } catch (SocketException e) {
            RonLog.LogE("GduDroneApi init " + e);
        }
    }

    /** init 之前为null */
    public GduCommunication getGduCommunication() {
        return mGduCommunication;
    }
}
