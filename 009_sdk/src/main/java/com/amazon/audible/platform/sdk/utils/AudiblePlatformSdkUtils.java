package com.amazon.audible.platform.sdk.utils;

/**
 * Provides APIs for determining network availability and setting the storage path.
 */
public interface AudiblePlatformSdkUtils {

    /**
     * Check whether the network is available or not.
     *
     * @return true if network is available; false otherwise.
     */
    boolean isNetworkAvailable();

    /**
     * Sets the storage path.
     *
     * @param path the storage path
     */
    void setStoragePath(final String path);
}
