// Stands in for the device framework's class com.amazon.kindle.restricted.net.KindleConnectionService.
package com.amazon.kindle.restricted.net;

import com.amazon.ebook.util.net.HTTPUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Opens the device's network connections (here: to the web stand-in).
 */
public class KindleConnectionService {

    /**
     * Opens a connection to the URL with the request headers.
     */
    public URLConnection b(URL url, Map headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        HTTPUtil.addHeaders(connection, headers);
        return connection;
    }
}
