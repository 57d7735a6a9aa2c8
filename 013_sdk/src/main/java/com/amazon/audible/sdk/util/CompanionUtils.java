package com.amazon.audible.sdk.util;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.control.util.HouseholdUtils;

/**
 * CompanionUtils
 *
 */
public class CompanionUtils {
    private static final Log LOG = Log.getLogger(CompanionUtils.class.getName());

    private static final LogMessage EBOOK_COMPANION_VALUES_MESSAGE = new LogMessage("ShouldShowEbookItemCompanionValues", new String[] { "asin", "cloudEntryExists", "downloadEntryExists",  "catalogItemExists"});
    private static final LogMessage AUDIBLE_COMPANION_VALUES_MESSAGE = new LogMessage("ShouldShowAudibleItemCompanionValues", new String[] { "asin", "cloudEntryExists", "downloadEntryExists",  "catalogItemExists"});
    private static final LogMessage EBOOK_CHILD_DISABLED_MESSAGE = new LogMessage("CompanionDisabledForChildProfiles", new String[] { "eBookAsin" });
    private static final LogMessage AUDIBLE_CHILD_DISABLED_MESSAGE = new LogMessage("CompanionDisabledForChildProfiles", new String[] { "audiobookAsin" });

    /**
     * Checks whether the eBook companion has a cloud entry and is either downloaded or present in the catalog
     *
     * @param catalogUtils
     * @param ebookAsin
     * @return true if the companion should be shown, false otherwise
     */
    public static boolean shouldShowEbookCompanion(AudibleCatalogUtils catalogUtils, final String ebookAsin) {
        // Never show companion items for child profiles.
        if (HouseholdUtils.isChildProfile()) {
            AudibleSdkUtil.logInfo(LOG, EBOOK_CHILD_DISABLED_MESSAGE, new String[]{ebookAsin}, "Companion is disabled for child profiles");
            return false;
        }

        if (StringUtils.isNullOrEmpty(ebookAsin)) {
            AudibleSdkUtil.logDebug(LOG, "shouldShowEBookCompanion: do not show switch button as eBookAsin is empty");
            return false;
        }

        CatalogItemExistence a4aCatalogItemExistence = catalogUtils.checkEbookExistence(ebookAsin);
        AudibleSdkUtil.logInfo(LOG, EBOOK_COMPANION_VALUES_MESSAGE, new String[]{ebookAsin, String.valueOf(a4aCatalogItemExistence.isCloudEntryExists()), String.valueOf(a4aCatalogItemExistence.isDownloadEntryExists()), String.valueOf(a4aCatalogItemExistence.getCatalogItem().isPresent())}, null);

        // Shown only with a cloud entry plus either a download entry or a catalog item. A cloud
        // entry alone is not enough.
        return ((a4aCatalogItemExistence.isCloudEntryExists() == true) &&
                ((a4aCatalogItemExistence.isDownloadEntryExists()) || a4aCatalogItemExistence.getCatalogItem().isPresent()));
      
    }

    /**
     * Checks whether the audiobook companion has a cloud entry and is either downloaded or present in the catalog
     *
     * @param catalogUtils
     * @param audiobookAsin
     * @return true if the companion should be shown, false otherwise
     */
    public static boolean shouldShowAudibleCompanion(AudibleCatalogUtils catalogUtils, final String audiobookAsin) {
        // Never show companion items for child profiles.
        if (HouseholdUtils.isChildProfile()) {
            AudibleSdkUtil.logInfo(LOG, AUDIBLE_CHILD_DISABLED_MESSAGE, new String[]{audiobookAsin}, "Companion is disabled for child profiles");
            return false;
        }

        if (StringUtils.isNullOrEmpty(audiobookAsin)) {
            AudibleSdkUtil.logDebug(LOG, "shouldShowAudibleCompanion: do not show switch button as audibleAsin is empty");
            return false;
        }

        CatalogItemExistence catalogSampleExistence  = catalogUtils.checkAudibleExistence(audiobookAsin);
        AudibleSdkUtil.logInfo(LOG, AUDIBLE_COMPANION_VALUES_MESSAGE, new String[]{audiobookAsin, String.valueOf(catalogSampleExistence.isCloudEntryExists()), String.valueOf(catalogSampleExistence.isDownloadEntryExists()), String.valueOf(catalogSampleExistence.getCatalogItem().isPresent())}, null);
        return ((catalogSampleExistence.isCloudEntryExists() == true) &&
                ((catalogSampleExistence.isDownloadEntryExists()) || catalogSampleExistence.getCatalogItem().isPresent()));
    }
}
