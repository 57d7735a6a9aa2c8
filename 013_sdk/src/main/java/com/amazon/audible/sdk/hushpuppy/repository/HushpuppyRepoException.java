package com.amazon.audible.sdk.hushpuppy.repository;

/**
 * Error when trying to read/write data from the persistent store
 *
 */
public  class HushpuppyRepoException extends Exception {

    /**
     * Only wraps an underlying cause. The message comes from that cause.
     */
    public HushpuppyRepoException(Throwable cause) {
        super(cause);
    }
}
