/*
 * Checked exception for a download request that already exists; it keeps the request given at
 * construction, which getRequest returns.
 */
package com.amazon.audible.sdk.download;

/**
 * Thrown when a download request already exists.
 *
 */
public class RequestAlreadyExistsException extends Exception {

    private final AudibleDownloadRequest request;

    public RequestAlreadyExistsException(String message,
                                         AudibleDownloadRequest request) {
        super(message);
        this.request = request;
    }

    public AudibleDownloadRequest getRequest() {
        return request;
    }
}
