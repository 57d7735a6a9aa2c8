package com.amazon.audible.platform.sdk.utils;

/**
 * Provides APIs for finding active Audible downloads and removing a title from the player.
 */
public interface AudiblePlatformSdkUtils {

    /**
     * Check whether an Audible download is active or not.
     *
     * @return true if an Audible download is active; false otherwise.
     */
    boolean cancelDownload();

    /**
     * Stops the player on the title, and deletes its positions heard and bookmarks.
     *
     * @param aAcr the title's ASIN
     */
    void removeTitleFromPlayer(final String aAcr);
}
