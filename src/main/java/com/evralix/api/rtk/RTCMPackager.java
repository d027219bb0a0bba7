/*
 * Reassembles an incoming RTCM byte stream into packets and hands them to a listener on a separate
 * thread. addRawDatas records each chunk, starts two threads on first use and enqueues every byte.
 * The packet thread takes bytes one at a time and, depending on isPack, either splits on the D3 00
 * header through pack1 or cuts fixed 256-byte blocks through noPack. Both paths share mCacheData
 * and mCurrentIndex and push finished packets into a bounded queue of 20. The send thread polls
 * that queue every 200 ms and calls onRTCMPack.
 */
package com.evralix.api.rtk;

import com.evralix.util.logs.RonLog;
import com.evralix.util.logs.RonLog2File;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * RTCM数据打包器
 *     将收到的原始字节流按 0xD3 0x00 帧头切分成RTCM包（或按256字节定长切分），再交给监听器。
 *     stop() 停止两个线程，之后再收到数据时重新启动。
 */
public class RTCMPackager {
    /**
     * Unbounded byte-level queue, filled by addRawDatas and drained only by the packet thread.
     */
    private BlockingQueue<Byte> mRTCMQueue;
    //一次完整的RTCM通信包
    private BlockingQueue<byte[]> mRTCMPacketQueue;
    private byte[] mCacheData;

    private final int RTCM_PACKET_QUEUE_NUM = 20;

    public RTCMPackager() {
        mRTCMQueue = new LinkedBlockingQueue<>();
        // Capacity 20; producers check the size first and drop a new packet when the queue is full
        // instead of blocking.
        mRTCMPacketQueue = new LinkedBlockingQueue<>(RTCM_PACKET_QUEUE_NUM);
        mCacheData = new byte[256];
    }
    // 是否是一个协议刚开始
    private boolean isFirst = true;
    // 是否是第二个字节
    private boolean isSecond = true;
    private byte mFirstHeader;
    private byte mSecondHeader;
    private int mCurrentIndex;
    //是否开始解析数据
    private boolean isStart;
    private OnRTCMPackListener mOnRTCMPackListener;

    /**
     * Must be set before the first packet is due, because the send thread calls it without a null
     * check.
     */
    public void setOnRTCMPackListener(OnRTCMPackListener rtcmPackListener) {
        mOnRTCMPackListener = rtcmPackListener;
    }
    //是否进行打包处理
    private boolean isPack;

    /**
     * Read by the packet thread for every byte, so switching mode mid-stream sends later bytes to
     * the other splitter while the shared cache keeps what was already gathered.
     */
    public void isPack(boolean pack){
        isPack = pack;
    }

    /**
     * 上层需要将接收到的数据传递给本类，Packager先将它们缓存起来，在一个独立的线程里面进一步索引
     *
     * @param datas
     */
    public synchronized void addRawDatas(byte[] datas) {
        if (datas != null) {
            //这部分主要是为了录制收到的原始数据用的
            RonLog2File.getSingle().saveData3(datas, 0, datas.length);
            // Threads start on the first chunk after construction or after stop(); synchronized
            // keeps two callers from starting duplicates.
            if (!isStart) {
                isStart = true;
                startPacket();
                startPull();
            }
            for (byte data : datas) {
                mRTCMQueue.offer(data);
            }
        }
    }

    private Thread mRTCMPacketThread;
    private Thread mRTCMSendThread;

    /** 停止打包和发送线程 */
    public synchronized void stop() {
        // Queued bytes and the partial cache are kept, so a restart by addRawDatas continues from
        // them.
        isStart = false;
        if (mRTCMPacketThread != null) mRTCMPacketThread.interrupt();
        if (mRTCMSendThread != null) mRTCMSendThread.interrupt();
    }

    private void startPull() {
        mRTCMSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    // A non-blocking poll plus a fixed 200 ms sleep delivers at most about five
                    // packets per second; faster input fills the queue and later packets are
                    // dropped.
                    byte[] rtcmPacket = mRTCMPacketQueue.poll();
                    if (rtcmPacket != null) {
                        mOnRTCMPackListener.onRTCMPack(rtcmPacket);
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mRTCMSendThread.start();
    }

    private void startPacket() {
        mRTCMPacketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    Byte data;
                    try {
                        // Blocks until a byte arrives; the interrupt sent by stop() ends this
                        // thread.
                        data = mRTCMQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (data != null) {
                        if (isPack){
                            pack1(data);
                        }else {
                            noPack(data);
                        }
                    }
                }
            }
        });
        mRTCMPacketThread.start();
    }

    /**
     * Fills 256-byte blocks, and a block is emitted only when the 257th byte arrives and starts
     * the next block, so a trailing partial block waits for more input.
     */
    private void noPack(byte data){
        if (mCacheData == null) {
            mCacheData = new byte[256];
            mCurrentIndex = 0;
        } else if (mCurrentIndex >= 256) {
            // 打包模式留下的缓存可能超过256字节
            byte[] tempData = Arrays.copyOf(mCacheData, mCurrentIndex);
            // When the queue is full the block is discarded, but the buffer is still reset.
            if (mRTCMPacketQueue.size() < RTCM_PACKET_QUEUE_NUM) {
                mRTCMPacketQueue.offer(tempData);
            }
            mCacheData = new byte[256];
            RonLog.LogD("test mCurrentIndex " + mCurrentIndex + " Queue  " + mRTCMPacketQueue.size());
            mCurrentIndex = 0;
            mCacheData[mCurrentIndex++] = data;
        } else {
            mCacheData[mCurrentIndex++] = data;
        }
    }

    private boolean hasFirstHeader = false;

    /**
     * A 0xD3 is held in hasFirstHeader until the next byte decides: 0x00 closes the frame
     * collected so far, anything else is stored after the held 0xD3. Example: D3 00 01 02 D3 00
     * emits nothing at the first header because the cache is empty, then emits D3 00 01 02 at the
     * second.
     */
    private void pack1(byte data){
        if (mCacheData == null) {
            return;
        }
        // 一次最多写入两个字节；超过255字节的包体扩大缓存，不丢弃
        if (mCurrentIndex + 2 > mCacheData.length) {
            // Example: at index 255 in a 256-byte buffer, 257 > 256, so the buffer grows to 512.
            mCacheData = Arrays.copyOf(mCacheData, mCacheData.length * 2);
        }
        if (data == (byte) 0xd3) {
            // With two 0xD3 bytes in a row, the earlier one is kept as data and the later one
            // becomes the candidate header.
            if (hasFirstHeader) {
                mCacheData[mCurrentIndex++] = mFirstHeader;
            }
            hasFirstHeader = true;
            mFirstHeader = data;
            return;
        }

        if (data == 0 && hasFirstHeader) {
            hasFirstHeader = false;
            packBody();
        } else {
            if (hasFirstHeader) {
                mCacheData[mCurrentIndex++] = mFirstHeader;
                hasFirstHeader = false;
            }
            mCacheData[mCurrentIndex++] = data;
        }
    }

    private void pack(byte data) {
        if (mCacheData == null) {
            return;
        }
        if (mCurrentIndex + 2 > mCacheData.length) {
            mCacheData = Arrays.copyOf(mCacheData, mCacheData.length * 2);
        }

        if (isFirst) {
            mFirstHeader = data;
            isFirst = false;
            return;
        }

        if (isSecond) {
            mSecondHeader = data;
            isSecond = false;
            return;
        }

        if (mFirstHeader == (byte) 0xd3 && mSecondHeader == 0 && mCurrentIndex > 0) {
            packBody();
        } else {
            mCacheData[mCurrentIndex++] = data;
        }

        mFirstHeader = mSecondHeader;
        mSecondHeader = data;
    }

    /**
     * Rebuilds the frame by putting the D3 00 header, which pack1 consumed, in front of the cached
     * body; 10 cached bytes give a 12-byte packet. An empty cache produces nothing, which is how
     * the first header after start is absorbed.
     */
    private void packBody() {
        if (mCurrentIndex == 0) {
            return;
        }
        byte[] byteBuffer = new byte[mCurrentIndex + 2];
        byteBuffer[0] = (byte) 0xD3;
        byteBuffer[1] = 0x00;
        int k = 2;
        for (int i = 0; i < mCurrentIndex; i++) {
            byteBuffer[k++] = mCacheData[i];
        }

        mCurrentIndex = 0;

        //校验结果只用于日志，不影响入队
        boolean isCheck = RtcmDataCheck.crc24q(byteBuffer , byteBuffer.length - 3);

        RonLog.LogD("test isCheck " + isCheck);

        RtcmDataCheck.lengthCheck(byteBuffer ,byteBuffer.length) ;

        if (mRTCMPacketQueue.size() < RTCM_PACKET_QUEUE_NUM) {
            mRTCMPacketQueue.offer(byteBuffer);
        }
        // The packet holds its own copy of the bytes, so a fresh 256-byte buffer can replace the
        // old one, which also shrinks a buffer that was doubled for a long frame.
        mCacheData = new byte[256];
    }

    public interface OnRTCMPackListener {
        void onRTCMPack(byte[] rtcmPacket);
    }
}
