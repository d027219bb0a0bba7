/*
 * Scans one UDP payload from the Z4B data port for drone frames and passes a copy of each to the
 * listener; bytes between frames are skipped.
 */
package com.evralix.remotecontrol.usb.z4b;

import com.evralix.remotecontrol.usb.BaseUsbReceiverDataDispose;

/**
 * Z4B遥控器数据端口上的UDP数据：把其中的无人机帧（0x55，L，...，0xF0，整帧L+4字节）交给监听（本地代理服务器）
 */
public class Z4bUsbReceiverDataDispose implements BaseUsbReceiverDataDispose {

	private OnGetGDUCMDDataListener onGetGDUCMDDataListener;

	@Override
	public void setOnGetGDUCMDDataListener(OnGetGDUCMDDataListener onGetGDUCMDDataListener) {
		this.onGetGDUCMDDataListener = onGetGDUCMDDataListener;
	}

	public void disposeCmdData(byte[] data, short length) {
		int i = 0;
		// A frame is at least 8 bytes, so fewer than 8 remaining bytes are ignored.
		while (i + 8 <= length) {
			// Example: 55 04 at i gives an 8-byte frame, and the byte at i+7 must be F0.
			int pckLength = (data[i + 1] & 0xff) + 4;
			// Any failed check moves the scan on by one byte, so a false 0x55 inside data cannot
			// drop the frame after it.
			if (data[i] != 0x55 || i + pckLength > length || data[i + pckLength - 1] != (byte) 0xF0) {
				// 不是帧头，往后找
				i++;
				continue;
			}
			// The frame is copied so the listener owns its bytes apart from the buffer.
			byte[] gduCmdData = new byte[pckLength];
			System.arraycopy(data, i, gduCmdData, 0, pckLength);
			if (onGetGDUCMDDataListener != null) {
				onGetGDUCMDDataListener.onGetGDUCMDData(gduCmdData, pckLength);
			}
			i += pckLength;
		}
	}
}
