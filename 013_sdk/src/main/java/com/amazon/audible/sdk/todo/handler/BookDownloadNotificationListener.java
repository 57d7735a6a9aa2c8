package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.sdk.hushpuppy.services.cm.impl.ContentCatalogUpdateHelper;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdService;

/**
 *
 * This class will Update the Content Catalog with the Kindle Companion for Audio Book & Vice versa.
 */
public class BookDownloadNotificationListener implements NotificationListener {

    private static final Log LOG = Log.getLogger(BookDownloadNotificationListener.class.getName());

    private final CatalogService catalogService;

    private final HouseholdService householdService;

    private final AudibleCatalogUtils audibleCatalogUtils;

    /**
     * Default constructor for BookDownloadNotificationListener.
     * @param catalogService to interact with the content catalog
     * @param householdService to identify household profiles
     */
    public BookDownloadNotificationListener(final CatalogService catalogService,
                                     final HouseholdService householdService) {
        // AudibleCatalogUtils is built over the same catalogService, so both objects read the same
        // catalog.
        this(catalogService, new AudibleCatalogUtils(catalogService), householdService);
    }

    /**
     * This constructor accepts AudibleCatalogUtils for testability reasons
     * @param catalogService to interact with the content catalog
     * @param audibleCatalogUtils to interact with audible catalog
     * @param householdService to identify household profiles
     */
    BookDownloadNotificationListener(final CatalogService catalogService,
                                     final AudibleCatalogUtils audibleCatalogUtils,
                                     final HouseholdService householdService) {

        this.catalogService = catalogService;
        this.audibleCatalogUtils = audibleCatalogUtils;
        this.householdService = householdService;

    }

    @Override
    public void onEvent(final NotificationEvent event) {
            // A null event or an event with no type is logged and dropped.
            if (event != null && event.getType() != null) {

                // Recency is only updated when the active profile has the adult household role
                if (householdService.getActiveProfile() != null &&
                        householdService.getActiveProfile().getHouseholdRole() != null &&
                        householdService.getActiveProfile().getHouseholdRole() == Profile.HouseholdRole.ADULT) {

                    switch (event.getType()) {
                        case AUDIOBOOK_DOWNLOAD_COMPLETE:
                            // Update the Ebook Companion with Recency
                            AudiobookDownloadEvent audibleEvent = (AudiobookDownloadEvent) event.getData();
                            LOG.info("Audio Book download event received ");

                            // If No ebook asin found then skip updating ebook companion
                            if (StringUtils.isNullOrEmpty(audibleEvent.getEbookAsin())) {
                                AudibleSdkUtil.logDebug(LOG, "Skipping updating the ebook companion as it does not exist");
                                // Returning here has the same effect as break, since nothing
                                // follows the switch.
                                return;
                            }

                            // Update recency for the EBOK companion
                            ContentCatalogUpdateHelper.updateRecency(catalogService, audibleCatalogUtils,
                                    audibleEvent.getEbookAsin(), "EBOK");
                            break;

                        case EBOOK_DOWNLOAD_COMPLETE:
                            // Update the Audio Book Companion with Recency
                            EbookDownloadEvent ebookEvent = (EbookDownloadEvent) event.getData();
                            LOG.info("Ebook Book download event received");

                            // If No Audio asin found then skip updating audio companion
                            if (StringUtils.isNullOrEmpty(ebookEvent.getContentType())) {
                                AudibleSdkUtil.logDebug(LOG, "Skipping updating the audio companion as it does not exist");
                                return;
                            }

                            // Update recency for the AUDI companion
                            ContentCatalogUpdateHelper.updateRecency(catalogService, audibleCatalogUtils,
                                    ebookEvent.getContentType(), "AUDI");
                            break;

                        default:
                            // Other event types are logged and cause no catalog update.
                            LOG.error(String.format("Unexpected eventtype %s recevied, dropping it.", event.getType()));
                    }

                } else {
                    AudibleSdkUtil.logDebug(LOG, "Currently in non Adult household profile, dropping updating of recency in cc.db");
                    MetricsUtils.getInstance().logEvent("WhisperSyncForVoice", "KFTModeRecencyUpdateInCCDbCancelled");
                }

            } else {
                LOG.error("Empty Event invoked");
            }
    }
}
