// Stands in for the device framework's class com.amazon.kindle.util.lipc.LipcException.
package com.amazon.kindle.util.lipc;

/**
 * A LIPC call failed.
 */
public class LipcException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public LipcException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
