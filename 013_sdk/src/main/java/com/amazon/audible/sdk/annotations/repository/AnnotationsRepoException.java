/*
 * Unchecked exception the annotations repository throws, either wrapping the underlying database
 * or mapping error as its cause or carrying only a message for an invalid LPH type.
 */
package com.amazon.audible.sdk.annotations.repository;

public class AnnotationsRepoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnnotationsRepoException(Throwable cause) {
        super(cause);
    }

    public AnnotationsRepoException(String message, Throwable cause) {
        super(message, cause);
    }

    public AnnotationsRepoException(String message) {
        super(message);
    }
}
