package com.amazon.audible.platform.sdk.hushpuppy.services.cm;

import com.amazon.audible.platform.sdk.hushpuppy.navigation.NavigationManager;

/**
 * Maps ASINs between content and companion docs. findAudiobookAsin takes an EBookFormat, so its
 * result may depend on the format; findEbookAsin takes none.
 */
public interface CompanionMappingService {
    /**
     * Check if the mapping information is available
     * @return True if the service is ready, false otherwise
     */
    boolean isMarketplaceSupported();

    /**
     * Get the companion doc asin that given asin will show
     * @param asin ASIN of the content
     * @return The ASIN of the companion doc which should be shown
     */
    String findEbookAsin(String asin);

    /**
     * Get the companion doc asin identifying given asin format.
     * 
     * @param asin ASIN of the content
     * @param format
     * @return The ASIN of the companion doc which should be shown
     */
    String findAudiobookAsin(String asin, EBookFormat format);

    /**
     * Get the NavigationManager.
     * 
     * @return The NavigationManager instance.
     */
    NavigationManager getNavigationManager();
}
