// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferUploadRequestDesc.
package com.amazon.kindle.restricted.net.transfer;

import java.util.List;
import java.util.Map;

/**
 * An upload of a local file's content to a URL, with the given HTTP method.
 */
public class TransferUploadRequestDesc extends TransferRequestDesc {
    private final String method;

    public TransferUploadRequestDesc(String url, String authenticationType, String method, String path,
                                     String parallelClass, int timeoutSeconds, List excludedTransports,
                                     Map<String, String> additionalHeaders, List successCodes,
                                     String deduplicationKey, String clientData, int priority,
                                     TransferListener listener) {
        super(url, path, additionalHeaders, deduplicationKey, clientData, listener, priority, parallelClass,
                excludedTransports, 0);
        this.method = method;
    }

    @Override
    String getMethod() {
        return method;
    }
}
