// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferStatus.
package com.amazon.kindle.restricted.net.transfer;

import java.util.Map;

/**
 * The state of a transfer: 3 started, 5 in progress, 8 done; 9 failed with an HTTP error, 1000 failed to connect,
 * 0 cancelled. With the response code and headers once known.
 */
public class TransferStatus {
    static final int CANCELLED = 0;
    static final int QUEUED = 1;
    static final int STARTED = 3;
    static final int IN_PROGRESS = 5;
    static final int DONE = 8;
    static final int HTTP_ERROR = 9;
    static final int CONNECTION_ERROR = 1000;

    private final String id;
    private final int status;
    private final int responseCode;
    private final int errorCode;
    private final String errorMessage;
    private final String clientData;
    private final Map<String, String> headers;

    public TransferStatus(String id, int status, int responseCode, int errorCode, String errorMessage, String clientData,
                   Map<String, String> headers) {
        this.id = id;
        this.status = status;
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.clientData = clientData;
        this.headers = headers;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getClientData() {
        return clientData;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "TransferStatus[" + id + " status=" + status + " response=" + responseCode + "]";
    }
}
