// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferStatus.
package com.amazon.kindle.restricted.net.transfer;

import java.util.Map;

/**
 * The state of a transfer, with the response headers once known.
 */
public class TransferStatus {
    private final Map<String, Object> headers;

    public TransferStatus(Map<String, Object> headers) {
        this.headers = headers;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }
}
