// Stands in for the device framework's class com.amazon.kindle.restricted.net.transfer.TransferStatus.
package com.amazon.kindle.restricted.net.transfer;

import java.util.Map;

/**
 * The state of a transfer: 1 waiting (for a network it may use), 3 started, 4 first bytes arrived, 5 in progress,
 * 8 done; 9 failed with an HTTP error, 1000 failed to connect, 0 cancelled. With the response code and headers once
 * known, and how many bytes arrived of how many.
 */
public class TransferStatus {
    static final int CANCELLED = 0;
    static final int QUEUED = 1;
    static final int STARTED = 3;
    static final int FIRST_BYTES = 4;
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
    private final long bytes;
    private final long totalBytes;
    private final String url;

    public TransferStatus(String id, int status, int responseCode, int errorCode, String errorMessage, String clientData,
                   Map<String, String> headers) {
        this(id, status, responseCode, errorCode, errorMessage, clientData, headers, 0, 0, null);
    }

    TransferStatus(String id, int status, int responseCode, int errorCode, String errorMessage, String clientData,
                   Map<String, String> headers, long bytes, long totalBytes, String url) {
        this.bytes = bytes;
        this.totalBytes = totalBytes;
        this.url = url;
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

    /**
     * @return how many bytes of the file have arrived
     */
    public long MV() {
        return bytes;
    }

    /**
     * @return how many bytes this transfer wrote (as it never resumes, the bytes that have arrived)
     */
    public long Nc() {
        return bytes;
    }

    /**
     * @return the size of the whole file, as the server announced it; 0 while it is not known
     */
    public long Nd() {
        return totalBytes;
    }

    /**
     * @return the URL the transfer fetches (the last one, when the server redirected it)
     */
    public String Na() {
        return url;
    }

    /**
     * @return how many times a server failed the transfer (it is tried once: 1 after an HTTP error, else 0)
     */
    public int Nb() {
        return status == HTTP_ERROR ? 1 : 0;
    }

    /**
     * @return why the transfer was deferred; 0, as this service defers none
     */
    public int MX() {
        return 0;
    }

    @Override
    public String toString() {
        return "TransferStatus[" + id + " status=" + status + " response=" + responseCode + "]";
    }
}
