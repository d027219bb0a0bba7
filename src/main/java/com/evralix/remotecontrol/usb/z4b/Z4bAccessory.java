/*
 * Adapts the Z4B link to the base accessory: the constructor wires in the Z4B receive and send
 * handlers and the local image and data ports. Incoming USB packets are split by destination port.
 * Image payloads go to localProxyServer and everything else goes to Z4bUsbReceiverDataDispose,
 * while sendFileDataByUsb2 wraps outgoing bytes with getUdpBytes before sending them.
 */
package com.evralix.remotecontrol.usb.z4b;

import android.content.Context;

import com.evralix.remotecontrol.usb.BaseAccessory;
import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.remotecontrol.usb.saga.OnGetCOMII_VersionListener;
import com.evralix.remotecontrol.usb.saga.OnGetSkyModelStatus;
import com.evralix.util.ByteUtilsLowBefore;

public class Z4bAccessory extends BaseAccessory {

	private short IMGPORT_Local = 7078;

	private short DATAPORT_Local = 7088;

	private Z4bUsbReceiverDataDispose z4bUsbReceiverDataDispose;

	private Z4bUsbSendDataDispose z4bUsbSendDataDispose;

	public Z4bAccessory(Context context, short ImgPort, short dataPort_Local) {
		super(context);
		this.IMGPORT_Local = ImgPort;
		this.DATAPORT_Local = dataPort_Local;

		// The base field and the typed field point at the same handler, so base-class code and
		// parseUsbData use one instance.
		receiverDataDispose = z4bUsbReceiverDataDispose = new Z4bUsbReceiverDataDispose();

		// The first port passed is always 7088, not the DATAPORT_Local value.
		sendDataDispose = z4bUsbSendDataDispose = new Z4bUsbSendDataDispose(
				(short) 7088, dataPort_Local);

	}

	@Override
	public void getCOMII_Version(OnGetCOMII_VersionListener versionListener) {

	}

	@Override
	public boolean sendFileDataByUsb(byte[] sends, int length) {
		return false;
	}

	@Override
	public boolean sendFileDataByUsb2(byte[] sends, int length) {
		byte[] data = z4bUsbSendDataDispose.getUdpBytes(sends, 7088, 7088, length);

		// The result is false on every path, whatever sendData2Usb does.
		sendData2Usb(data);
		return false;
	}


	@Override
	public void startFwUpgrade(String fwFilePath,
							   FwUpgradeProgressListener fwUpgradeProgressListener) {
	}

	@Override
	public boolean sendFw2RcByUsb(byte[] sends, int length) {
		return false;
	}

	@Override
	protected void methodOnSendData2USB() {

	}

	@Override
	protected void parseUsbData(byte[] data, int length) {
		// data must hold at least one byte, since data[0] is read before the size check. A type
		// byte of 0 makes the whole packet ignored.
		byte type = data[0];
		if (type != 0x00) {
			int available = Math.min(length, data.length);
			// An 8-byte header is needed: source port at 2, destination port at 4, payload length
			// at 6, and payload from 8.
			if (available < 8) {
				return;
			}
			int index = 4;
			short destPort = ByteUtilsLowBefore.byte2short(data, index);
			short sourcePort = ByteUtilsLowBefore.byte2short(data, index - 2);
			index += 2;
			short dataLength = ByteUtilsLowBefore.byte2short(data, index);
			index += 2;
			// The length must fit in what arrived. With 20 bytes available and index 8, up to 12
			// bytes are allowed; a negative or larger value drops the packet.
			if (dataLength < 0 || dataLength > available - index) {
				return;
			}
			byte[] gduData = new byte[dataLength];
			System.arraycopy(data, index, gduData, 0, dataLength);
			// Only an exact match with IMGPORT_Local counts as image data. Any other port,
			// DATAPORT_Local included, is parsed as commands.
			if (destPort == IMGPORT_Local) {
				// 处理图像
				localProxyServer.sendUsbData2Socket(gduData, dataLength, true);
			} else {
				// 处理命令
				z4bUsbReceiverDataDispose.disposeCmdData(gduData, dataLength);

			}
		}
	}

	@Override
	public void querySkyModelCurrentStatus(OnGetSkyModelStatus onGetSkyModelStatus) {}

	@Override
	public void notifyRemoteReverse(boolean isReverse) {}

	@Override
	public void sendfrequencyID2Remote(byte[] matchId) {}

}
