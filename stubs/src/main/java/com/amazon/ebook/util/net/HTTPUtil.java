// Stands in for the device framework's class com.amazon.ebook.util.net.HTTPUtil.
package com.amazon.ebook.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP helpers of the framework.
 */
public final class HTTPUtil {
    /**
     * Content encodings of a request body.
     */
    public enum ContentEncoding {
        /** no encoding */
        NONE,
        /** gzip */
        fPq
    }

    private HTTPUtil() {
    }

    /**
     * Sets the headers on the connection.
     */
    public static void addHeaders(HttpURLConnection connection, Map headers) {
        if (headers == null) {
            return;
        }
        for (Object key : headers.keySet()) {
            connection.setRequestProperty(String.valueOf(key), String.valueOf(headers.get(key)));
        }
    }

    /**
     * Sends a body with PUT or POST: sets the headers, then writes the body (gzip-compressed when asked).
     */
    public static void a(HttpURLConnection connection, InputStream body, boolean put, ContentEncoding encoding,
                         Map headers) throws IOException {
        connection.setRequestMethod(put ? "PUT" : "POST");
        connection.setDoOutput(true);
        addHeaders(connection, headers);
        if (encoding == ContentEncoding.fPq) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        try (InputStream in = body;
             OutputStream raw = connection.getOutputStream();
             OutputStream out = encoding == ContentEncoding.fPq ? new GZIPOutputStream(raw) : raw) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
