// Stands in for the device framework's class com.amazon.kindle.media.AudioException.
package com.amazon.kindle.media;

/**
 * An error of the device's audio service, with its code.
 */
public class AudioException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public AudioException(int code) {
        super("audio error " + code);
        this.errorCode = code;
    }

    /**
     * @return the code of the error
     */
    public int getErrorCode() {
        return errorCode;
    }
}
