/*
 * Uploads firmware files one at a time on a single worker thread. startUpdate only queues a job
 * and clears the callback. The job then blocks in waitCallback until setUsbUpdateFileCb supplies
 * one, so the callback must be set after startUpdate. The job calls the subclass's upload, which
 * usually streams the file through sendFile and the subclass's send. Drone status replies arrive
 * through setSomeStatus in a volatile field that sendFile checks before every chunk.
 */
package com.evralix.remotecontrol.upload_tool;

import com.evralix.gdusocketmodel.Update_Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 经遥控器的USB把固件文件传给无人机。
 * startUpdate 只是排队：上传在自己的线程上一个接一个地进行，用的是 startUpdate 之后设置的回调
 * （FlyVersionUpdateBiz 先调用 startUpdate，再设回调）。
 */
public abstract class UsbUpdateFile {

    /** 每帧的文件数据 */
    protected static final int CHUNK = 1024;

    /**
     * A single thread runs queued uploads in order, one at a time. It is a daemon thread, so it
     * does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "UsbUpdateFile");
        thread.setDaemon(true);
        return thread;
    });
    private UsbUpdateFile_CB cb;
    /** 无人机报的状态，-1为还没有 */
    private volatile byte status = -1;

    public void startUpdate(String path, String md5, boolean isJson) {
        startUpdate(path, md5, isJson, false);
    }

    /**
     * @param isJson         大文件：true只发描述文件的JSON，false发文件数据
     * @param isComputeStick 计算棒的固件（传法与其它固件相同）
     */
    public synchronized void startUpdate(final String path, final String md5, final boolean isJson, boolean isComputeStick) {
        // Clearing cb makes the job wait for a callback set after this call instead of reusing the
        // previous one. Resetting status stops an old error reply from aborting the new upload.
        cb = null;
        status = -1;
        worker.execute(() -> {
            // Runs on the worker thread and blocks until a callback exists; every report for this
            // upload goes to that callback.
            UsbUpdateFile_CB callback = waitCallback();
            try {
                upload(callback, new File(path), md5, isJson);
            } catch (IOException e) {
                // An IOException from upload, such as a missing file or a failed JSON send, is
                // reported as UploadErr.
                callback.update_err(Update_Status.UploadErr);
            }
        });
    }

    public synchronized void setUsbUpdateFileCb(UsbUpdateFile_CB usbUpdateFileCb) {
        cb = usbUpdateFileCb;
        // Wakes the worker blocked in waitCallback. Setting the callback and notifying happen
        // under the same monitor that the waiter holds.
        notifyAll();
    }

    /**
     * The loop rechecks cb after each wakeup. wait releases the monitor so setUsbUpdateFileCb can
     * get in.
     */
    private synchronized UsbUpdateFile_CB waitCallback() {
        while (cb == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cb;
    }

    /**
     * 无人机的状态回复（周期命令0x63）：2、3、4是文件出错（同 FlyVersionUpdateBiz），正在发的文件数据就此停下。
     *
     * @param value 回复里随状态的值（未用）
     */
    public void setSomeStatus(byte status, int value) {
        // The value is written from the reply thread and read by the worker before its next chunk.
        this.status = status;
    }

    protected abstract void upload(UsbUpdateFile_CB cb, File file, String md5, boolean isJson) throws IOException;

    /** 发一块数据，发不出时为false */
    protected abstract boolean send(UsbUpdateFile_CB cb, byte[] data, int length);

    /**
     * 分块发出文件，百分比每变一次报一次进度；发不出或无人机报文件出错时报 update_err
     */
    protected void sendFile(UsbUpdateFile_CB cb, File file) throws IOException {
        // The file size is the base for the percentage. It is read once, so a file that grows
        // during the upload can report more than 100.
        long size = file.length();
        long sent = 0;
        int percent = -1;
        byte[] chunk = new byte[CHUNK];
        cb.update_start();
        try (FileInputStream in = new FileInputStream(file)) {
            // FileInputStream.read returns -1 at end of file, which ends the loop. An empty file
            // sends nothing, reports no progress and goes straight to update_end, so size is never
            // used as a divisor when it is 0.
            for (int n; (n = in.read(chunk)) > 0; ) {
                // The status is checked before each chunk, so a reply of 2, 3 or 4 stops the
                // upload before the next chunk is sent.
                if (status == 2 || status == 3 || status == 4 || !send(cb, chunk, n)) {
                    cb.update_err(Update_Status.UploadErr);
                    return;
                }
                sent += n;
                // Example: a 2560-byte file sends 1024, 1024 and 512 bytes, which gives 40, 80 and
                // 100, so each value is reported once.
                if (sent * 100 / size != percent) {
                    percent = (int) (sent * 100 / size);
                    cb.update_progress(percent);
                }
            }
        }
        // Reached only when every chunk was sent; the stream is already closed at this point.
        cb.update_end(Update_Status.UploadOver);
    }
}
