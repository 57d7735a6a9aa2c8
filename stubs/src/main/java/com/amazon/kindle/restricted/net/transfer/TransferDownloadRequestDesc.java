// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferDownloadRequestDesc.
package com.amazon.kindle.restricted.net.transfer;

import java.util.List;
import java.util.Map;

/**
 * A download of a URL into a local file.
 */
public class TransferDownloadRequestDesc extends TransferRequestDesc {

    public TransferDownloadRequestDesc(String url, String authenticationType, String path, int priority,
                                       String parallelClass, Map<String, String> additionalHeaders,
                                       List excludedTransports, String deduplicationKey, String clientData,
                                       int progressNotificationInterval, TransferListener listener,
                                       int secondsDueForExpiration, String fallbackUrl) {
        super(url, path, additionalHeaders, deduplicationKey, clientData, listener, priority, parallelClass,
                excludedTransports, progressNotificationInterval);
    }

    /**
     * A download of content that may be read while it downloads. This stand-in always writes the file as its bytes
     * arrive, and starts a download again from its beginning.
     */
    public TransferDownloadRequestDesc(String url, String authenticationType, String path, int priority,
                                       String parallelClass, Map<String, String> additionalHeaders,
                                       List excludedTransports, String deduplicationKey, String clientData,
                                       int retryCount, TransferListener listener, int secondsDueForExpiration,
                                       String fallbackUrl, boolean progressive, boolean resumable) {
        this(url, authenticationType, path, priority, parallelClass, additionalHeaders, excludedTransports,
                deduplicationKey, clientData, 0, listener, secondsDueForExpiration, fallbackUrl);
    }
}
