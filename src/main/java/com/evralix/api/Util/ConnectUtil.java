/*
 * Reads the shared connection fields in GlobalVariable and reduces them to a link type, a
 * connected flag and an aircraft model. Nothing is cached, so every call reflects the globals at
 * that moment, and Conn_Sucess and Conn_MoreOne both count as connected.
 */
package com.evralix.api.Util;

import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.ConnStateEnum;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;

/**
 * 获取无人机连接值
 */
public class ConnectUtil {
    /**
     * 获取连接
     */
    public static ConnType getConnectType() {

        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess || GlobalVariable.connStateEnum == ConnStateEnum.Conn_MoreOne) {
            if (GlobalVariable.connType == ConnType.MGP03_RC_USB) {
                return ConnType.MGP03_RC_USB;
            }
            return ConnType.MGP03_WIFI;
        }

        // A USB remote-control link is reported even when not connected, so MGP03_RC_USB never
        // maps to MGP03_NONE.
        if (GlobalVariable.connType == ConnType.MGP03_RC_USB) {
            return ConnType.MGP03_RC_USB;
        }
        return ConnType.MGP03_NONE;

    }

    /**
     * 判断是否连接上
     */
    public static boolean isConnect() {
        if (GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess || GlobalVariable.connStateEnum == ConnStateEnum.Conn_MoreOne) {
            return true;
        }
        return false;
    }

    /**
     * 获取机型
     */
    public static PlanType getPlanType() {
        // Conn_MoreOne is not enough here, and every other planType, such as O2Plan_Z4B, is
        // reported as O2Plan_5_8G.
        if (GlobalVariable.planType == PlanType.O2Plan_Normal && GlobalVariable.connStateEnum == ConnStateEnum.Conn_Sucess) {
            return PlanType.O2Plan_Normal;
        }
        return PlanType.O2Plan_5_8G;
    }
}
