package com.evralix.gdusocket;

import com.evralix.gdusocketmodel.GduFrame;

/**
 * 命令应答与周期数据的回调
 */
public interface SocketCallBack {
    /**
     * @param code 0为成功；无应答时非0且帧为null
     */
    void callBack(byte code, GduFrame bean);
}
