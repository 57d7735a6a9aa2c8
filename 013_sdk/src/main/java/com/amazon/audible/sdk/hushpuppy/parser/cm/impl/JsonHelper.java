/*
 * Builds Companion and Relationship objects from values collected while parsing companion mapping
 * JSON. When a required value is missing, each method logs at debug level and returns null instead
 * of throwing, so callers must check for null.
 */
package com.amazon.audible.sdk.hushpuppy.parser.cm.impl;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.Companion;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.ICompanion;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.Relationship;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICompanionMappingParser;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;

/**
 * Helper for building companions and relationships from parsed JSON values.
 */
public final class JsonHelper {

    private static final Log LOG = Log.getLogger(JsonHelper.class.getSimpleName());

    /**
     * Requires asin, acr and format to be non-empty; title is not checked and may be empty. The
     * builders themselves must be non-null, because toString is called on each of them.
     */
    public static ICompanion createCompanion(final StringBuilder asin, final StringBuilder acr, final StringBuilder title,
            final StringBuilder format) {
        if (StringUtils.isNullOrEmpty(asin.toString()) || StringUtils.isNullOrEmpty(acr.toString()) || StringUtils.isNullOrEmpty(format.toString())) {
            AudibleSdkUtil.logDebug(LOG, "Unable to make Companion. Either ASIN, ACR or FORMAT is passed null.");
            return null;
        }
        return new Companion(asin.toString(), acr.toString(), title.toString(), format.toString());
    }

    /**
     * Checks run in order: ebook companion, then ownership type, then audiobook companion. The
     * ownership type only decides whether a null audiobook companion is allowed; it is not stored
     * in the relationship.
     */
    public static IRelationship createRelationship(final ICompanion ebookCompanion, final ICompanion audiobookCompanion,
            final StringBuilder previousAsin, final StringBuilder ebookOwnership, final boolean audiobookOwnership,
            final long lastUpdatedTimestamp, final ICompanionMappingParser.EbookOwnershipType ebookOwnershipType) {

        if (null == ebookCompanion) {
            AudibleSdkUtil.logDebug(LOG, "Unable to make Relationship. Ebook Companion is passed null.");
            return null;
        }

        if (null == ebookOwnershipType) {
            AudibleSdkUtil.logDebug(LOG, "Unable to make Relationship. EbookOwnership type is passed null");
            return null;
        }

        // For DELETE, a null audiobook companion is accepted, and the relationship is built with
        // that null.
        if (ICompanionMappingParser.EbookOwnershipType.DELETE != ebookOwnershipType && null == audiobookCompanion) {
            AudibleSdkUtil.logDebug(LOG, "Unable to make Relationship. Audiobook Companion is passed null.");
            return null;
        }

        // A null previous ASIN becomes an empty string; ebookOwnership must be non-null.
        return new Relationship(ebookCompanion, audiobookCompanion, null == previousAsin ? "" : previousAsin.toString(),
                ebookOwnership.toString(), audiobookOwnership, lastUpdatedTimestamp);
    }
}
