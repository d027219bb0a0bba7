/*
 * Measures a remote file with a HEAD request, so no body is downloaded; each call opens its own
 * connection and closes it in finally.
 */
package com.evralix.gduclient.helper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 固件服务器上文件的信息
 */
public class HttpHelper {

    private static final int TIMEOUT = 10000;

    /**
     * 文件的大小（HEAD请求的Content-Length，服务器未给出时为-1）
     *
     * @throws IOException 连接失败或服务器没有此文件
     */
    public int getFileSize(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("HEAD");
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, for example 404 or 206, is thrown as IOException, so a
            // size is only returned for a plain OK.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            return connection.getContentLength();
        } finally {
            connection.disconnect();
        }
    }
}
