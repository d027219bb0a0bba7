/*
 * Posts URL-encoded form fields and reads the whole reply into a string. The form is encoded to
 * bytes before the connection opens, so its exact length is known when the request starts. The
 * connection is disconnected in finally even when writing or reading throws.
 */
package com.evralix.gduclient.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP请求
 */
public class HttpUtil {

    private static final int TIMEOUT = 10000;

    /**
     * 以表单（application/x-www-form-urlencoded）POST参数，返回应答的内容
     *
     * @param params 为null时不带参数
     * @throws IOException 连接失败或服务器返回错误码
     */
    public static String sendPost(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes only between pairs, so {a=1, b=2} yields a=1&b=2, in the
                // map's iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        // With null or empty params the body is zero bytes, and a POST with Content-Length 0 is
        // still sent.
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Fixed-length mode streams the body with a Content-Length header instead of chunked
        // encoding; writing a different number of bytes than body.length fails.
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getInputStream throws for error statuses, which is how a 4xx or 5xx reply surfaces
            // as IOException.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    result.write(buffer, 0, read);
                }
                // The reply is decoded as UTF-8 whatever charset the server declares.
                return result.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
