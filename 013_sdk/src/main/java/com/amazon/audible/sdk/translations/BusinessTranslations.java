package com.amazon.audible.sdk.translations;

import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

/**
 * Contains business translation methods for Audible. Some examples are methods for generating URLs or strings in a particular
 * marketplace-dependent format.
 *
 */
public abstract class BusinessTranslations {
    public static final String httpScheme = "http";

    public static final String httpsScheme = "https";

    public static final String syncFileSegment = "syncfile";

    public static final String syncFileAcrSegment = "syncfileacr";

    public static final String hpSegment = "hp";

    /**
     * Marketplace id of the German marketplace.
     */
    private static final String deMarketplaceId = "A1PA6795UKMFR9";

    /**
     * Singleton instance of this class
     */
    private static BusinessTranslations instance;

    /**
     * Get singleton instance for the business translations class.
     *
     * @return BusinessTranslations singleton instance
     */
    public static synchronized BusinessTranslations getInstance() {

        // Only a non-null instance is cached. Every null return below is retried on the next call.
        if (instance != null) {
            return instance;
        }

        AmazonRegistrationService registrationService =
                (AmazonRegistrationService) Framework.getService(AmazonRegistrationService.class);

        // A missing service or an unregistered device yields null, so callers must null-check the
        // result.
        if (registrationService == null) {

            return null;
        }

        if (!registrationService.isRegistered()) {
            return null;
        }

        String marketPlaceId = registrationService.getAccount().getMarketplace();

        // Any marketplace id not listed here leaves instance null, and null is returned.
        if ("ATVPDKIKX0DER".equals(marketPlaceId)) {
            instance = new BusinessTranslationsUs();
        } else if ("A1F83G8C2ARO7P".equals(marketPlaceId)) {
            instance = new BusinessTranslationsUk();
        } else if (deMarketplaceId.equals(marketPlaceId)) {
            instance = new BusinessTranslationsDe();
        }

        return instance;
    }

    /**
     * Invalidate the singleton instance. The next call to #getInstance() will create a new instance based on the latest device
     * registration information.
     */
    public static synchronized void reset() {
        // Call this after registration or marketplace changes. Otherwise the cached instance keeps
        // the old domain.
        instance = null;
    }

    /**
     * Get the domain suffix, e.g. "com", "co.uk" or "de"
     *
     * @return domain suffix
     */
    public abstract String getDomainSuffix();

    /**
     * Get the CDS endpoint for the current device registration.
     *
     * @return CDS service url
     */
    public String getCdsBaseUrl() {
        return String.format("%s://cds.audible.%s", httpScheme,
                getDomainSuffix());
    }

    /**
     * Get the Audible API endpoint for the current device registration.
     *
     * @return Audible API url
     */
    public String getApiBaseUrl() {
        return String.format("%s://api.audible.%s/1.0", httpsScheme,
                getDomainSuffix());
    }

    /**
     * Get the sync delivery URL for the given sync path segment.
     *
     * @param path
     *            path segment appended after the sync file segment
     * @return sync delivery URL for the given sync path segment
     */
    public String getSyncDeliveryUrl(String path) {
        return String.format("%s://syncdelivery.audible.%s/%s/%s/%s",
                httpsScheme, getDomainSuffix(), hpSegment, syncFileSegment,
                path);
    }

    /**
     * Get the sync_file_acr url for the current device registration.
     *
     * @return sync_file_acr url
     */
    public String getSyncFileAcrUrl() {
        return String.format("%s://syncdelivery.audible.%s/%s/%s", httpsScheme,
                getDomainSuffix(),
                hpSegment, syncFileAcrSegment);
    }
}
