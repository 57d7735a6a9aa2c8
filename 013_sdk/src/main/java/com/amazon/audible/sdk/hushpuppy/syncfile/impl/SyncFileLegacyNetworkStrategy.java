/*
 * Download strategy that gets the sync file's ACR from relationships already stored in the
 * repository, then downloads the file. start calls onStartDownload, which moves to
 * FETCHING_SYNC_ACR, picks the matching relationship, builds a SyncRelationship from the event and
 * that ACR, and calls the inherited downloadSyncFile. notifyResult later moves a
 * DOWNLOADING_SYNC_FILE state to DOWNLOADED or FINISHED_WITH_ERROR. Each of the four handled
 * states is forwarded to the state listener together with the event's ebook ACR and the current
 * relationship.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileStrategyStateChangeListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadStrategy;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileState;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileUtils;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;

import java.util.List;

/**
 * Sync File Legacy Network Strategy depends on HushpuppyRepository for determining metadata information of Sync File and then downloads the Sync File.
 */
public class SyncFileLegacyNetworkStrategy extends SyncFileDownloadStrategy {

    private static final Log LOG = Log.getLogger(SyncFileLegacyNetworkStrategy.class.getName());

    private final IHushpuppyRepository repository;

    public SyncFileLegacyNetworkStrategy(final IHushpuppyRepository repo,
                                         final SyncFileDownloadEvent aEvent,
                                         final ISyncFileStrategyStateChangeListener listener,
                                         final AudibleDownloadManager downloadManager) {
        // Public constructor that uses the metrics singleton; the package-private one below allows
        // metrics to be supplied.
        this(repo, aEvent, listener, downloadManager, MetricsUtils.getInstance());
    }


    SyncFileLegacyNetworkStrategy(final IHushpuppyRepository repo,
                                  final SyncFileDownloadEvent aEvent,
                                  final ISyncFileStrategyStateChangeListener listener,
                                  final AudibleDownloadManager downloadManager,
                                  final MetricsUtils metrics) {
        // The superclass is initialized first, then a null repository is rejected with an
        // IllegalArgumentException, so the object is never left without one.
        super(aEvent, listener, downloadManager, metrics);
        if (null == repo) {
            LOG.logWarning(ERROR_BUILDING_STRATEGY_MESSAGE, new String[] { "Unable to create the stategy" },
                    "Invalid HushpuppyRepository sent");
            throw new IllegalArgumentException("HushpuppyRepository passed is null");
        }

        this.repository = repo;
    }

    /**
     * It will be invoked on a background thread.
     */
    @Override
    public void start() {
        AudibleSdkUtil.logDebug(LOG, "Starting the SyncFileLegacyNetworkStrategy on background thread: " + AudibleSdkUtil.getCurrentThreadName());
        onStartDownload();
    }

    @Override
    protected void onStartDownload() {
        // The relationship field is assigned only after the lookup succeeds, so this first
        // notification and a lookup failure carry whatever relationship the base class already
        // held.
        setState(SyncFileState.FETCHING_SYNC_ACR);

        final IRelationship matchingRelationship = findMatchingRelationship(event);
        // Unable to find sync file, send notification and return.
        if (null == matchingRelationship) {
            LOG.logError(ERROR_BUILDING_STRATEGY_MESSAGE, new String[] { "Unable to download syncfile" },
                    "Did not find matching Relationship in the local db");
            setState(SyncFileState.FINISHED_WITH_ERROR);
            return;
        }

        AudibleSdkUtil.logDebug(LOG, "Found Matching Relationship for downloading sync file");
        // The sync file ACR comes from the stored relationship; the event supplies the other
        // fields of the SyncRelationship that later notifications carry.
        syncAcr = matchingRelationship.getSyncFileAcr();
        relationship = SyncRelationship.fromEvent(event, syncAcr);

        downloadSyncFile();
    }

    @Override
    protected synchronized void setState(final SyncFileState newState) {
        final SyncFileState tmpStore = state;
        state = newState;
        AudibleSdkUtil.logDebug(LOG, "SyncFileState: Moving from " + tmpStore + "to " + newState);
        switch (newState) {
            case FETCHING_SYNC_ACR:
            case DOWNLOADING_SYNC_FILE:
            case DOWNLOADED:
            case FINISHED_WITH_ERROR:
                // Notify every time there is a valid state, then SyncFileController might be able to update the inmemory map accordingly.
                notifyStateChange();
                break;

            default:
                break;
        }
    }

    void notifyStateChange() {
        stateListener.onStrategyStateChanged(state, event.getEbookAcr(), relationship);
    }

    @Override
    protected void notifyResult(final boolean successful, final String message) {
        if (successful) {
            if (SyncFileState.DOWNLOADING_SYNC_FILE.equals(state)) {
                LOG.logInfo(SUCCESS_DOWNLOADING_SYNC_FILE_MESSAGE, new String[] { "SyncFile Download success" }, message);
                setState(SyncFileState.DOWNLOADED);
            }
        }
        else {
            if (SyncFileState.DOWNLOADING_SYNC_FILE.equals(state)) {
                LOG.logError(ERROR_DOWNLOADING_SYNC_FILE_MESSAGE, new String[] { "Unable to download sync file" }, message);
                setState(SyncFileState.FINISHED_WITH_ERROR);
            }
        }
    }

    /**
     * Queries the repository by ebook ACR, the companion ASIN derived from the event's file name,
     * and the format's enum name. A repository exception yields null, which onStartDownload turns
     * into FINISHED_WITH_ERROR.
     */
    private IRelationship findMatchingRelationship(final SyncFileDownloadEvent aEvent) {
        final String ebookAcr = aEvent.getEbookAcr();
        final String audioAcr = aEvent.getFileName();
        final EBookFormat format = aEvent.getFormat();
        aEvent.getAsin();
        final String companionAsin = SyncFileUtils.getAcrAsin(audioAcr);
        final String formatPrefix = format.name();
        List<IRelationship> relationships = null;
        try {
            relationships = repository.findRelationships(ebookAcr, companionAsin, formatPrefix);
        }
        catch (HushpuppyRepoException e) {
            LOG.warning("Unable to find any relationship matching the syncdownloadevent." + e.getMessage());
            return null;
        }

        IRelationship matchingRelationship = null;

        // Pick the relationship with the highest audio companion version.
        for (IRelationship relationship: relationships) {

            // if there is none set yet, use the first one.
            if (null == matchingRelationship) {
                matchingRelationship = relationship;
                continue;
            }

            if (!StringUtils.isNullOrEmpty(relationship.getAudioCompanion().getVersion())
                    && !StringUtils.isNullOrEmpty(matchingRelationship.getAudioCompanion().getVersion())
                    && Integer.parseInt(relationship.getAudioCompanion().getVersion()) > Integer
                    .parseInt(matchingRelationship.getAudioCompanion().getVersion())) {
                matchingRelationship = relationship;
            }
        }

        return matchingRelationship;
    }
}
