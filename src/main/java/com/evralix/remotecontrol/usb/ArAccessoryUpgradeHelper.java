/*
 * Sends a firmware file to a USB-attached accessory through _SagaAccessory in numbered frames.
 * Only one frame is in flight at a time, and each is resent until it is acknowledged.
 * startFirmwareUpgrade opens the file and starts a worker thread that picks a mode by file size: a
 * file under 2 MiB is streamed as it is, while a larger one is cut into four partitions read at
 * fixed offsets. Each partition is wrapped in a 36-byte header holding its size and MD5 and is
 * sent in turn. The worker, onCallback, a 200 ms resend Timer and the Handler all read or write
 * the volatile ACK_STATUS, which ties sending to acknowledging. Progress travels as Handler
 * messages and reaches the FwUpgradeProgressListener as percentages.
 */
package com.evralix.remotecontrol.usb;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evralix.remotecontrol.usb.manager.FwUpgradeProgressListener;
import com.evralix.remotecontrol.usb.manager.OnFwUpgradeListener;
import com.evralix.remotecontrol.usb.saga._SagaAccessory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor registers this object as the receiver's upgrade listener, so acks arrive through
 * onCallback. The stream, the frame state and the resend timer each live in one field shared by
 * every method, so one upgrade runs at a time per instance.
 */
public class ArAccessoryUpgradeHelper implements OnFwUpgradeListener {

	private static final String TAG = "ArtosynPlayerUpgrade";

	/**
	 * Returned by checkFirmWareType. UnKnown covers a null stream, an empty file, a read error,
	 * and a size of exactly FwAppLimitSize, because neither the < nor the > test matches that
	 * size.
	 */
	private static final int FW_Type_UnKnown = 0X00;
	private static final int FW_Type_App = 0X01;
	private static final int FW_Type_Full = 0X02;

	private int curFwType = FW_Type_UnKnown;
	/**
	 * 2,097,152 bytes, the boundary between the App and Full modes.
	 */
	private int FwAppLimitSize = 1024 * 1024 * 2;

	private _SagaAccessory sagaAccessory;
	/**
	 * Each frame carries 496 data bytes after a 6-byte header, so a packet is at most 502 bytes
	 * long.
	 */
	private static final int PACKET_DATA_LEN = 512 - 16;
	private static final int PACKET_DATA_OFFSET = 6;

	/**
	 * The stream opened by startFirmwareUpgrade is read from its start in App mode. Each partition
	 * handler closes it and reopens filePath, so the field always holds the stream opened last,
	 * and the worker closes that one at the end.
	 */
	FileInputStream fis = null;
	private String filePath = null;
	/**
	 * Frame state. PACKET_ACK lets the send loop send the next frame. PENDING or PENDING_COMPLETE
	 * (for the last frame) means a frame awaits its ack. The timer turns these into RETRY or
	 * RETRY_COMPLETE, and onCallback turns the last-frame states into COMPLETED. The field is
	 * written by the worker, the timer thread, the handler thread and the caller of onCallback.
	 */
	private volatile int ACK_STATUS = 0;
	private static final int PACK_INIT = 0;
	private static final int PACKET_PENDING = 1;
	private static final int PACKET_ACK = 2;
	private static final int PACKET_PENDING_COMPLETE = 3;
	private static final int PACKET_COMPLETED = 4;
	private static final int PACKET_RETRY = 5;
	private static final int PACKET_RETRY_COMPLETE = 6;

	private TextView tvRev = null;
	private ProgressBar mProgressBar = null;
	private TextView tvTip = null;
	private FwUpgradeProgressListener mProgressListener;

	/**
	 * Start of each partition's 256-byte image header in a full image: Upgrade at 32768, Upgrade
	 * Backup at 98304, App at 163840 and App Backup at 3145728. Each is reached by skip on a
	 * freshly opened stream.
	 */
	private static final int FULL_IMAGE_BOOT_POS = 0;
	private static final int FULL_IMAGE_UPGRADE_POS = 32768;
	private static final int FULL_IMAGE_UPGRADE_BACKUP_POS = 32768 + 32768 * 2;
	private static final int FULL_IMAGE_APP_POS = 32768 * 5;
	private static final int FULL_IMAGE_APP_BACKUP_POS = 32768 * 96;

	/**
	 * Matches the ImageHeader fields: 8+4+2+4+16+222 = 256. UPGRADE_HEADER_SIZE matches
	 * UpgradeHeader: 4+16+16 = 36.
	 */
	private static final int IMAGE_HEADER_SIZE = 256;
	private static final int UPGRADE_HEADER_SIZE = 36;

	/**
	 * Byte layout of a 256-byte image header: date 0–7, version 8–11, bootMode 12–13, appSize
	 * 14–17, MD5 18–33 and reserved 34–255. The handlers therefore read the size from bytes 14 to
	 * 17, and appSize is the only field they fill.
	 */
	class ImageHeader {
		byte[] date;
		byte[] version;
		byte[] bootMode;
		int appSize;
		byte[] MD5;
		byte[] reserved;

		public ImageHeader() {
			date = new byte[8];
			version = new byte[4];
			bootMode = new byte[2];
			appSize = 0;
			MD5 = new byte[16];
			reserved = new byte[222];
		}
	}

	/**
	 * Layout of the 36 bytes put in front of each partition: total length at 0–3, then two 16-byte
	 * fields at 4–19 and 20–35. The handlers write the same MD5 into both.
	 */
	class UpgradeHeader {
		byte[] imageSie;
		byte[] efuseMD5;
		byte[] MD5;

		public UpgradeHeader() {
			imageSie = new byte[4];
			efuseMD5 = new byte[16];
			MD5 = new byte[16];
		}
	}

	/**
	 * The 1-based count of frames sent so far, kept only for log lines.
	 */
	private int tickTest = 0;

	/**
	 * Written to byte 0 of every FwUpgrade packet. The simple App path writes 0 there as well, the
	 * same value as UPGRADE_MSG_TYPE_APP.
	 */
	private static final int UPGRADE_MSG_TYPE_APP = 0x00;
	private static final int UPGRADE_MSG_TYPE_OTA = 0x01;

	private static final int UPGRADE_MSG_TYPE_BOOT = 0x02;
	private static final int UPGRADE_MSG_TYPE_UPGRADE = 0x03;

	private static final int UPGRADE_MSG_TYPE_UPGRADE_BACKUP = 0x04;
	private static final int UPGRADE_MSG_TYPE_APP_BACKUP = 0x05;

	/**
	 * mhandler is built with Handler's no-argument constructor during this construction. It is
	 * therefore bound to the constructing thread's Looper, and every onProgress call runs on that
	 * thread.
	 */
	public ArAccessoryUpgradeHelper(_SagaAccessory sagaObj) {
		sagaAccessory = sagaObj;
		sagaAccessory.getReceiverDispose().setUpgradeListener(this);
	}

	/**
	 * Returns at once, and the upgrade runs on a new thread. If the path is not an existing
	 * regular file, the method returns without starting a thread or calling the listener.
	 * mProgressListener must be non-null by the end of the upgrade, because onFinish is called on
	 * it without a check.
	 */
	public void startFirmwareUpgrade(String fwFilePath,
									 FwUpgradeProgressListener progressListener) {
		mProgressListener = progressListener;// 将外面的进度回调传入到这里来
		
		try {
			File file = new File(fwFilePath);

			if (file.isFile() && file.exists()) {
				filePath = fwFilePath;
				fis = new FileInputStream(new File(fwFilePath));
			} else {
				return;
			}

			// Each step on this thread calls a handler that blocks in its send loop, then polls
			// ACK_STATUS before the next step.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// available() reads no bytes, so handleSimpleAppFirmware still starts at byte
					// 0.
					int fwType = checkFirmWareType(fis);
					String tipStr = "";
					Message dataMsg = null;
					if (fwType == FW_Type_App) {
						dataMsg = mhandler.obtainMessage();
						dataMsg.what = 10;
						tipStr = "升级AR8020 App文件 (Size < 2Mbyte), 准备开始升级...\n";
						dataMsg.obj = tipStr;
						mhandler.sendMessage(dataMsg);
						handleSimpleAppFirmware();
						// There is no timeout. The loop ends only when onCallback sets
						// PACKET_COMPLETED for the last frame, and an interrupt is printed and
						// ignored.
						while (ACK_STATUS != PACKET_COMPLETED) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						//在固件升级完成的地方调用此方法
						mProgressListener.onFinish();

						// onFinish was called directly on this worker thread. The onProgress(100)
						// for this message runs later on the handler's thread, after onFinish has
						// returned.
						dataMsg = mhandler.obtainMessage();
						dataMsg.what = 11;
						tipStr = "AR8020 App固件升级完成...";
						dataMsg.obj = tipStr;
						mhandler.sendMessage(dataMsg);

					} else if (fwType == FW_Type_Full) {
						dataMsg = mhandler.obtainMessage();
						dataMsg.what = 10;
						tipStr = "升级AR8020  整体文件 (Size > 2Mbyte) \n";
						dataMsg.obj = tipStr;
						mhandler.sendMessage(dataMsg);
						// The partitions are sent in the order Upgrade, Upgrade Backup, App, App
						// Backup, matching partition numbers 1-4 in the progress text. Each one
						// waits for PACKET_COMPLETED before the next starts. An exception at any
						// step, a partition that cannot be read or parsed included, ends the
						// remaining partitions without a message or onFinish.
						try {

							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "开始升级Upgrade分区...";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);
							handleUpgradeFirmware();
							// handleUpgradeFirmware returns when its send loop ends. This poll
							// waits until that end came from the final ack.
							while (ACK_STATUS != PACKET_COMPLETED) {
								Thread.sleep(10);
							}
							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "Upgrade分区升级完成...\n";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);

							// The previous partition's PACKET_COMPLETED stays in place until the
							// next send loop resets ACK_STATUS to PACKET_ACK.
							Thread.sleep(50);

							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "开始升级Upgrade Backup分区...";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);
							handleUpgradeBackupFirmware();
							while (ACK_STATUS != PACKET_COMPLETED) {
								Thread.sleep(10);
							}
							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "Upgrade Backup分区升级完成...\n";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);

							Thread.sleep(50);

							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "开始升级App分区...";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);
							handleAppFirmware();
							while (ACK_STATUS != PACKET_COMPLETED) {
								Thread.sleep(10);
							}
							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "App分区升级完成...\n";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);

							Thread.sleep(50);

							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "开始升级App Backup分区...";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);
							handleAppBackupFirmware();
							while (ACK_STATUS != PACKET_COMPLETED) {
								Thread.sleep(10);
							}
							// As in App mode, onFinish runs here before the handler delivers this
							// last 100% progress.
							mProgressListener.onFinish();

							dataMsg = mhandler.obtainMessage();
							dataMsg.what = 11;
							tipStr = "App Backup分区升级完成...\n";
							dataMsg.obj = tipStr;
							mhandler.sendMessage(dataMsg);
						}
						catch (Exception e) {

						}

					} else {
						// An unknown type only reaches the log through message 1001, and the
						// listener gets no call.
						dataMsg = mhandler.obtainMessage();
						dataMsg.what = 1001;
						tipStr = "Warning: 无法确定升级的类型！！！";
						dataMsg.obj = tipStr;
						mhandler.sendMessage(dataMsg);
					}

					// In Full mode this closes the stream last reopened by
					// handleAppBackupFirmware, not the one opened above.
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();

		} catch (Exception e) {
			// Only errors from opening the file land here, and the worker thread's errors never
			// do.
			e.printStackTrace();
		}
	}

	@Override
	public void onCallback() {
		// An ack for the last frame (PACKET_PENDING_COMPLETE or PACKET_RETRY_COMPLETE) becomes
		// PACKET_COMPLETED, which the worker thread waits for before the next partition. Any other
		// ack becomes PACKET_ACK so the send loop sends the next frame, except a stray one after
		// PACKET_COMPLETED, which is ignored. The resend timer is cancelled either way.
		if (ACK_STATUS == PACKET_PENDING_COMPLETE || ACK_STATUS == PACKET_RETRY_COMPLETE) {
			cancelReSendTimer();
			ACK_STATUS = PACKET_COMPLETED;
			Log.e(TAG,
					"################################################ PACKET_COMPLETED 0 #####################");
		} else if (ACK_STATUS != PACKET_COMPLETED) {
			cancelReSendTimer();
			ACK_STATUS = PACKET_ACK;
		}
		Log.e(TAG, "Receiving PACKET_ACK     tickTest:  " + tickTest + "    "
				+ System.currentTimeMillis());
	}

	/**
	 * A failed USB send is printed and swallowed, and so is a null accessory. The frame then stays
	 * pending, and the resend timer marks it for another send after 200 ms unless an ack comes.
	 */
	private void sendPacket(byte[] fileData, int len) {
		try {
			if (sagaAccessory != null) {
				sagaAccessory.sendFw2RcByUsb(fileData, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a freshly opened FileInputStream, available() gives the bytes left, which is the file
	 * length. For example, 1,500,000 bytes gives App, 3,500,000 gives Full, and 2,097,152 gives
	 * UnKnown.
	 */
	private int checkFirmWareType(FileInputStream fileInputStream) {
		if (fileInputStream == null)
			return FW_Type_UnKnown;

		int fwSize = 0;

		try {
			fwSize = fileInputStream.available();

			if (fwSize > 0 && fwSize < FwAppLimitSize) {
				return FW_Type_App;
			}

			if (fwSize > FwAppLimitSize) {
				return FW_Type_Full;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return FW_Type_UnKnown;
	}

	/*
	 * Here ,our firmware files only contain the App partition.
	 */
	private void handleSimpleAppFirmware() {
		/*
		 * First, let's check these args which is used by upgrade process.
		 */
		if (fis == null) {
			Log.e(TAG, "Fis is NULL");
			return;
		}

		try {
			// The whole file goes as one partition of type 0, read straight from the stream.
			int size = fis.available();
			int frame = 0;
			int bytesread = 0;
			Log.e(TAG, "Fucking; Len is " + size);
			// Rounds up. For example, 1,000,000 bytes gives (1,000,000+495)/496 = 2017 frames,
			// with the last one carrying 64 bytes.
			int totalFrame = (size + PACKET_DATA_LEN - 1) / PACKET_DATA_LEN;

			frame = 0;

			// One buffer is reused. On a retry nothing new is read, so exactly the same frame goes
			// again.
			byte[] packetData = new byte[PACKET_DATA_LEN + PACKET_DATA_OFFSET];

			// Starting in PACKET_ACK makes the first pass send frame 0 without waiting.
			ACK_STATUS = PACKET_ACK;

			// After the last frame the loop goes on until its ack, so that frame can be resent too.
			while (frame < totalFrame || ACK_STATUS == PACKET_PENDING_COMPLETE || ACK_STATUS == PACKET_RETRY_COMPLETE) {

				if (ACK_STATUS == PACKET_ACK) {

					// Fills the data area after the 6-byte header. The last frame reads fewer
					// bytes, and the length passed to sendPacket is bytesread + 6, so the old
					// bytes after them are not sent.
					bytesread = fis.read(packetData, PACKET_DATA_OFFSET,
							PACKET_DATA_LEN);

					// Bytes 0–1 are message type 0 and a zero byte.
					packetData[0] = 0;
					packetData[1] = 0;

					// The 0-based frame index is sent as little-endian 16 bits: frame 300 (0x12C)
					// becomes 0x2C, 0x01. Bytes 4–5 carry totalFrame the same way.
					packetData[2] = (byte) (frame & 0xff);
					packetData[3] = (byte) ((frame >> 8) & 0xff);

					packetData[4] = (byte) (totalFrame & 0xff);
					packetData[5] = (byte) ((totalFrame >> 8) & 0xff);

					// After the increment, frame counts the frames sent. When it reaches
					// totalFrame, the last frame is pending, and the state chosen is
					// PENDING_COMPLETE.
					frame++;
					if (frame < totalFrame) {
						ACK_STATUS = PACKET_PENDING;
					} else {
						ACK_STATUS = PACKET_PENDING_COMPLETE;
					}
					tickTest = frame;

					Log.e(TAG, "curFrame:  " + (frame) + "  totalFrame: "
							+ totalFrame + "  tickTest:  " + tickTest + "    "
							+ System.currentTimeMillis());

					// The timer is armed before the send, so an ack that comes at once finds a
					// timer to cancel.
					setReSendTimer();
					sendPacket(packetData, bytesread + PACKET_DATA_OFFSET);

					if (frame == totalFrame) {
						Log.e(TAG,
								"#################################################Now curFrame == totalFrame");
					}

					// The handler turns this 1-based count into frame*100/totalFrame. For example,
					// frame 1009 of 2017 gives 50.
					Message dataMsg = mhandler.obtainMessage();
					dataMsg.what = 12;
					String tipStr = "Partition: 1 / 1,        Packet: "
							+ String.format("% 4d", (frame))
							+ " / "
							+ String.format("% 4d", (totalFrame))
							+ ",        [512byte/packet]";
					dataMsg.obj = tipStr;
					Bundle frameInfo = new Bundle();
					frameInfo.putInt("FrameIndex", frame);
					frameInfo.putInt("FrameTotal", totalFrame);
					dataMsg.setData(frameInfo);
					mhandler.sendMessage(dataMsg);

				} else if (ACK_STATUS == PACKET_RETRY || ACK_STATUS == PACKET_RETRY_COMPLETE) {
					// Pending again with a new timer: the frame goes once more per 200 ms without
					// an ack.
					ACK_STATUS = frame < totalFrame ? PACKET_PENDING : PACKET_PENDING_COMPLETE;
					setReSendTimer();
					sendPacket(packetData, bytesread + PACKET_DATA_OFFSET);
				}

				// The loop polls ACK_STATUS every 2 ms while a frame is pending.
				Thread.sleep(2);
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the Upgrade partition as [36-byte header][256-byte image header][appSize−256 body
	 * bytes], so appSize includes the image header. Any error is rethrown as RuntimeException,
	 * which the worker's catch turns into the end of the Full sequence.
	 */
	private void handleUpgradeFirmware() {
		ImageHeader imageHeadIns = null;
		long pos = 0;

		try {
			if (fis == null) {
				Log.e(TAG, "Fis is NULL");
				// A new stream from filePath makes the skip below count from byte 0, whatever the
				// earlier reads consumed.
				fis = new FileInputStream(new File(filePath));
			} else {
				fis.close();
				fis = new FileInputStream(new File(filePath));
			}

			// skip may move fewer bytes than asked, and its result is only logged.
			pos = fis.skip(FULL_IMAGE_UPGRADE_POS);

			Log.e(TAG, "FULL_IMAGE_UPGRADE_POS is: " + pos);

			byte[] appImageHeaderInfo = new byte[IMAGE_HEADER_SIZE];
			fis.read(appImageHeaderInfo);

			imageHeadIns = new ImageHeader();
			// Little-endian bytes 14–17. For example, 0x45, 0x23, 0x01, 0x00 give appSize 0x12345
			// = 74565.
			imageHeadIns.appSize = (((appImageHeaderInfo[17] & 0xff) << 24)
					+ ((appImageHeaderInfo[16] & 0xff) << 16)
					+ ((appImageHeaderInfo[15] & 0xff) << 8) +

					(appImageHeaderInfo[14] & 0xff)); // Size信息

			// With the example above, 74565 + 36 = 74601 bytes.
			int updateAppTotalSize = imageHeadIns.appSize + UPGRADE_HEADER_SIZE; // 添加Upgrade的Header长度

			byte[] updateAppImageData = new byte[imageHeadIns.appSize
					+ UPGRADE_HEADER_SIZE];

			Arrays.fill(updateAppImageData, (byte) 0); // 预先填0
			System.arraycopy(appImageHeaderInfo, 0, updateAppImageData,
					UPGRADE_HEADER_SIZE, IMAGE_HEADER_SIZE); // 添加第一个Header

			// The body lands right after the copied image header, at offset 292, and is appSize −
			// 256 bytes long.
			fis.read(updateAppImageData, UPGRADE_HEADER_SIZE + IMAGE_HEADER_SIZE, imageHeadIns.appSize - IMAGE_HEADER_SIZE);

			// The MD5 covers the image header and body (offset 36, length appSize) and excludes
			// the 36-byte header being filled in.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(updateAppImageData, UPGRADE_HEADER_SIZE, imageHeadIns.appSize); // 计算appImageData的MD5值填入Upgrade的MD5
			byte[] digestValue = md.digest();

			// The total size is written little-endian: 74601 = 0x12369 becomes 0x69, 0x23, 0x01,
			// 0x00.
			updateAppImageData[0] = (byte) (updateAppTotalSize & 0xff);
			updateAppImageData[1] = (byte) ((updateAppTotalSize & 0xffff) >> 8 & 0xff);
			updateAppImageData[2] = (byte) ((updateAppTotalSize & 0xffffff) >> 16 & 0xff);
			updateAppImageData[3] = (byte) ((updateAppTotalSize & 0xffffffff) >> 24 & 0xff);

			// An MD5 digest is 16 bytes, so the else branch runs and fills both 4–19 and 20–35.
			if (digestValue.length > 16) {
				System.arraycopy(digestValue, 0, updateAppImageData, 4, 16);
				System.arraycopy(digestValue, 0, updateAppImageData, 20, 16);
			} else {
				System.arraycopy(digestValue, 0, updateAppImageData, 4, digestValue.length);
				System.arraycopy(digestValue, 0, updateAppImageData, 20, digestValue.length);
			}

			// Sent as type 0x03, which FwUpgrade reports as partition 1 of 4.
			FwUpgrade(UPGRADE_MSG_TYPE_UPGRADE, updateAppImageData, updateAppImageData.length);
		} catch (final Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Builds the App partition from two back-to-back images at 163840, named Sky and Grd here.
	 * Each has its own 256-byte header whose bytes 14–17 give that image's size, header included.
	 * The result is laid out as [36-byte header][Sky header][Sky body][Grd header][Grd body].
	 */
	private void handleAppFirmware() {
		long pos = 0;

		int updateAppTotalSize = 0;

		try {
			if (fis == null) {
				Log.e(TAG, "Fis is NULL");
				fis = new FileInputStream(new File(filePath));
			} else {
				fis.close();
				fis = new FileInputStream(new File(filePath));
			}

			pos = fis.skip(FULL_IMAGE_APP_POS);
			Log.e(TAG, "FULL_IMAGE_APP_POS is: " + pos);

			byte[] appImageHeaderInfo = new byte[IMAGE_HEADER_SIZE];
			fis.read(appImageHeaderInfo);

			int appSkySize = (((appImageHeaderInfo[17] & 0xff) << 24)
					+ ((appImageHeaderInfo[16] & 0xff) << 16)
					+ ((appImageHeaderInfo[15] & 0xff) << 8) +

					(appImageHeaderInfo[14] & 0xff)); // Get the Sky Size Info

			// The Sky header is already read, so only appSkySize − 256 body bytes follow.
			byte[] appSkyFwPart = new byte[appSkySize - IMAGE_HEADER_SIZE];
			Arrays.fill(appSkyFwPart, (byte) 0); // 预先填0

			fis.read(appSkyFwPart, 0, appSkyFwPart.length); // 将Sky数据部分都读取出来

			// The Grd header is read from the stream right where the Sky body ends.
			byte[] appGrdImageHeaderInfo = new byte[IMAGE_HEADER_SIZE];
			fis.read(appGrdImageHeaderInfo);

			int appGrdSize = ((appGrdImageHeaderInfo[17] & 0xff) << 24)
					+ ((appGrdImageHeaderInfo[16] & 0xff) << 16)
					+ ((appGrdImageHeaderInfo[15] & 0xff) << 8) +

					(appGrdImageHeaderInfo[14] & 0xff); // Get the Grd Size Info

			byte[] appGrdFwPart = new byte[appGrdSize - IMAGE_HEADER_SIZE];
			Arrays.fill(appGrdFwPart, (byte) 0); // 预先填0

			fis.read(appGrdFwPart, 0, appGrdFwPart.length); // 将Grd数据部分都读取出来

			// For example, a Sky size of 300,000 and a Grd size of 200,000 give 500,036 bytes.
			updateAppTotalSize = appSkySize + appGrdSize + UPGRADE_HEADER_SIZE; // 添加Upgrade的Header长度

			// Every byte gets written: 0–35 by the size and MD5 steps below, and the rest by the
			// four copies.
			byte[] updateAppImageData = new byte[updateAppTotalSize];

			System.arraycopy(appImageHeaderInfo, 0, updateAppImageData,

					UPGRADE_HEADER_SIZE, IMAGE_HEADER_SIZE); // 添加第Sky的Header

			System.arraycopy(appSkyFwPart, 0, updateAppImageData,

					UPGRADE_HEADER_SIZE + IMAGE_HEADER_SIZE, appSkyFwPart.length); // 添加第Sky数据

			/*
			 * Here we will add the Grd part.
			 */
			System.arraycopy(appGrdImageHeaderInfo, 0, updateAppImageData,

					UPGRADE_HEADER_SIZE + IMAGE_HEADER_SIZE + appSkyFwPart.length, IMAGE_HEADER_SIZE); // 添加第Grd的Header

			System.arraycopy(appGrdFwPart, 0, updateAppImageData,

					UPGRADE_HEADER_SIZE + IMAGE_HEADER_SIZE + appSkyFwPart.length + IMAGE_HEADER_SIZE, appGrdFwPart.length); // 添加Grd数据

			// Here the size goes in before hashing. The order does not matter, since the MD5
			// starts at offset 36.
			updateAppImageData[0] = (byte) (updateAppTotalSize & 0xff);
			updateAppImageData[1] = (byte) ((updateAppTotalSize & 0xffff) >> 8 & 0xff);
			updateAppImageData[2] = (byte) ((updateAppTotalSize & 0xffffff) >> 16 & 0xff);
			updateAppImageData[3] = (byte) ((updateAppTotalSize & 0xffffffff) >> 24 & 0xff);

			MessageDigest md = MessageDigest.getInstance("MD5");
			// The MD5 covers both images with their headers, appSkySize + appGrdSize bytes.
			md.update(updateAppImageData, UPGRADE_HEADER_SIZE, appSkySize + appGrdSize); // 填入imageSize后，计算appImageData的MD5值填入Upgrade的MD5

			byte[] digestValue = md.digest();

			if (digestValue.length > 16) {
				System.arraycopy(digestValue, 0, updateAppImageData, 4, 16);
				System.arraycopy(digestValue, 0, updateAppImageData, 20, 16);
			} else {
				System.arraycopy(digestValue, 0, updateAppImageData, 4, digestValue.length);
				System.arraycopy(digestValue, 0, updateAppImageData, 20, digestValue.length);
			}

			// Sent as type 0x00, which FwUpgrade reports as partition 3 of 4.
			FwUpgrade(UPGRADE_MSG_TYPE_APP, updateAppImageData, updateAppImageData.length);

		} catch (final Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same build as handleUpgradeFirmware, read from offset 98304 and sent as type 0x04, reported
	 * as partition 2 of 4.
	 */
	private void handleUpgradeBackupFirmware() {

		ImageHeader imageHeadIns = null;
		long pos = 0;

		try {
			if (fis == null) {
				Log.e(TAG, "Fis is NULL");
				fis = new FileInputStream(new File(filePath));
			} else {
				fis.close();
				fis = new FileInputStream(new File(filePath));
			}

			pos = fis.skip(FULL_IMAGE_UPGRADE_BACKUP_POS);

			Log.e(TAG, "FULL_IMAGE_UPGRADE_BACKUP_POS is: " + pos);

			byte[] appImageHeaderInfo = new byte[IMAGE_HEADER_SIZE];
			fis.read(appImageHeaderInfo);

			imageHeadIns = new ImageHeader();
			imageHeadIns.appSize = (((appImageHeaderInfo[17] & 0xff) << 24)
					+ ((appImageHeaderInfo[16] & 0xff) << 16)
					+ ((appImageHeaderInfo[15] & 0xff) << 8) +

					(appImageHeaderInfo[14] & 0xff)); // Get the App Size Info

			int updateAppTotalSize = imageHeadIns.appSize + UPGRADE_HEADER_SIZE;

			byte[] updateAppImageData = new byte[imageHeadIns.appSize
					+ UPGRADE_HEADER_SIZE];

			Arrays.fill(updateAppImageData, (byte) 0); // 预先填0

			System.arraycopy(appImageHeaderInfo, 0, updateAppImageData, UPGRADE_HEADER_SIZE, IMAGE_HEADER_SIZE);

			fis.read(updateAppImageData, UPGRADE_HEADER_SIZE + IMAGE_HEADER_SIZE, imageHeadIns.appSize - IMAGE_HEADER_SIZE);

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(updateAppImageData, UPGRADE_HEADER_SIZE, imageHeadIns.appSize); // 计算appImageData的MD5值填入Upgrade的MD5
			byte[] digestValue = md.digest();

			updateAppImageData[0] = (byte) (updateAppTotalSize & 0xff);
			updateAppImageData[1] = (byte) ((updateAppTotalSize & 0xffff) >> 8 & 0xff);
			updateAppImageData[2] = (byte) ((updateAppTotalSize & 0xffffff) >> 16 & 0xff);
			updateAppImageData[3] = (byte) ((updateAppTotalSize & 0xffffffff) >> 24 & 0xff);

			if (digestValue.length > 16) {
				System.arraycopy(digestValue, 0, updateAppImageData, 4, 16);
				System.arraycopy(digestValue, 0, updateAppImageData, 20, 16);
			} else {
				System.arraycopy(digestValue, 0, updateAppImageData, 4,
						digestValue.length);
				System.arraycopy(digestValue, 0, updateAppImageData, 20,
						digestValue.length);
			}

			FwUpgrade(UPGRADE_MSG_TYPE_UPGRADE_BACKUP, updateAppImageData,
					updateAppImageData.length);
		} catch (final Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same build as handleUpgradeFirmware, read from offset 3145728 and sent as type 0x05,
	 * reported as partition 4 of 4.
	 */
	private void handleAppBackupFirmware() {

		ImageHeader imageHeadIns = null;

		long pos = 0;

		try {
			if (fis == null) {
				Log.e(TAG, "Fis is NULL");
				fis = new FileInputStream(new File(filePath));
			} else {
				fis.close();
				fis = new FileInputStream(new File(filePath));
			}

			pos = fis.skip(FULL_IMAGE_APP_BACKUP_POS);

			Log.e(TAG, "FULL_IMAGE_APP_BACKUP_POS is: " + pos);

			byte[] appImageHeaderInfo = new byte[IMAGE_HEADER_SIZE];
			fis.read(appImageHeaderInfo);

			imageHeadIns = new ImageHeader();
			imageHeadIns.appSize = (((appImageHeaderInfo[17] & 0xff) << 24)
					+ ((appImageHeaderInfo[16] & 0xff) << 16)
					+ ((appImageHeaderInfo[15] & 0xff) << 8) +

					(appImageHeaderInfo[14] & 0xff)); // Get the App Size Info

			int updateAppTotalSize = imageHeadIns.appSize + UPGRADE_HEADER_SIZE;

			byte[] updateAppImageData = new byte[imageHeadIns.appSize
					+ UPGRADE_HEADER_SIZE];

			Arrays.fill(updateAppImageData, (byte) 0); // 预先填0

			System.arraycopy(appImageHeaderInfo, 0, updateAppImageData, UPGRADE_HEADER_SIZE, IMAGE_HEADER_SIZE);

			fis.read(updateAppImageData, UPGRADE_HEADER_SIZE + IMAGE_HEADER_SIZE, imageHeadIns.appSize - IMAGE_HEADER_SIZE);

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(updateAppImageData, UPGRADE_HEADER_SIZE, imageHeadIns.appSize); // 计算appImageData的MD5值填入Upgrade的MD5
			byte[] digestValue = md.digest();

			updateAppImageData[0] = (byte) (updateAppTotalSize & 0xff);
			updateAppImageData[1] = (byte) ((updateAppTotalSize & 0xffff) >> 8 & 0xff);
			updateAppImageData[2] = (byte) ((updateAppTotalSize & 0xffffff) >> 16 & 0xff);
			updateAppImageData[3] = (byte) ((updateAppTotalSize & 0xffffffff) >> 24 & 0xff);

			if (digestValue.length > 16) {
				System.arraycopy(digestValue, 0, updateAppImageData, 4, 16);
				System.arraycopy(digestValue, 0, updateAppImageData, 20, 16);
			} else {
				System.arraycopy(digestValue, 0, updateAppImageData, 4,
						digestValue.length);
				System.arraycopy(digestValue, 0, updateAppImageData, 20,
						digestValue.length);
			}

			FwUpgrade(UPGRADE_MSG_TYPE_APP_BACKUP, updateAppImageData,
					updateAppImageData.length);
		} catch (final Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sends a prepared buffer with the same stop-and-wait scheme as handleSimpleAppFirmware, but
	 * takes chunks from memory and stamps MsgType into byte 0. Errors are printed and not
	 * rethrown.
	 */
	private void FwUpgrade(int MsgType, byte[] fileData, int len) {

		int frame = 0;
		int totalFrame = 0;
		int marker = 0;
		int bytesread = 0;
		int size = 0;
		try {
			// The frame count uses min(len, fileData.length), while the chunking below uses len.
			// The callers here pass fileData.length, so the two agree.
			size = len;

			if (fileData.length >= size) {
				size = len;
			} else {
				size = fileData.length;
			}

			// For example, 74601 bytes gives (74601+495)/496 = 151 frames, with the last one
			// carrying 201 bytes.
			totalFrame = (size + PACKET_DATA_LEN - 1) / PACKET_DATA_LEN;
			frame = 0;

			Log.e(TAG, "FwUpgrade; Len is " + size + "   totalFrame is: "
					+ totalFrame);

			byte[] packetData = new byte[PACKET_DATA_LEN + PACKET_DATA_OFFSET];

			// Starting in PACKET_ACK replaces the previous partition's PACKET_COMPLETED and sends
			// frame 0 at once.
			ACK_STATUS = PACKET_ACK;

			// After the last frame the loop goes on until its ack, so that frame can be resent too.
			while (frame < totalFrame || ACK_STATUS == PACKET_PENDING_COMPLETE || ACK_STATUS == PACKET_RETRY_COMPLETE) {

				if (ACK_STATUS == PACKET_ACK) {
					// The chunk size is min(496, bytes left). marker is the next source offset, so
					// the last chunk takes exactly the remainder.
					if ((len - marker) >= PACKET_DATA_LEN) {
						bytesread = PACKET_DATA_LEN;
					} else {
						bytesread = len - marker;
					}

					System.arraycopy(fileData, marker, packetData,
							PACKET_DATA_OFFSET, bytesread);

					marker += bytesread;

					// Byte 0 is the partition type and byte 1 is zero. Frame and total follow
					// little-endian in bytes 2–5, which hold only the low 16 bits.
					packetData[0] = (byte) (MsgType & 0xff);
					packetData[1] = (byte) 0;

					packetData[2] = (byte) (frame & 0xff);
					packetData[3] = (byte) ((frame >> 8) & 0xff);

					packetData[4] = (byte) (totalFrame & 0xff);
					packetData[5] = (byte) ((totalFrame >> 8) & 0xff);

					frame++;

					if (frame < totalFrame) {
						ACK_STATUS = PACKET_PENDING;
					} else {
						ACK_STATUS = PACKET_PENDING_COMPLETE;
					}

					tickTest = frame;

					Log.e(TAG,
							"FwUpgrade; curFrame is: " + frame
									+ "  totalFrame is: " + totalFrame
									+ "  tickTest is:" + tickTest);

					setReSendTimer();

					sendPacket(packetData, bytesread + PACKET_DATA_OFFSET);

					// Maps types to the order the worker sends them in. OTA and BOOT produce no
					// progress message.
					switch (MsgType) {
						case UPGRADE_MSG_TYPE_APP:
							notifyMessageHandler(frame, totalFrame, 3, 4);
							break;
						case UPGRADE_MSG_TYPE_UPGRADE:
							notifyMessageHandler(frame, totalFrame, 1, 4);
							break;
						case UPGRADE_MSG_TYPE_UPGRADE_BACKUP:
							notifyMessageHandler(frame, totalFrame, 2, 4);
							break;
						case UPGRADE_MSG_TYPE_APP_BACKUP:
							notifyMessageHandler(frame, totalFrame, 4, 4);
							break;

						default:
							break;
					}

				} else if (ACK_STATUS == PACKET_RETRY || ACK_STATUS == PACKET_RETRY_COMPLETE) {
					// Pending again with a new timer: the frame goes once more per 200 ms without
					// an ack.
					ACK_STATUS = frame < totalFrame ? PACKET_PENDING : PACKET_PENDING_COMPLETE;
					setReSendTimer();
					sendPacket(packetData, bytesread + PACKET_DATA_OFFSET);
				}

				// The loop polls ACK_STATUS every 2 ms while a frame is pending.
				Thread.sleep(2);
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Bound to the constructing thread's Looper. The worker thread posts to it with sendMessage.
	 */
	private MyHandler mhandler = new MyHandler();

	/**
	 * Message codes: 10 means a mode has started (0%), 11 means a step is done (100%), 12 is frame
	 * progress, 1000 carries raw ack bytes, and 1001 is warning text that is only logged.
	 */
	class MyHandler extends Handler {
		// 子类必须重写此函数，接收数据
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case 10:
						Log.d(TAG, msg.obj.toString());
						if (mProgressListener != null)
							mProgressListener.onProgress(0);
						break;
					case 11:
						Log.d(TAG, msg.obj.toString());
						if (mProgressListener != null)
							mProgressListener.onProgress(100);
						break;
					case 12:
						Bundle data = new Bundle();
						data = msg.getData();
						// Frames are only sent when totalFrame ≥ 1, so the percentage below never
						// divides by zero.
						int curFrame = data.getInt("FrameIndex");
						int totalFrame = data.getInt("FrameTotal");

						Log.d(TAG, msg.obj.toString());
						if (mProgressListener != null)
							mProgressListener.onProgress(curFrame * 100
									/ totalFrame);
						break;
					case 1000: {
						// Expects a byte[] of at least 12 bytes with 0xff, 0x5a first. Unlike
						// onCallback, an ack here always sets PACKET_ACK and never
						// PACKET_COMPLETED.
						byte[] userArray = (byte[]) msg.obj;

						if (userArray.length >= 12) {
							// Now check the bytes, if they're equals to 0xff
							// and 0x5a,then we'll
							// turn off the timer.
							if ((userArray[0] & 0xff) == 0xff
									&& (userArray[1] & 0xff) == 0x5a) {
								// The ID is little-endian in bytes 2–3: 0x34, 0x12 gives 0x1234.
								int MsgID = ((userArray[3] & 0xff) << 8)
										+ (userArray[2] & 0xff);

								if (MsgID == _SagaAccessory.MSG_ACK) {

									Log.e(TAG, "Receiving PACKET_ACK");
									ACK_STATUS = PACKET_ACK;
									cancelReSendTimer();
								}
							}
						}
						break;
					}
					case 1001: {
						Log.d(TAG, msg.obj.toString());

						break;
					}
					default:
						break;
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Puts the 1-based frame and total in a Bundle for code 12. The text only reaches the log.
	 */
	private void notifyMessageHandler(int curFrame, int totalFrame,
									  int curPartition, int totalPartition) {
		Message dataMsg = mhandler.obtainMessage();
		dataMsg.what = 12;
		String tipStr = "Partition: " + curPartition + " / " + totalPartition
				+ ",        Packet: "
				+ String.format("%4d", (curFrame)) + " / "
				+ String.format("%4d", (totalFrame))
				+ ",        [512byte/packet]";
		dataMsg.obj = tipStr;
		Bundle frameInfo = new Bundle();
		frameInfo.putInt("FrameIndex", curFrame);
		frameInfo.putInt("FrameTotal", totalFrame);
		dataMsg.setData(frameInfo);
		mhandler.sendMessage(dataMsg);
	}

	/**
	 * At most one resend is armed at a time, and it is always replaced or cleared under
	 * lockObject.
	 */
	private Timer reSendTimer = null;
	TimerTask reSendTask = null;
	/**
	 * Static, so the timer lock is shared by every instance of this class.
	 */
	private static final Object lockObject = new Object();

	/**
	 * Replaces any armed resend with a fresh one-shot 200 ms timer. Each call creates a new Timer
	 * with its own thread, which the next set or cancel stops.
	 */
	private void setReSendTimer() {
		synchronized (lockObject) {
			try {
				// reSendTask is non-null whenever reSendTimer is, because both are set and cleared
				// together under the lock.
				if (reSendTimer != null) {
					reSendTimer.cancel();
					reSendTimer.purge();
					reSendTimer = null;
					reSendTask.cancel();
					reSendTask = null;
				}
			} catch (Exception e) {
			}
			reSendTimer = new Timer();
			reSendTask = new TimerTask() {
				@Override
				public void run() {

					// A pending frame is retried. The last frame becomes PACKET_RETRY_COMPLETE,
					// so its ack still completes the partition.
					if (ACK_STATUS == PACKET_PENDING) {
						Log.e("ArtosynHotPlug",
								"##################### This is Retry to Send Packet! ########################");
						ACK_STATUS = PACKET_RETRY;
					} else if (ACK_STATUS == PACKET_PENDING_COMPLETE) {
						ACK_STATUS = PACKET_RETRY_COMPLETE;
					} else {
						Log.e("ArtosynHotPlug",
								"##################### Waiting for complete !!!!!!!! ########################");
					}
				}
			};
			// Fires once. The send loop re-arms the timer on each resend, so an unacked frame goes
			// again about every 200 ms.
			reSendTimer.schedule(reSendTask, 200);
		}
	}

	/**
	 * Calling this with no timer armed does nothing. It is called from onCallback and from handler
	 * code 1000.
	 */
	private void cancelReSendTimer() {
		synchronized (lockObject) {
			if (reSendTimer != null) {
				reSendTimer.cancel();
				reSendTimer.purge();
				reSendTimer = null;
				reSendTask.cancel();
				reSendTask = null;
			}
		}
	}
}
