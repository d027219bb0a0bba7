/*
 * Replacement for nohttp's download queue (the library is not served by any registry): runs each request on a worker
 * thread with HttpURLConnection and reports to its listener on the main thread.
 */
package com.yolanda.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.Headers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadQueue {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(what, request, listener);
            }
        }, "DownloadQueue").start();
    }

    private void download(final int what, final DownloadRequest request, final DownloadListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + request.url);
            }
            final long allCount = connection.getContentLengthLong();
            final Headers headers = new Headers();
            request.file.getParentFile().mkdirs();
            if (request.isDeleteOld) {
                request.file.delete();
            }
            // onStart here always reports isResume false, rangeSize 0 and an empty Headers, where
            // nohttp passes the server's response headers.
            mainHandler.post(() -> listener.onStart(what, false, 0, headers, allCount));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(request.file)) {
                byte[] buffer = new byte[8192];
                long count = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (request.canceled) {
                        mainHandler.post(() -> listener.onCancel(what));
                        return;
                    }
                    out.write(buffer, 0, read);
                    count += read;
                    final long fileCount = count;
                    final int percent = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(() -> listener.onProgress(what, percent, fileCount));
                    }
                }
            }
            mainHandler.post(() -> listener.onFinish(what, request.file.getPath()));
        } catch (final IOException e) {
            mainHandler.post(() -> listener.onDownloadError(what, e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
