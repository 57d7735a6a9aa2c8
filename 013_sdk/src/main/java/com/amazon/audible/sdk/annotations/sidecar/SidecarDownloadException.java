/*
 * Checked exception for a sidecar download that could not be queued, failed, or did not finish in
 * time. It can carry a message, a cause, or both.
 */
package com.amazon.audible.sdk.annotations.sidecar;

public class SidecarDownloadException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public SidecarDownloadException(final String message) {
        super(message);
    }
    
    public SidecarDownloadException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public SidecarDownloadException(final Throwable cause) {
        super(cause);
    }
}
