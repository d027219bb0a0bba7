/*
 * States of a network RTK session, from disconnected through server data flow to several failure
 * reasons.
 */
package com.evralix.drone;

/**
 * 网络RTK的连接状态
 */
public enum RTKNetConnectStatus {
    DISCONNECT,
    CONNECTED,
    SERVER_CONNECTED,
    SERVER_COMMUNICATE,
    CONNECT_FAILED,
    SERVER_UNAUTHORIZED,
    RTK_TYPE_ERROR,
    FORBID_CONNECT,
    GGA_GOT_FAILED
}
