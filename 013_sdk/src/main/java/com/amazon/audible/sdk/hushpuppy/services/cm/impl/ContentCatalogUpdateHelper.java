/*
 * Writes companion links, access times and listening progress into the content catalog through
 * CatalogTransaction objects. applyCatalogChanges drains a queue of companion change events. For
 * each relationship it uses setCompanionKeys to set or clear the companion key on every catalog
 * entry of the ebook side and the audiobook side, then commits everything once. updateRecency
 * stamps the current time as last access on one active entry. updateListeningProgressAndRecency
 * derives a percent complete from a playback position and the audiobook duration, read from the
 * player if it holds that title or else from the file, and passes both to AudibleCatalogUtils.
 */
package com.amazon.audible.sdk.hushpuppy.services.cm.impl;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.repository.CMChangeEvent;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.player.AudiblePlayerService;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.CatalogTransaction;
import com.amazon.kindle.content.catalog.MutableEntry;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.Date;
import java.util.List;
import java.util.Queue;

public class ContentCatalogUpdateHelper {
    private static final Log LOG = Log.getLogger(ContentCatalogUpdateHelper.class.getName());

    /**
     * The loop ends only when peek finds the queue empty, so every event is polled off, including
     * ones skipped for missing data. All updates share the one transaction begun here and are
     * committed once after the loop, so an empty queue still leads to a commit with no changes.
     * Success or failure is only logged and reported as a metric, never thrown.
     */
    public static void applyCatalogChanges(CatalogService catalogService, final MetricsUtils metricsUtils,
            final Queue<CMChangeEvent> getCompanionChangeEventQueue, final boolean shouldCommit) {
        final CatalogTransaction catalogTransaction = catalogService.beginTransaction();
        while (getCompanionChangeEventQueue.peek() != null) {
            final CMChangeEvent cmChangeEvent = getCompanionChangeEventQueue.poll();
            // If the queue is emptied between peek and poll, poll returns null and the loop simply
            // checks peek again.
            if (cmChangeEvent == null) {
                continue;
            }
            final IRelationship relationship = cmChangeEvent.getRelationship();
            if (relationship == null) {
                LOG.error("Trying to update companion from content catalog with null relationship");
                continue;
            }
            // Both companions must be present because each change writes to the entries of both
            // sides; an event missing either is dropped without touching the catalog.
            if (relationship.getEbookCompanion() == null) {
                LOG.error("Trying to update companion content catalog with null ebook");
                continue;
            }
            if (relationship.getAudioCompanion() == null) {
                LOG.error("Trying to update companion in content catalog with null audiobook");
                continue;
            }
            switch (cmChangeEvent.getChangeType()) {
                // A delete clears the companion key on both sides by passing null as the companion
                // ASIN.
                case DELETE:
                    setCompanionKeys(catalogService, catalogTransaction, relationship.getEbookCompanion().getASIN(),
                            null, "EBOK");
                    setCompanionKeys(catalogService, catalogTransaction, relationship.getAudioCompanion().getASIN(),
                            null, "AUDI");
                    break;
                // An update links the two sides crosswise: with ebook ASIN E and audiobook ASIN A,
                // EBOK entries keyed E get companion A and AUDI entries keyed A get companion E.
                // Any other change type is ignored.
                case UPDATE:
                    setCompanionKeys(catalogService, catalogTransaction, relationship.getEbookCompanion().getASIN(),
                            relationship.getAudioCompanion().getASIN(), "EBOK");
                    setCompanionKeys(catalogService, catalogTransaction, relationship.getAudioCompanion().getASIN(),
                            relationship.getEbookCompanion().getASIN(), "AUDI");
                    break;
                default:
                    break;
            }
        }
        // Success is judged from the transaction result, whose change count is the number logged.
        // metricsUtils may be null, and then only the log line is written.
        final CatalogTransaction.TransactionResult transactionResult = catalogTransaction.commit(!shouldCommit);
        if (transactionResult.isSuccess()) {
            if (metricsUtils != null) {
                metricsUtils.logEvent("WhisperSyncForVoice", "CompanionMappingContentCatalogUpdateSuccessful");
            }
            LOG.info(String.format("Successfully commit content catalog transaction with %d changes",
                    transactionResult.getChangeCount()));
            return;
        }
        if (metricsUtils != null) {
            metricsUtils.logEvent("WhisperSyncForVoice", "CompanionMappingContentCatalogUpdateFailed");
        }
        LOG.error("Failed to commit the content catalog update.");
    }

    /**
     * Stages, without committing, a companion key on every catalog entry whose CDE key is
     * elementASIN and whose type is cdeType; a null companionASIN clears it. If nothing matches,
     * only an error is logged, so in a pair the other side can still be updated in the same
     * transaction.
     */
    private static void setCompanionKeys(final CatalogService catalogService,
            final CatalogTransaction catalogTransaction, final String elementASIN, final String companionASIN,
            final String cdeType) {
        final AudibleCatalogUtils audibleCatalogUtil = new AudibleCatalogUtils(catalogService);
        final List<MutableEntry> cdeElementEntries = audibleCatalogUtil.findEntriesByCdeKeyAndType(elementASIN,
                cdeType);
        if (cdeElementEntries == null || cdeElementEntries.isEmpty()) {
            LOG.error("Could not find a catalog entry with the provided ASIN");
            return;
        }
        MutableEntry mutableEntry = null;
        // Every match is updated, not just the first, since several entries can share one key and
        // type; null list items are skipped.
        for (final MutableEntry entry : cdeElementEntries) {
            mutableEntry = entry;
            if (mutableEntry == null) {
                continue;
            }
            mutableEntry.setCompanionCdeKey(companionASIN);
            catalogTransaction.updateEntry(mutableEntry);
        }
    }

    /**
     * Stamps the current time as the last access date of the active entry for asin, looked up by
     * its type, and commits in its own transaction. A null asin or cdetype throws
     * IllegalArgumentException. A type other than AUDI or EBOK, or no active entry, only logs an
     * error and returns without committing the transaction begun here.
     */
    public static void updateRecency(final CatalogService catalogService, AudibleCatalogUtils audibleCatalogUtil,
            String asin, String cdetype) {
        if (asin == null) {
            LOG.error("updateRecency: cdeKey is null or empty");
            throw new IllegalArgumentException("cdeKey is null or empty");
        }
        if (cdetype == null) {
            LOG.error("updateRecency: cdeType is null or empty");
            throw new IllegalArgumentException("cdeType is null or empty");
        }
        CatalogTransaction catalogTransaction = catalogService.beginTransaction();

        CatalogEntry result = null;
        // Only AUDI and EBOK have lookups; any other type leaves result null and falls to the
        // not-found return below.
        if (cdetype.equals("AUDI")) {
            result = audibleCatalogUtil.findActiveAudibleEntry(asin);
        }
        else if (cdetype.equals("EBOK")) {
            result = audibleCatalogUtil.findActiveEbookEntry(asin);
        }
        if (result == null) {
            LOG.error("updateRecency: Unable to find the non archived entry for " + asin);
            return;
        }
        LOG.info("Updating last access time for : " + asin);
        // The found entry is read-only, so its mutable form is fetched by UUID before the date can
        // be set.
        MutableEntry mutableEntry = catalogService.getMutableEntry(result.getUUID());
        mutableEntry.setLastAccessDate(new Date());
        catalogTransaction.updateEntry(mutableEntry);
        CatalogTransaction.TransactionResult transactionResult = catalogTransaction.commit();
        if (transactionResult.isSuccess()) {
            LOG.info("Successfully update the last access time");
        } else {
            LOG.error("Failed to update the last access time");
        }
    }

    /**
     * Update the listening progress and the last access date in the catalog for an audiobook.
     * 
     * @param asin
     *            of the audiobook
     * @param position
     *            of the audiobook
     * @param updateListeningProgress
     *            whether or not to update the listening progress
     * @param updateRecency
     *            whether or not to update the last access date
     */
    public static void updateListeningProgressAndRecency(String asin, long position, boolean updateListeningProgress,
            boolean updateRecency) {
        // Validate the arguments
        AudibleSdkUtil.logDebug(
                LOG,
                String.format(
                        "updateListeningProgressAndRecency invoked with asin %s, position %s, updateListeningProgress %s, updateRecency %s",
                        asin, position, updateListeningProgress, updateRecency));
        // Every failed check below returns after logging, so callers cannot tell whether the
        // catalog was changed.
        if (StringUtils.isNullOrEmpty(asin)) {
            LOG.error("updateListeningProgressAndRecency: asin is null or empty");
            return;
        }
        // With both flags false there is nothing to write, so the call returns before any service
        // lookups.
        if (!updateListeningProgress && !updateRecency) {
            LOG.error("updateListeningProgressAndRecency: both updateListeningProgress and updateRecency are false, returning");
            return;
        }
        AudiblePlayerService audiblePlayer = (AudiblePlayerService) Framework.getService(AudibleAudioPlayer.class);
        CatalogService catalogService = (CatalogService) Framework.getService(CatalogService.class);
        AudibleCatalogUtils audibleCatalogUtil = new AudibleCatalogUtils(catalogService);
        CatalogEntry result = audibleCatalogUtil.findActiveAudibleEntry(asin);

        // An entry without a location has no file on the device, and the fallback below needs that
        // file to read the duration.
        if (result == null || StringUtils.isNullOrEmpty(result.getLocation())) {
            LOG.error("updateListeningProgressAndRecency: Unable to find the downloaded audiobook entry.");
            return;
        }
        // -1 marks an unknown duration. It stays -1 when neither the player nor the file metadata
        // supplies one, and the check below then stops the update.
        long audiobookDuration = -1;

        // The player's metadata is used only when it holds this same ASIN, which avoids opening
        // the file; another loaded title would give the wrong duration.
        if (audiblePlayer.getMetadata() != null && asin.equals(audiblePlayer.getMetadata().getAsin())) {
            audiobookDuration = audiblePlayer.getMetadata().getDuration();
            AudibleSdkUtil.logDebug(LOG, String.format("Found asin %s loaded in the player, retrieved duration %s",
                    asin, audiobookDuration));
        } else {
            AudibleSdkUtil.logDebug(
                    LOG,
                    String.format(
                            "Could not find asin %s loaded in the player,"
                                    + " now opening the file through AudibleMetadataHelper", asin));
            final AudibleFileMetadata audibleFileMetadata = AudibleMetadataHelper.getAudibleFileMetadata(result
                    .getLocation());
            if (audibleFileMetadata != null) {
                audiobookDuration = audibleFileMetadata.getDuration();
                AudibleSdkUtil.logDebug(LOG,
                        String.format("Retrieved duration %s by opening the file", audiobookDuration));
            }
        }

        AudibleSdkUtil.logDebug(LOG, String.format(
                "Audiobook position %s, Audiobook Duration %s, ", position, audiobookDuration));

        // A zero or negative duration, including the -1 default, ends the call with no catalog
        // write, even when only recency was asked for, so recency also depends on a known
        // duration.
        if (audiobookDuration <= 0) {
            LOG.info("updateListeningProgressAndRecency: Could not update Listening progress as "
                    + "audiobookduration is less than or equal to zero");
            return;
        }

        final int percentCompleted = AudibleSdkUtil.calculatePercent(position, audiobookDuration);
        AudibleSdkUtil.logDebug(LOG, "updating percentCompleted to " + percentCompleted);
        // Both flags pass through, so applyCatalogUpdate writes progress, recency or both, with
        // the current time as the access date.
        audibleCatalogUtil.applyCatalogUpdate(result, result.getLocation(), updateListeningProgress, percentCompleted,
                updateRecency, new Date());
        return;
    }

}
