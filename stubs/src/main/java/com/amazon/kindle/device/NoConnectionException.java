// Stands in for the device framework's class com.amazon.kindle.device.NoConnectionException.
package com.amazon.kindle.device;

/**
 * Raised by the device's audio output.
 */
public class NoConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoConnectionException(String message) {
        super(message);
    }
}
