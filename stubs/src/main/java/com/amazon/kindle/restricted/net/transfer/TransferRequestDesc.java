// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferRequestDesc.
package com.amazon.kindle.restricted.net.transfer;

import java.util.Map;

/**
 * What a transfer is to do: its URL, local file, headers, client data, de-duplication key and listener.
 */
public abstract class TransferRequestDesc {
    private final String url;
    private final String path;
    private final Map<String, String> headers;
    private final String deduplicationKey;
    private final String clientData;
    private final TransferListener listener;

    protected TransferRequestDesc(String url, String path, Map<String, String> headers,
                                  String deduplicationKey, String clientData, TransferListener listener) {
        this.url = url;
        this.path = path;
        this.headers = headers;
        this.deduplicationKey = deduplicationKey;
        this.clientData = clientData;
        this.listener = listener;
    }

    String getUrl() {
        return url;
    }

    String getPath() {
        return path;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    String getDeduplicationKey() {
        return deduplicationKey;
    }

    String getClientData() {
        return clientData;
    }

    /**
     * @return the HTTP method: GET for a download
     */
    String getMethod() {
        return "GET";
    }

    TransferListener getListener() {
        return listener;
    }
}
