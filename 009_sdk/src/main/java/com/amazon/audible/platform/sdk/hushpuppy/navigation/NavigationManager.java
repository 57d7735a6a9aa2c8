package com.amazon.audible.platform.sdk.hushpuppy.navigation;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;

/**
 * Moves between a hushpuppy title and its companion, keyed by hushpuppy ID. Only findCompanionAsin
 * and navigateToAudiobook declare CompanionNotFoundException, so the other methods give no lookup
 * failure in their signatures.
 */
public interface NavigationManager {
    /**
     * Start periodically update location for the content.
     * 
     * @param hushpuppyId
     */
    void startAudibleBooklet(String hushpuppyId);
    
    /**
     * Stop periodically update location for the content.
     * @param hushpuppyId
     */
    void navigateToReader(String hushpuppyId);

    /**
     * Get the filepath to the companion for the given hushpuppy.
     * @param hushpuppyId
     * @param format eBook format
     * @return the companion path
     * @throws CompanionNotFoundException
     */
    String findCompanionAsin(String hushpuppyId, EBookFormat format) throws CompanionNotFoundException;

    /**
     * Updates position of given hushpuppyId's content, based on position in its companion.
     * @param hushpuppyId
     * @param format eBook format
     * @throws CompanionNotFoundException
     */
    void navigateToAudiobook(String hushpuppyId, EBookFormat format) throws CompanionNotFoundException;

    /**
     * Cancel the pending request to scan the companion folder for requested hushpuppy.
     * @param hushpuppyId
     */
    void navigateToEBookCompanion(String hushpuppyId);
}
