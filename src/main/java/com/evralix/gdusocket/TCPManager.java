/*
 * Keeps one TCP connection at a time. createSocket connects on a fresh thread, stores the socket
 * in a volatile field, starts a reader thread that hands raw chunks to the listener, then signals
 * the caller. sendMessage queues writes on a single-thread executor, so they leave in call order
 * and the caller never blocks on the network.
 */
package com.evralix.gdusocket;

import com.evralix.util.logs.RonLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相机的TCP连接：在后台线程连接，读线程把每次读到的数据交给监听者，发送在发送线程进行
 */
public class TCPManager {
    private final OnTCPManagerListener listener;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile Socket socket;

    public TCPManager(OnTCPManagerListener listener) {
        this.listener = listener;
    }

    /** 在后台线程连接ip:port（先关闭已有的连接），开始读取后回调onSocketCreated */
    public void createSocket(final String ip, final int port, final OnSocketListener socketListener) {
        new Thread(() -> {
            try {
                // Closing the previous socket makes its reader thread's blocking read throw, which
                // ends that thread.
                if (socket != null) {
                    socket.close();
                }
                Socket s = new Socket(ip, port);
                // Published before reading starts and before onSocketCreated runs, so sends issued
                // from that callback find the socket.
                socket = s;
                startReading(s);
                socketListener.onSocketCreated();
            } catch (IOException e) {
                RonLog.LogE("TCPManager connect " + ip + ":" + port + " failed: " + e);
            }
        }, "TCPManager-connect").start();
    }

    /** 写出消息；调用者的线程不做网络操作 */
    public void sendMessage(final String message) {
        sender.execute(() -> {
            Socket s = socket;
            // Messages sent before any connection exists are dropped, not kept for later.
            if (s == null) {
                RonLog.LogE("TCPManager not connected, dropped: " + message);
                return;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                RonLog.LogE("TCPManager send failed: " + e);
            }
        });
    }

    private void startReading(final Socket s) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = s.getInputStream();
                int length;
                // Each call delivers whatever one read returned, and TCP keeps no message
                // boundaries, so one message may arrive split or merged with another; the loop
                // ends at end of stream.
                while ((length = in.read(buffer)) > 0) {
                    listener.messageReceived(buffer, length);
                }
            } catch (IOException e) {
                RonLog.LogD("TCPManager", "read ended: " + e);
            }
        }, "TCPManager-read").start();
    }

    public interface OnTCPManagerListener {
        /** 读线程上调用；data只在本次调用内有效 */
        void messageReceived(byte[] data, int length);
    }

    public interface OnSocketListener {
        void onSocketCreated();
    }
}
