/*
 * Singleton controller that tracks sync file downloads per ebook ACR and hands out position sync
 * managers built from downloaded sync files. Download strategies report progress through
 * onStrategyStateChanged. That method keeps an in-memory state per ebook while a download runs or
 * after it fails, writes the relationship to storage when the download starts, and notifies
 * registered availability listeners on success or failure. getPositionSyncManager checks that
 * in-memory map first, then the repository, then loads sync data from the full sync file on disk.
 * When this yields nothing, it schedules background work on the executor that either dispatches a
 * new download event or checks whether a sideloaded ebook and its audiobook are both present.
 * Initializing the class installs HushpuppySyncIntegration as the sync library's delegate.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.repository.impl.StorageController;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileController;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileStrategyStateChangeListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManager;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManagerAvailabilityListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileState;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileUtils;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncRelationshipWithStateBundle;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.audible.hushpuppy.sync.ISyncData;
import com.audible.hushpuppy.sync.SyncIntegration;
import com.audible.hushpuppy.sync.ThreadSafeReadAlongSyncDataProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

/**
 * Gives access to WhisperSync Position Sync Manager objects and tracks sync file download states.
 */
public class SyncFileController implements ISyncFileController, ISyncFileStrategyStateChangeListener {

    private static final Log LOG = Log.getLogger(SyncFileController.class.getName());
    /**
     * Shared log template with one "Reason" parameter; every use passes a one-element array
     * holding the reason text.
     */
    private static final LogMessage errorLogMessage = new LogMessage("SyncFileErrorLogMessage", new String[] { "Reason" });
    private static final String downloadThreadName = "DownloadSyncFileThread";


    /**
     * Availability listeners. The default is a CopyOnWriteArraySet, but add, remove and
     * notification also synchronize on the set, so listener callbacks run while that lock is held.
     */
    private final Set<IWsPositionSyncManagerAvailabilityListener> listeners;
    private final IHushpuppyRepository repository;
    private final ThreadSafeReadAlongSyncDataProvider syncDataProvider;
    /**
     * Keyed by ebook ACR. An entry exists only while a download is fetching or downloading, or
     * after it finished with error. DOWNLOADED removes it. While an entry exists,
     * getPositionSyncManager returns null.
     */
    private final Map<String, SyncRelationshipWithStateBundle> inMemoryStates;
    private final AudibleNotificationService notificationService;
    private final MetricsUtils metrics;
    /**
     * Runs background work: the sideload check and the download re-trigger. The default runs each
     * task on the shared ThreadPool under the DownloadSyncFileThread name.
     */
    private final Executor executor;

    static {
        // Runs once when the class is initialized, before any instance is used, so the sync
        // library logs through the SDK and reports failures as metrics.
        SyncIntegration.setDelegate(new HushpuppySyncIntegration());
    }

    /**
     * Package-private constructor that allows every collaborator to be supplied. A null executor
     * falls back to the ThreadPool-backed one, so callers need not provide threading.
     */
    SyncFileController(
            final Set<IWsPositionSyncManagerAvailabilityListener> listeners,
            final IHushpuppyRepository repository,
            final ThreadSafeReadAlongSyncDataProvider syncDataProvider,
            final Map<String, SyncRelationshipWithStateBundle> inMemoryStates,
            final AudibleNotificationService notificationService,
            final MetricsUtils metrics,
            final Executor executor) {
        this.listeners = listeners;
        this.repository = repository;
        this.syncDataProvider = syncDataProvider;
        this.inMemoryStates = inMemoryStates;
        this.notificationService = notificationService;
        this.metrics = metrics;
        if (null == executor) {
            this.executor = new Executor() {
                @Override
                public void execute(final Runnable command) {
                    ThreadPool.getInstance().execute(command, downloadThreadName);
                }
            };
        } else {
            this.executor = executor;
        }
    }

    /**
     * Production wiring: thread-safe listener set and state map, repository and metrics
     * singletons, and the notification service looked up from the Framework.
     */
    private SyncFileController() {
        this(new CopyOnWriteArraySet<IWsPositionSyncManagerAvailabilityListener>(),
                HushpuppyRepository.getInstance(),
                new ThreadSafeReadAlongSyncDataProvider(),
                Collections.synchronizedMap(new HashMap<String, SyncRelationshipWithStateBundle>()),
                (AudibleNotificationService) Framework.getService(AudibleNotificationService.class),
                MetricsUtils.getInstance(),
                null);
    }

    // Lazy-Loaded Singleton that will be initialized when getInstance is called.
    private static final class SingletonHolder {
        /**
         * Holder idiom: the instance is built only when getInstance first touches SingletonHolder,
         * and JVM class initialization guarantees this happens exactly once.
         */
        private static SyncFileController instance = new SyncFileController();
    }

    /**
     * @return Singleton instance
     */
    public static final SyncFileController getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean removeSyncFile(final String ownerId, final String fileName) {
        // Returns false for a missing file without attempting a delete; otherwise the result is
        // whatever File.delete reports.
        if (!SyncFileUtils.syncFileExists(fileName)) {
            AudibleSdkUtil.logDebug(LOG, "Unable to remove syncfile, as file does not exist");
            return false;
        }

        final File file = SyncFileUtils.getExistingSyncFile(fileName);
        return file.delete();
    }

    @Override
    public boolean removeSyncFilesAndRelationships(final String asin) {
        boolean result = false;
        if (StringUtils.isNullOrEmpty(asin)) {
            LOG.info("Request to remove sync file came for empty audiobook asin. Ignoring.");
            return result;
        }

        AudibleSdkUtil.logDebug(LOG, "Remove Full Sync File and Sync Relationship for asin:" + asin);

        List<ISyncRelationship> allSyncRelationshipForAsin = null;
        try {
            allSyncRelationshipForAsin = repository.findSyncRelationshipsByAsin(asin);
        } catch (HushpuppyRepoException e) {
            // A repository failure aborts before any file or relationship is touched.
            LOG.error("Exception reading sync relationships from the hushpuppy database. Sync file will not be removed.");
            return result;
        }
        for (ISyncRelationship syncRelationship: allSyncRelationshipForAsin) {
            // true with a null base name asks for the full sync file name; null comes back when no
            // such file exists on disk.
            File fullsyncFileToRemove = createSyncFile(syncRelationship, true, null);
            if (null != fullsyncFileToRemove) {

                // Try to delete the File.
                result = fullsyncFileToRemove.delete();
                if (!result) {
                    LOG.error("Failed to delete sync file from disk.");
                }
                else {
                    AudibleSdkUtil.logDebug(LOG, "Sync File Removed successfully.");
                }
            }
            else {
                LOG.error("Cannot remove sync file because one was not found with the specified ISyncRelationship");
            }

            try {
                repository.deleteSyncRelationship(syncRelationship);
                AudibleSdkUtil.logDebug(LOG, "SyncRelationship removed successfully.");
            }
            catch (HushpuppyRepoException e) {
                LOG.error("Failed to delete sync relationship from the hushpuppy database.");
            }
        }

        return result;
    }

    @Override
    public File getSyncFile(final IRelationship relationship) {
        // Looks up the file by the relationship's sync file name and returns it only if it exists;
        // both invalid input and a missing file yield null with a warning.
        if (relationship == null || StringUtils.isNullOrEmpty(relationship.getSyncFileName())) {
            LOG.logWarning(errorLogMessage, new String[] { "Relationship passed is null, or syncFileACR is empty" }, "Request to getSyncFile failed");
            return null;
        }

        AudibleSdkUtil.logDebug(LOG, "Retrieving sync file for relationship " + relationship.toString());
        File result = SyncFileUtils.getExistingSyncFile(relationship.getSyncFileName());


        if (null != result && result.exists()) {
            AudibleSdkUtil.logDebug(LOG, "SyncFile:" + result.getPath());
            return result;
        } else {
            LOG.logWarning(errorLogMessage, new String[] { "SyncRelationship passed does not have valid sync file acr, returning null" }, "Request to getSyncFile failed");
        }

        return null;
    }

    @Override
    public File createSyncFile(final ISyncRelationship relationship, final boolean retrieveFullSyncFile, final String syncFileBaseName) {
        if (relationship == null) {
            LOG.logError(errorLogMessage, new String[] { "SyncRelationship passed is null" }, "Request to getSyncFile failed");
            return null;
        }

        String absFileName = SyncFileUtils.buildSyncFileName(relationship.getFileName(), retrieveFullSyncFile, syncFileBaseName, relationship.getSyncAsin(), false);
        if (StringUtils.isNullOrEmpty(absFileName)) {
            LOG.logError(errorLogMessage, new String[] { "SyncFileName is empty" }, "Request to getSyncFile failed");
            return null;
        }

        AudibleSdkUtil.logDebug(LOG, "Retrieving sync file for syncRelationship " + relationship.toString());
        File result = SyncFileUtils.getExistingSyncFile(absFileName);

        if (null != result && result.exists()) {
            AudibleSdkUtil.logDebug(LOG, "SyncFile:" + result.getPath());
            return result;
        } else {
            LOG.logWarning(errorLogMessage, new String[] { "SyncRelationship passed does not have valid sync file acr, returning null" }, "Request to getSyncFile failed");
        }

        return null;
    }

    @Override
    public void onStrategyStateChanged(final SyncFileState syncFileState, final String ebookAcr, final ISyncRelationship searchSyncRel) {
        if (null == syncFileState) {
            LOG.logInfo(errorLogMessage, new String[] { "Recieved callback for onStateChange with null SyncFileState" }, "Returning.");
            return;
        }

        if (null == searchSyncRel) {
            LOG.logInfo(errorLogMessage, new String[] { "Recieved callback for onStateChange with null ISyncRelationship" }, "Returning.");
            return;
        }

        // States not listed here, such as NONE, fall through without changing the map or notifying
        // anyone.
        switch (syncFileState) {
            case FETCHING_SYNC_ACR:
                // Update our inmemory cache
                AudibleSdkUtil.logDebug(LOG, "Received fetching Sync ACR State change callback, adding to inmemory list");
                inMemoryStates.put(ebookAcr, new SyncRelationshipWithStateBundle(syncFileState, searchSyncRel));
                break;

            // The relationship is stored through StorageController before caching the state, so it
            // is already persisted when the download is in flight.
            case DOWNLOADING_SYNC_FILE:
                //Update file system cache
                StorageController.getInstance().applySyncRelationship(searchSyncRel);
                // Update our inmemory cache
                inMemoryStates.put(ebookAcr, new SyncRelationshipWithStateBundle(syncFileState, searchSyncRel));
                break;

            // Removing the entry lets later getPositionSyncManager calls read the relationship and
            // file instead of returning null, and getSyncFileState goes back to NONE.
            case DOWNLOADED:
                AudibleSdkUtil.logDebug(LOG, "Sync file downloaded, remove the inmemory state and notifying listeners. ");
                // Remove the inmemory sync file state from the map (its available in fs now).
                inMemoryStates.remove(ebookAcr);
                // Notify listeners of an available position sync manager
                notifyListeners(syncFileState, searchSyncRel);
                break;

            // The failed state stays cached, so getPositionSyncManager keeps returning null for
            // this ebook and getSyncFileState reports FINISHED_WITH_ERROR until another state
            // change replaces the entry.
            case FINISHED_WITH_ERROR:
                AudibleSdkUtil.logDebug(LOG, "Sync file download failed, updating the inmemory state and notifying listeners. ");
                // Update our inmemory cache
                inMemoryStates.put(ebookAcr, new SyncRelationshipWithStateBundle(syncFileState, searchSyncRel));
                // Notify listeners of a state change.
                notifyListeners(syncFileState, searchSyncRel);
                break;
        }
    }

    @Override
    public void addAvailabilityListener(final IWsPositionSyncManagerAvailabilityListener listener) {
        if (null == listener) {
            AudibleSdkUtil.logDebug(LOG, "Null listener is passed for registerSyncFileDownloadListener, ignoring.");
            return;
        }

        // Adding a listener twice has no effect because the set ignores duplicates.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeAvailabilityListener(final IWsPositionSyncManagerAvailabilityListener listener) {
        if (null == listener) {
            AudibleSdkUtil.logDebug(LOG, "Null listener is passed for unregisterSyncFileDownloadListener, ignoring.");
            return;
        }

        synchronized (listeners) {
            // Removing a listener that is not registered does nothing.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public SyncFileState getSyncFileState(final String ebookAcr) {
        AudibleSdkUtil.logDebug(LOG, "Incoming request to getSyncFileState" + ebookAcr);

        // Check the in memory list to see if the state exists or not.
        if (inMemoryStates.containsKey(ebookAcr)) {
            AudibleSdkUtil.logDebug(LOG, "Found the sync file state in memory. Returning. ");
            return inMemoryStates.get(ebookAcr).getState();
        }

        AudibleSdkUtil.logDebug(LOG, "Did not find syncFileState in memory for " + ebookAcr);
        return SyncFileState.NONE;
    }

    /**
     * This method tries to:
     * #1. fetch the SyncRelationship from the db. If it exists, it will fetch the WsPositionSyncManager.
     * #2. If it cannot fetch it, return null and retrigger the download of the sync file in the background.
     * #3. if SyncRelationship does not exist, return null and check the sideloaded ebook scenario in the background.
     */
    @Override
    public IWsPositionSyncManager getPositionSyncManager(final String ebookAcr, final String guid) {
        if (StringUtils.isNullOrEmpty(ebookAcr)) {
            LOG.logInfo(errorLogMessage, new String[] { "Ebook Asin Passed null for fetching Whiserpsync Position Sync Manager" }, "Returning null");
            return null;
        }

        AudibleSdkUtil.logDebug(LOG, "Trying to get WhispersyncPositionSyncManager for ebook: " + ebookAcr);

        if (!StringUtils.isNullOrEmpty(guid)) {
            AudibleSdkUtil.logDebug(LOG, "Trying to get WhispersyncPositionSyncManager for ebook guid: " + guid);
        }

        //If the inmemoryStates has already has the relation for the ebookAsin,
        //then we look at its state.
        if (inMemoryStates.containsKey(ebookAcr)) {
            AudibleSdkUtil.logDebug(LOG, "Found an in memory cache of ISyncRelationship, hence cannot retrieve the WsPositionSyncManager as it is currently being downloaded.");
            SyncRelationshipWithStateBundle bundle = inMemoryStates.get(ebookAcr);
            LOG.logInfo(errorLogMessage,
                    new String[] {
                        String.format("SyncFile still Downloading, Current State %s", bundle.getState().name())
                    }, "Unable to return wsPositionSyncManager");
            return null;
        }

        List<ISyncRelationship> syncRelationship = null;

        try {
            // guid may be empty; it is passed through to the repository as given. A repository
            // exception returns null without scheduling any background work.
            syncRelationship = repository.findSyncRelationships(ebookAcr, guid);
        } catch (HushpuppyRepoException e) {
            LOG.warning(String.format("Fetching SyncRelationship based on the ebook asin and guid, Exception: %s occured during. Retuning null for WhsipersyncPositionSyncManager", e.getCause().getMessage()));
            return null;
        }

        IWsPositionSyncManager result = null;
        // No stored relationship means no sync file was ever fetched through the normal flow. The
        // sideload check runs on the executor because it must not run on the event dispatch
        // thread, and this call returns null right away.
        if (null == syncRelationship || syncRelationship.isEmpty()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    LOG.warning("Unable to find a matching SyncRelationship in the db. Sync File never downloaded before. Checking Ebook sideloaded scenario.");
                    handleSideloadedEbookScenario(ebookAcr, guid);
                }
            });
        } else {
            // Only the first relationship returned is used when several match.
            final ISyncRelationship relationship = syncRelationship.get(0);
            AudibleSdkUtil.logDebug(LOG, "SyncRelationshipFound, that means we should be able to retrieve WsPositionSyncManager for it");
            result = getPositionSyncManagerFor(relationship);
            // A relationship exists but no manager could be built, so the file is treated as
            // absent and a fresh download is requested in the background.
            if (null == result) {

                Runnable retriggerSyncFileDownloadAsync = new Runnable() {
                    @Override
                    public void run() {
                        LOG.logInfo(errorLogMessage, new String[] { "Unable to retrieve wsPositionSyncManager." }, "Trigger sync file download");
                        metrics.logEvent("WhisperSyncForVoice", "SyncFileDownloadReTrigger");
                        // Rebuilds the download request from the stored relationship's fields and
                        // dispatches it as a DOWNLOAD_SYNC_FILE notification, which the download
                        // side handles.
                        SyncFileDownloadEvent originalEvent =
                                new SyncFileDownloadEvent(relationship.getAcr(), relationship.getSyncAsin(), relationship.getSyncAcr(), relationship.getCustomerId(),
                                        relationship.getEbookAsin(), EBookFormat.valueOf(relationship.getAsin()));
                        notificationService.dispatchEvent(new NotificationEvent(EventType.DOWNLOAD_SYNC_FILE, originalEvent));
                        AudibleSdkUtil.logDebug(LOG, "DownloadSyncFileEvent download triggered.");
                    }
                };

                executor.execute(retriggerSyncFileDownloadAsync);
            }
        }

        return result;
    }

    @Override
    public IWsPositionSyncManager getPositionSyncManagerFor(final ISyncRelationship syncRel) {
        try {
            final ISyncData syncData = syncDataProvider.loadSyncData(createSyncFile(syncRel, true, null));
            return new WsPositionSyncManager(syncData);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * DOWNLOADED calls getPositionSyncManagerFor once per listener, so each listener gets its own
     * manager, which may be null if loading fails. FINISHED_WITH_ERROR hands listeners the
     * relationship itself. Other states notify no one.
     */
    private void notifyListeners(final SyncFileState state, final ISyncRelationship relationship) {
        AudibleSdkUtil.logDebug(LOG, "Notify Listeners, state: " + state.name());
        switch (state) {
            case DOWNLOADED:
                synchronized (listeners) {
                    for (IWsPositionSyncManagerAvailabilityListener listener : listeners) {
                        listener.onManagerAvailable(relationship.getAcr(),
                                getPositionSyncManagerFor(relationship));
                    }
                }
                break;

            case FINISHED_WITH_ERROR:
                synchronized (listeners) {
                    for (IWsPositionSyncManagerAvailabilityListener listener : listeners) {
                        listener.onRelationshipAvailable(relationship.getAcr(), relationship);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the sideloaded ebook scenario: if both the ebook and its companion audiobook are present,
     * a sync file download is requested. Must not run on the event dispatch thread.
     */
    private void handleSideloadedEbookScenario(final String ebookAcr, final String guid) {
        LOG.info("Received handleSideloadedEbookScenarioAndTriggerSyncFileDownload");
        // Guard for the threading rule: catalog lookups and AAX metadata reads happen below, and
        // the only caller here submits this method through the executor.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("handleSideloadedEbookScenarioAndTriggerSyncFileDownload being invoked on Main thread.");
        }
        // First check if there is a companion between the ebook and audiobook.
        String audiobookAsin = ((CompanionMappingService) Framework.getService(CompanionMappingService.class)).findAudiobookAsin(ebookAcr, EBookFormat.UNKNOWN);
        if (StringUtils.isNullOrEmpty(audiobookAsin)) {
            LOG.logInfo(errorLogMessage, new String[] { "Ebook Asin Passed for fetching Whiserpsync Position Sync Manager does not have companion audiobook" }, "Returning null");
            return;
        }

        // IF audible asset is present, then fetch its CatalogItem.
        final CatalogService catalogService = (CatalogService) Framework.getService(CatalogService.class);
        final AudibleCatalogUtils utils = new AudibleCatalogUtils(catalogService);
        final CatalogEntry audibleEntry = utils.findActiveAudibleEntry(audiobookAsin);
        if (null == audibleEntry) {
            LOG.logInfo(errorLogMessage, new String[] { "Ebook Asin Passed for fetching Whiserpsync Position Sync Manager does not have companion audiobook downloaded" }, "Returning null");
            return;
        }

        // Validate for the audible file path
        final CatalogItem audibleItem = (CatalogItem)audibleEntry;
        // Catalog entries are cast to CatalogItem to read the location. An empty location or a
        // file missing from disk ends the check, so only fully present audiobooks qualify.
        String audiobookAbsolutePath = audibleItem.getLocation();
        if (StringUtils.isNullOrEmpty(audiobookAbsolutePath)) {
            return;
        }

        final File aaxFile = new File(audiobookAbsolutePath);
        if (!aaxFile.exists()) {
            return;
        }

        // Next, obtain CatalogItem for the ebook.
        final CatalogEntry refreshEbookEntry = utils.findActiveEbookEntry(ebookAcr);
        if (null == refreshEbookEntry) {
            LOG.logInfo(errorLogMessage, new String[] { "Ebook Asin Passed for fetching Whiserpsync Position Sync Manager does not have ebook yet downloaded" }, "Returning null");
            return;
        }

        final CatalogItem ebookItem = (CatalogItem)refreshEbookEntry;
        String ebookAbsolutePath = ebookItem.getLocation();
        if (StringUtils.isNullOrEmpty(ebookAbsolutePath)) {
            return;
        }

        final File ebookFile = new File(ebookAbsolutePath);
        if (!ebookFile.exists()) {
            return;
        }

        // If no guid was passed, use the one of the ebook's catalog item.
        String localGuid = guid;
        // The caller's guid takes priority; the ebook catalog item's GUID fills in only when none
        // was given.
        if (StringUtils.isNullOrEmpty(localGuid)) {
            AudibleSdkUtil.logDebug(LOG, "Guid passed is null, fetching from CC.db before making network calls");
            localGuid = ebookItem.getGUID();
        }
        LOG.info("Confirmed Ebook Sideloaded Scenario where ebook and abook are present, going to request sync file for it.");
        metrics.logEvent("WhisperSyncForVoice", "SyncFileHandleSideLoadedBookScenario");

        // Fetch the metadata about the AAX and use it to request the sync file download
        try {
            // Reads the edition id and SKU from the AAX file and uses them with the ebook ACR,
            // audiobook ASIN and guid to build the download event. The same DOWNLOAD_SYNC_FILE
            // dispatch path is used as for the re-trigger.
            AudibleFileMetadata audibleFileMetadata = AudibleMetadataHelper.getAudibleFileMetadata(audibleItem.getLocation());
            final SyncFileDownloadEvent event = new SyncFileDownloadEvent(ebookAcr, audiobookAsin,
                    audibleFileMetadata.getEditionId(), audibleFileMetadata.getSku(),
                    localGuid, EBookFormat.UNKNOWN);

            notificationService.dispatchEvent(new NotificationEvent(EventType.DOWNLOAD_SYNC_FILE, event));
            AudibleSdkUtil.logDebug(LOG, "DownloadSyncFileEvent download triggered.");
            metrics.logEvent("WhisperSyncForVoice", "SyncFileHandleSideLoadedBookResultSuccess");
        }
        catch (Exception e) {
            LOG.logWarning(errorLogMessage, new String[] { audiobookAsin }, "Failed to read AAX file metadata", e);
            metrics.logEvent("WhisperSyncForVoice", "SyncFileHandleSideLoadedBookResultFail");

        }
    }
}
