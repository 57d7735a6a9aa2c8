package com.amazon.audible.sdk.audiblefile;

/**
 * Exception while reading audiobook file metadata.
 */
public class AudibleMetaException extends RuntimeException {
    /**
     * Unchecked, so native code and the library loader can throw it without declarations.
     */
    public AudibleMetaException(final String message) {
        super(message);
    }
    public AudibleMetaException() {
        super();
    }
}
