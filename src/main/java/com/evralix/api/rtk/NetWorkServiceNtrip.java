/*
 * Keeps one NTRIP connection at a time. getDifferentialData starts a worker thread that connects,
 * authenticates and checks the status line, then streams correction bytes to the listener.
 * addGGAData queues position sentences onto a separate sender thread. The socket held in mSocket
 * is the shared token: each worker compares its own socket with it before every callback, so close
 * or a newer connection silences an old worker. initParameter and setOnNtripListener must be
 * called before getDifferentialData.
 */
package com.evralix.api.rtk;

import android.util.Base64;

import com.evralix.util.logs.RonLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NTRIP客户端（TCP）：按 NTRIP 1.0 的方式向差分服务器请求挂载点（HTTP Basic 认证），
 * 收到 200 应答（"ICY 200 OK" 或 "HTTP/1.x 200"）后把读到的RTCM数据交给监听器，并可上传GGA。
 * 网络操作都在自己的线程里进行，监听器的回调也在这些线程上。
 */
public class NetWorkServiceNtrip {
    /**
     * Connect timeout in milliseconds, so 10 s; when it expires, receive reports -1.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /** 不是HTTP应答或网络出错时的错误码 */
    private static final int ERROR_NETWORK = -1;

    private String mIp, mPort, mId, mPassword, mMountPoint;
    private OnNtripListener mOnNtripListener;
    /** 当前的连接，close 后为null；旧连接的线程据此不再回调 */
    private volatile Socket mSocket;
    private volatile boolean isConnected;
    /** GGA 在这个线程上发送 */
    private final ExecutorService mGGASender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NtripGGA");
        thread.setDaemon(true);
        return thread;
    });

    public void initParameter(String ip, String port, String id, String password, String mountPoint) {
        mIp = ip;
        mPort = port;
        mId = id;
        mPassword = password;
        mMountPoint = mountPoint;
    }

    public void setOnNtripListener(OnNtripListener onNtripListener) {
        mOnNtripListener = onNtripListener;
    }

    /** 连接服务器并开始接收差分数据 */
    public void getDifferentialData() {
        // Dropping the old connection first means its worker sees a different mSocket and stays
        // silent.
        close();
        final Socket socket = new Socket();
        // Published before the thread starts, so the worker's identity check matches from its very
        // first step.
        mSocket = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, "NetWorkServiceNtrip");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(Socket socket) {
        int error = ERROR_NETWORK;
        try {
            // A non-numeric port throws NumberFormatException here, which ends in
            // onConnectFailed(-1).
            socket.connect(new InetSocketAddress(mIp, Integer.parseInt(mPort)), CONNECT_TIMEOUT);
            String account = Base64.encodeToString((mId + ":" + mPassword).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            String request = "GET /" + mMountPoint + " HTTP/1.0\r\n"
                    + "User-Agent: NTRIP EvralixSDK/1.0\r\n"
                    + "Accept: */*\r\n"
                    + "Authorization: Basic " + account + "\r\n"
                    + "Connection: close\r\n\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            // For example, "HTTP/1.1 401 Unauthorized" splits into HTTP/1.1, 401 and Unauthorized
            // and sets error to 401. A line of any other shape leaves error at -1.
            String[] parts = status.split(" ");
            if (parts.length > 1 && (parts[0].equals("ICY") || parts[0].startsWith("HTTP/"))) {
                error = Integer.parseInt(parts[1]);
            }
            // error keeps the server's code, so a refusal reaches the listener as, say, 401 rather
            // than -1.
            if (error != 200) {
                throw new IOException("NTRIP answer: " + status);
            }
            // HTTP 应答在数据前还有头部，以空行结束；ICY 应答后直接是数据
            if (parts[0].startsWith("HTTP/")) {
                while (!readLine(in).isEmpty()) {
                    // 跳过头部
                }
            }
            if (mSocket == socket) {
                isConnected = true;
                if (mOnNtripListener != null) {
                    mOnNtripListener.onServerConnected();
                }
            }
            // Reset so that a stream that drops later reports -1 instead of the earlier 200.
            error = ERROR_NETWORK;
            byte[] buffer = new byte[1024];
            int length;
            // The same buffer is refilled on every read, so a listener must copy the first length
            // bytes before returning.
            while ((length = in.read(buffer)) != -1) {
                if (mSocket == socket && mOnNtripListener != null) {
                    mOnNtripListener.onRTCMGot(buffer, length);
                }
            }
        } catch (IOException | NumberFormatException e) {
            RonLog.LogE("NetWorkServiceNtrip " + e);
        }
        // 被 close 的连接不再报告失败
        if (mSocket == socket) {
            isConnected = false;
            closeSocket(socket);
            if (mOnNtripListener != null) {
                mOnNtripListener.onConnectFailed(error);
            }
        }
    }

    /** 一行应答（去掉 \r\n） */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so that no bytes beyond the line are taken from the stream that
        // later carries the data. Every \r is dropped, even in the middle of a line.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("NTRIP connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    /** 连接成功后向服务器发送GGA，每句以 \r\n 结束 */
    public void addGGAData(final byte[] gga) {
        final Socket socket = mSocket;
        // Sentences given before the 200 answer or after close are dropped, not queued.
        if (socket == null || !isConnected) {
            return;
        }
        mGGASender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(gga);
                    // Adds the line ending only when it is missing, so an empty array sends just
                    // \r\n.
                    if (gga.length == 0 || gga[gga.length - 1] != '\n') {
                        out.write(new byte[]{'\r', '\n'});
                    }
                    out.flush();
                } catch (IOException e) {
                    RonLog.LogE("NetWorkServiceNtrip GGA " + e);
                }
            }
        });
    }

    /** 断开当前连接 */
    public void close() {
        Socket socket = mSocket;
        // Cleared before closing, so the worker, woken by the closed socket, finds it is no longer
        // current and reports nothing.
        mSocket = null;
        isConnected = false;
        if (socket != null) {
            closeSocket(socket);
        }
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            RonLog.LogE("NetWorkServiceNtrip close " + e);
        }
    }

    public interface OnNtripListener {
        /** 收到的RTCM数据（bytes 的前 length 个字节，bytes 会被重用） */
        void onRTCMGot(byte[] bytes, int length);

        void onServerConnected();

        /** @param error 服务器应答的状态码（如 401 账号被拒），网络出错时为 -1 */
        void onConnectFailed(int error);
    }
}
