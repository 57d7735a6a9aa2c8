// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferRequestDesc.
package com.amazon.kindle.restricted.net.transfer;

import java.util.List;
import java.util.Map;

/**
 * What a transfer is to do: its URL, local file, headers, client data, de-duplication key and listener, with its
 * priority, parallel class, the transports it must not use (1 WAN, 2 Wi-Fi) and its progress interval.
 */
public abstract class TransferRequestDesc {
    private final String url;
    private final String path;
    private final Map<String, String> headers;
    private final String deduplicationKey;
    private final String clientData;
    private final TransferListener listener;
    private final int priority;
    private final String parallelClass;
    private final List excludedTransports;
    private final int progressNotificationInterval;

    protected TransferRequestDesc(String url, String path, Map<String, String> headers,
                                  String deduplicationKey, String clientData, TransferListener listener,
                                  int priority, String parallelClass, List excludedTransports,
                                  int progressNotificationInterval) {
        this.url = url;
        this.path = path;
        this.headers = headers;
        this.deduplicationKey = deduplicationKey;
        this.clientData = clientData;
        this.listener = listener;
        this.priority = priority;
        this.parallelClass = parallelClass;
        this.excludedTransports = excludedTransports;
        this.progressNotificationInterval = progressNotificationInterval;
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

    int getPriority() {
        return priority;
    }

    String getParallelClass() {
        return parallelClass;
    }

    List getExcludedTransports() {
        return excludedTransports;
    }

    int getProgressNotificationInterval() {
        return progressNotificationInterval;
    }
}
