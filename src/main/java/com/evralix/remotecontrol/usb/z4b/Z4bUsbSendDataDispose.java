/*
 * Puts an 8-byte header in front of each outgoing UDP datagram, using the ports given at
 * construction. The result is a new array of length + 8, and the input is not changed.
 */
package com.evralix.remotecontrol.usb.z4b;

import com.evralix.remotecontrol.usb.BaseUsbSendDataDispose;

/**
 * Z4B遥控器：每个要发出的UDP数据报前加8字节帧头（类型，0，源端口，目的端口，长度；均为低字节在前），
 * 即 Z4bAccessory.parseUsbData 读的格式
 */
public class Z4bUsbSendDataDispose implements BaseUsbSendDataDispose {

	/** 帧头第一个字节：UDP数据（0的帧不处理） */
	public static final byte TYPE_UDP = 0x01;

	private short srcPort;

	private short dstPort;

	public Z4bUsbSendDataDispose(short srcPort, short dstPort) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
	}

	@Override
	public byte[] gduData2ImgData(byte[] data, int length) {
		return getUdpBytes(data, srcPort, dstPort, length);
	}

	/**
	 * Example: src 0x1234, dst 0x5678 and 3 bytes give 01 00 34 12 78 56 03 00 followed by the
	 * data. Byte 1 keeps its default 0.
	 */
	public byte[] getUdpBytes(byte[] data, int src, int dst, int length) {
		byte[] usbData = new byte[length + 8];
		usbData[0] = TYPE_UDP;
		// Only the low 16 bits of the int ports and of length are written; larger values are cut.
		usbData[2] = (byte) src;
		usbData[3] = (byte) (src >> 8);
		usbData[4] = (byte) dst;
		usbData[5] = (byte) (dst >> 8);
		usbData[6] = (byte) length;
		usbData[7] = (byte) (length >> 8);
		System.arraycopy(data, 0, usbData, 8, length);
		return usbData;
	}
}
