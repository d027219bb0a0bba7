/*
 * Parses frames out of a GduDataQueue and routes what they carry. disposeData picks the image or
 * command header layout from the head index it is given, checks the length and a 16-bit additive
 * checksum, and returns a SagaImgData with its payload. It returns null when the queue needs more
 * bytes or when a bad frame was skipped. disposeCmdData takes such a result and acts on its
 * command code: it reports version, ack and sky status to the registered listeners, and writes
 * link quality into GlobalVariable. Drone and file data are reassembled in a private queue into
 * 0x55…0xF0 frames for the GDU command listener; listeners that are null are skipped.
 */
package com.evralix.remotecontrol.usb.saga;

import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.remotecontrol.usb.BaseUsbReceiverDataDispose;
import com.evralix.remotecontrol.usb.manager.OnFwUpgradeListener;
import com.evralix.util.DataUtil;
import com.evralix.util.logs.RonLog;

public class SagaUsbReceiverDataDispose implements BaseUsbReceiverDataDispose {

	/**
	 * Reassembly buffer for drone and file data; bytes stay here across calls, so a frame split
	 * over several messages is completed on a later call.
	 */
	private GduDataQueue gduDataQueue;
	/**
	 * One-byte frame marker that findHead searches for in gduDataQueue.
	 */
	private byte[] head = null;

	private OnGetCOMII_VersionListener onGetCOMII_versionListener;
	private OnGetGDUCMDDataListener onGetGDUCMDDataListener;
	private OnGetSkyModelStatus onGetSkyModelStatus;
	private OnFwUpgradeListener upgradeListener;

	public void setOnGetCOMII_versionListener(OnGetCOMII_VersionListener
															  comii_versionListener) {
		onGetCOMII_versionListener = comii_versionListener;
	}

	public SagaUsbReceiverDataDispose() {
		gduDataQueue = new GduDataQueue(1024);
		head = new byte[] { (byte)0x55 };
	}

	private void printData(String type, byte[] datas) {
		StringBuilder sb = new StringBuilder();
		for (byte data : datas) {
			sb.append(DataUtil.byte2Hex(data) + ",");
		}
		System.out.println("test sky " + type + "   " + sb.toString());
	}

	/**
	 * 处理数据
	 */
	public void disposeCmdData(SagaImgData sagaImgData) {
		switch (sagaImgData.sagaDataCMD) {
			case _SagaAccessory.MSG_VERSION: {
				// The payload's msgLength bytes are decoded as text with the platform default
				// charset.
				String version = new String(sagaImgData.payLoad, 0, sagaImgData.msgLength);
				if (onGetCOMII_versionListener != null) {
					onGetCOMII_versionListener.onGetCOMII_Version(version);
				}
			}
				return;

			case _SagaAccessory.MSG_ACK:
				// 遥控器对固件包的应答
				if (upgradeListener != null) {
					upgradeListener.onCallback();
				}
				break;

			case _SagaAccessory.MSG_SKY_STATUS:
				if (onGetSkyModelStatus != null) {
					// Status is true when the first payload byte is 0, and the whole payload is
					// also passed on as match ids.
					onGetSkyModelStatus.onGetSkyModelStatus(sagaImgData.payLoad[0] == 0);
					onGetSkyModelStatus.onGgetSkyMatchIds(sagaImgData.payLoad);
				}
				break;
			case _SagaAccessory.MSG_LINK_QUALITY:
				// Needs at least nine payload bytes. The first three are stored as signed bytes;
				// the rest are masked to 0..255, so a byte of 0xC8 becomes 200 and not -56.
				GlobalVariable.arlink_dataValid = sagaImgData.payLoad[0];
				GlobalVariable.arlink_linkStatus = sagaImgData.payLoad[1];
				GlobalVariable.arlink_imgStatus = sagaImgData.payLoad[2];
				GlobalVariable.arlink_grdSignalQuality = sagaImgData.payLoad[3] & 0xff;
				GlobalVariable.arlink_skySignalQuality = sagaImgData.payLoad[4] & 0xff;
				GlobalVariable.arlink_grdAEnergy = sagaImgData.payLoad[5] & 0xff;
				GlobalVariable.arlink_grdBEnergy = sagaImgData.payLoad[6] & 0xff;
				GlobalVariable.arlink_skyAEnergy = sagaImgData.payLoad[7] & 0xff;
				GlobalVariable.arlink_skyBEnergy = sagaImgData.payLoad[8] & 0xff;
				break;

			case _SagaAccessory.MSG_DRONE_DATA:
			case _SagaAccessory.MSG_FILE_DATA2: {
				// 加到队列中
				gduDataQueue.putData(sagaImgData.payLoad, sagaImgData.msgLength);
				// Each pass either stops to wait for more data, drops one byte to resync, or pulls
				// one whole frame, so the loop ends once no marker is left or the tail is
				// incomplete.
				while (gduDataQueue.findHead(head)) {
					// 判断长度字节
					if (gduDataQueue.getSize() < 6) {
						break;
					}
					// Frame size is the byte after the marker plus 4, so a length byte of 0x02
					// gives a 6-byte frame whose last byte is at head+5.
					int pckLength = (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 1) & 0xff) + 4;
					// 如果长度不合适，重新找帧头
					if (pckLength < 6 || pckLength > gduDataQueue.getCacheDataSize()) {
						byte[] errData = new byte[6];
						errData[0] = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 0);
						errData[1] = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 1);
						errData[2] = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 2);
						errData[3] = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 3);
						errData[4] = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 4);
						errData[5] = gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 5);
						// Dropping only the marker byte lets findHead look for the next 0x55
						// inside the rejected bytes.
						gduDataQueue.pull2(1);
						continue;
					}

					// 数据长度不够，返回
					if (gduDataQueue.getSize() < pckLength) {
						break;
					}

					// 判断结尾是否为0xF0,不是，重新找帧头
					if (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + pckLength - 1) != (byte)0xF0) {
						gduDataQueue.pull2(1);
						continue;
					}

					// pull2 returns the frame's bytes and removes them, so the next findHead
					// starts after this frame.
					byte[] gduCmdData = gduDataQueue.pull2(pckLength);
					if (onGetGDUCMDDataListener != null) {
						onGetGDUCMDDataListener.onGetGDUCMDData(gduCmdData, pckLength);
					}
				}

			}
		}
	}

	/**
	 * 解析数据
	 */
	public SagaImgData disposeData(GduDataQueue gduDataQueue, byte headIndex) {
		// Any other head index returns null without touching the queue.
		if (headIndex == gduDataQueue.FINDHEAD_2) {
			return findImgData(gduDataQueue);
		}
		if (headIndex == gduDataQueue.FINDHEAD_1) {
			return findCMDData(gduDataQueue);
		}
		return null;
	}

	private SagaImgData findCMDData(GduDataQueue gduDataQueue) {
		// The command header is 10 bytes: code at head+2, payload length at head+6, checksum at
		// head+8 and payload from head+10. All are read low byte first with byte2short.
		if (gduDataQueue.getSize() < 10) {
			return null;
		}
		SagaImgData sagaImgData = new SagaImgData();
		sagaImgData.isImgData = false;
		sagaImgData.sagaDataCMD = byte2short(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 2);
		sagaImgData.msgLength = byte2short(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 6);
		sagaImgData.pckLength = sagaImgData.msgLength + 10;
		// A length that could never fit in the queue marks a false header, so two bytes are
		// dropped to resync. A length that only exceeds what is buffered returns null and keeps
		// the bytes for the next call.
		if (sagaImgData.pckLength < 0 || sagaImgData.pckLength > gduDataQueue.getCacheDataSize()) {
			gduDataQueue.pull2(2);
			return null;
		}
		if (sagaImgData.pckLength > gduDataQueue.getSize()) {
			return null;
		}
		sagaImgData.checkNum = byte2short(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 8);
		// 判断校验和
		short computedCheckNum = checkSum(gduDataQueue.cacheData, gduDataQueue.getHeadP() + 10, sagaImgData.msgLength);
		if (computedCheckNum != sagaImgData.checkNum) {
			gduDataQueue.pull2(2);
			return null;
		}
		// 获取数据
		sagaImgData.payLoad = gduDataQueue.pull(10, sagaImgData.msgLength);

		if (sagaImgData.payLoad == null) {
			return null;
		}
		return sagaImgData;
	}

	/**
	 * Reads two bytes low first, wrapping the index modulo the array length so a value may
	 * straddle the end of a circular buffer. Bytes 0x34,0x12 give 0x1234; the result is signed, so
	 * 0xFF,0xFF gives -1.
	 */
	public short byte2short(byte[] bb, int index) {
		short sOutcome = 0;
		sOutcome |= (bb[index % bb.length] & 0xff) << 0;
		// 变量先加
		index++;
		sOutcome |= (bb[index % bb.length] & 0xff) << 8;
		return sOutcome;
	}

	private SagaImgData findImgData(GduDataQueue gduDataQueue) {
		// The image header is 16 bytes: payload length at head+12..13 and checksum at head+14..15,
		// both low byte first. The checksum covers header bytes 0..13 only.
		if (gduDataQueue.getSize() < 16) {
			return null;
		}
		SagaImgData sagaImgData = new SagaImgData();
		sagaImgData.msgLength = ((gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 13) & 0xff) << 8)
				+ (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 12) & 0xff);
		sagaImgData.checkNum = ((gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 15) & 0xff) << 8)
				+ (gduDataQueue.getDataByIndex(gduDataQueue.getHeadP() + 14) & 0xff);
		short computedCheckNum = checkSum(gduDataQueue.cacheData, gduDataQueue.getHeadP(), 14);

		sagaImgData.pckLength = sagaImgData.msgLength + 16;
		// msgLength is unsigned here, up to 65535. An oversized length or a failed header checksum
		// drops four bytes, while a frame that is not yet fully buffered waits.
		if (sagaImgData.pckLength < 0 || sagaImgData.pckLength > gduDataQueue.getCacheDataSize()) {
			gduDataQueue.pull2(4);
			RonLog.LogE("find length of one package is Err:" + sagaImgData.msgLength);
			return null;
		}
		if (sagaImgData.pckLength > gduDataQueue.getSize()) {
			return null;
		}
		if (computedCheckNum != sagaImgData.checkNum) {
			gduDataQueue.pull2(4);
			return null;
		}
		sagaImgData.isImgData = true;
		sagaImgData.payLoad = gduDataQueue.pull(16, sagaImgData.msgLength);

		if (sagaImgData.payLoad == null) {
			return null;
		}
		return sagaImgData;
	}

	/**
	 * Adds the bytes as unsigned values and keeps the low 16 bits, with indexes wrapping modulo
	 * data.length. Bytes 0xFF,0x02 sum to 0x0101, and a running total of 0xFFFF plus 1 wraps to 0.
	 */
	private short checkSum(byte[] data, int offset, int length) {
		int checkSum = 0;
		for (int i = 0; i < length; i++) {
			checkSum += (data[(i + offset) % data.length] & 0xff);
			checkSum = checkSum & 0xffff;
		}

		return (short) checkSum;
	}

	@Override
	public void setOnGetGDUCMDDataListener(OnGetGDUCMDDataListener onGetGDUCMDDataListener) {
		this.onGetGDUCMDDataListener = onGetGDUCMDDataListener;
	}

	/**
	 * Registers the receiver of MSG_SKY_STATUS results; passing null turns them off.
	 */
	public void setOnGetSkyMoldeStatusCb(OnGetSkyModelStatus onGetSkyMoldeStatusCb) {
		this.onGetSkyModelStatus = onGetSkyMoldeStatusCb;
	}

	public void setUpgradeListener(OnFwUpgradeListener upgradeListener) {
		this.upgradeListener = upgradeListener;
	}
}
