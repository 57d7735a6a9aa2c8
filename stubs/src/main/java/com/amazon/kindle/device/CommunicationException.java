// Stands in for the device framework's class com.amazon.kindle.device.CommunicationException.
package com.amazon.kindle.device;

/**
 * Raised by the device's audio output.
 */
public class CommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }
}
