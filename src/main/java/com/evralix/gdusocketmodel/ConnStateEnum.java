/*
 * Link state: GduCommunication sets success on each valid frame and failure after silence.
 */
package com.evralix.gdusocketmodel;

/**
 * 与无人机的连接状态
 */
public enum ConnStateEnum {
    Conn_Sucess,
    Conn_MoreOne,
    Conn_Fail
}
