/*
 * Checked exception for a sidecar that the server reported as not found with a 404. It can carry a
 * message, a cause, or both.
 */
package com.amazon.audible.sdk.annotations.sidecar;

public class SidecarNotFoundException extends Exception
{
    public SidecarNotFoundException(final String message) {
        super(message);
    }
    
    public SidecarNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public SidecarNotFoundException(final Throwable cause) {
        super(cause);
    }
}
