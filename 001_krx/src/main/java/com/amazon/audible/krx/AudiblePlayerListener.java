/*
 * Keeps the reader's ebook position in step with audiobook playback. Player callbacks for loaded
 * metadata, play state, throttled positions and skips are queued on an ExecutorService, a
 * single-thread one when built through the short constructor, so they run one at a time in order.
 * onMetadataLoaded resolves the companion ebook ASIN, gets its IWsPositionSyncManager from
 * SyncFileController or listens for it to become available, and builds ReaderSyncData from the
 * ebook's active catalog entry. While playing, an AudibleReaderSyncDataProvider is registered with
 * the ISyncManager. Pausing pushes the converted position, dispatches a position-synced
 * notification and unregisters the provider. Positions are not pushed while an ebook is open,
 * which is tracked from notification events.
 */
package com.amazon.audible.krx;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.hushpuppy.domain.EbookOpenCloseEvent;
import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManager;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManagerAvailabilityListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.player.AudiblePlaybackState;
import com.amazon.audible.sdk.player.throttled.listener.ThrottlingPositionChangedPlayerEventListener;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.content.catalog.ReadState;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.log.Profiler;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.readstate.ContentReadStateService;
import com.amazon.kindle.content.catalog.readstate.model.ContentReadStateException;
import com.amazon.kindle.content.catalog.readstate.model.ContentReadStateRecord;
import com.amazon.kindle.krx.IKindleReaderSDK;
import com.amazon.kindle.krx.sync.ISyncManager;
import com.amazon.kindle.reader.commons.sync.ReaderSyncData;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Audible Reader to register ReaderSyncData from the AudiblePlayer
 * and fire when it changes.
 */
public class AudiblePlayerListener extends ThrottlingPositionChangedPlayerEventListener
                                   implements IWsPositionSyncManagerAvailabilityListener,
                                              NotificationListener {

    private static final Log LOG = Log.getLogger(AudiblePlayerListener.class.getName());

    /**
     * Structured log message with "messagetype" and "message" fields, used for the warnings and
     * errors below with a two-element value array.
     */
    private static final LogMessage logMessage = new LogMessage("AudiblePlayerListenerMessage",
                                                                        new String[]{"messagetype", "message"});

    private final AudibleCatalogUtils catalogUtils;

    private final SyncFileController syncFileController;

    private final AudibleAudioPlayer player;

    private final ISyncManager syncManager;

    private final MetricsUtils metricsUtils;

    private final AudibleReaderSyncDataProvider readerSyncDataProvider;

    private final CompanionMappingService companionMappingService;

    private final AudibleNotificationService notificationService;

    /**
     * Set in onMetadataLoaded or later by onManagerAvailable; while it is null,
     * updateReaderPosition returns false without pushing anything.
     */
    private IWsPositionSyncManager wsPositionSyncManager;

    /**
     * Built from the ebook's active catalog entry and reset to null when the ebook is not on the
     * device. updateReaderPosition mutates this same instance for every push.
     */
    private ReaderSyncData readerSyncData;

    /**
     * Id returned by the most recent registerReaderSyncDataProvider call, used for updates and
     * unregistration. It is not cleared after unregistering.
     */
    private String registeredProviderId;

    private String audiobookAsin;

    private String ebookAsin;

    /**
     * True only when the current audiobook has a non-empty companion ebook ASIN; every handler
     * except onMetadataChanged and onEvent returns early while it is false.
     */
    private final AtomicBoolean companionAvailable = new AtomicBoolean();

    /**
     * Tracks whether the provider is currently registered with syncManager, so play, pause, source
     * change and one-off updates can tell whether an unregister is owed.
     */
    private final AtomicBoolean readerSyncRegistered = new AtomicBoolean();

    /**
     * Updated only by onEvent; while true, updateReaderPosition ignores playback positions.
     */
    private final AtomicBoolean ebookOpen  = new AtomicBoolean();

    /**
     * Runs the work of onMetadataLoaded, onStateChanged, onThrottledPositionChanged and
     * onPositionSkipped. The remaining callbacks run on their caller's thread.
     */
    private final ExecutorService executor;

    AudiblePlayerListener(final CompanionMappingService companionMappingService,
                          final IKindleReaderSDK sdk,
                          final AudibleAudioPlayer player,
                          final CatalogService catalogService,
                          final AudibleNotificationService notificationService) {
        // Takes the sync manager from the SDK and creates its own catalog utils, provider and
        // single-thread executor, so queued callbacks run strictly in arrival order.
        this(companionMappingService,
             player,
             new AudibleCatalogUtils(catalogService),
             SyncFileController.getInstance(),
             sdk.getSyncManager(),
             new AudibleReaderSyncDataProvider(),
             MetricsUtils.getInstance(),
             notificationService,
             Executors.newSingleThreadExecutor());
    }

    AudiblePlayerListener(final CompanionMappingService companionMappingService,
                          final AudibleAudioPlayer player,
                          final AudibleCatalogUtils catalogUtils,
                          final SyncFileController syncFileController,
                          final ISyncManager syncManager,
                          final AudibleReaderSyncDataProvider readerSyncDataProvider,
                          final MetricsUtils metricsUtils,
                          final AudibleNotificationService notificationService,
                          final ExecutorService executor) {
        this.companionMappingService = companionMappingService;
        this.player = player;
        this.catalogUtils = catalogUtils;
        this.syncFileController = syncFileController;
        this.syncManager = syncManager;
        this.readerSyncDataProvider = readerSyncDataProvider;
        this.metricsUtils = metricsUtils;
        this.notificationService = notificationService;
        this.executor = executor;
    }

    @Override
    public void onMetadataLoaded(final AudibleFileMetadata audibleFileMetadata) {
        // Queuing on the executor orders this source change before any play-state or position
        // callbacks that arrive after it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Profiler profiler = new Profiler("AudiblePerf-AudiblePlayerListener-onSourceChanged",
                                                       LOG);
                AudibleSdkUtil.logDebug(LOG, "onSourceChanged: " + audibleFileMetadata);
                if (audibleFileMetadata == null) {
                    LOG.logError(logMessage,
                          new String[]{"Error",
                          "Source changed with filemetadata is null"},
                          null);
                    profiler.dump();
                    return;
                }
                // audiobookAsin is overwritten before validation, so a null or empty ASIN leaves
                // it empty and returns without changing ebookAsin, companionAvailable or the
                // current registration.
                audiobookAsin = audibleFileMetadata.getAsin();
                if (StringUtils.isNullOrEmpty(audiobookAsin)) {
                    LOG.logError(logMessage,
                          new String[]{"Error",
                          "Source changed with audiobook asin null"},
                          null);
                    profiler.dump();
                    return;
                }
                final String newEbookAsin = companionMappingService.findEbookAsin(audiobookAsin);
                // When the companion changes away from a previously known ebook and no manager was
                // obtained for it, the availability listener added for that earlier ebook is
                // removed. For example, ebookAsin "A" with a null manager, followed by a new
                // companion "B", removes the listener before "B" is set up.
                if (!StringUtils.isNullOrEmpty(ebookAsin) && !ebookAsin.equals(newEbookAsin)) {
                    if (wsPositionSyncManager == null) {
                        LOG.logWarning(logMessage,
                              new String[]{"Info",
                                           "Source changed called, wspositionSyncManager is still null."},
                              "Unregistering from ws listener for previous book");
                        syncFileController.removeAvailabilityListener(AudiblePlayerListener.this);
                    }
                }
                ebookAsin = newEbookAsin;
                // A null or empty companion marks the book as having none; the manager and sync
                // data from the previous book are left untouched, but the handlers check this flag
                // before using them.
                companionAvailable.set(!StringUtils.isNullOrEmpty(ebookAsin));
                if (companionAvailable.get()) {
                    // A null manager means it is not ready yet. Adding this listener lets
                    // onManagerAvailable or onRelationshipAvailable finish the setup later.
                    wsPositionSyncManager = syncFileController.getPositionSyncManager(ebookAsin, null);
                    if (wsPositionSyncManager == null) {
                        LOG.logError(logMessage,
                              new String[]{"Error",
                              "Retrieved null wssyncmanager. Registring for callback"},
                              null);
                        syncFileController.addAvailabilityListener(AudiblePlayerListener.this);
                    }
                    AudibleSdkUtil.logDebug(LOG, "Retrieved WsPositionSyncManager as " + wsPositionSyncManager);
                    // When no active catalog entry exists, readerSyncData is reset to null rather
                    // than keeping the previous book's data; onManagerAvailable looks the entry up
                    // again.
                    final CatalogEntry nonArchivedCatalogEntry = catalogUtils.findActiveEbookEntry(ebookAsin);
                    if (nonArchivedCatalogEntry != null) {
                        readerSyncData = new ReaderSyncData(nonArchivedCatalogEntry);
                        AudibleSdkUtil.logDebug(LOG, "Retrieved ReaderSyncData as " + readerSyncData);
                    } else {
                        readerSyncData = null;
                        LOG.info("Ebook not yet downloaded. Retrieved null non archived catalog entry, cannot initialize ReaderSyncData");
                    }
                }
                //De register if something is registered, when we get this event, we must deregister.
                //Hence not checking companionAvailable.get().
                if (readerSyncRegistered.get()) {
                    AudibleSdkUtil.logDebug(LOG, "Source changed, founding the old reader sync data provider registered, de-registering: " + registeredProviderId);
                    readerSyncRegistered.set(false);
                    syncManager.unregisterReaderSyncDataProvider(registeredProviderId);
                }
                profiler.dump();
            }
        });
    }

    @Override
    public void onStateChanged(final AudiblePlaybackState audiblePlaybackState) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Profiler profiler = new Profiler("AudiblePerf-AudiblePlayerListener-onPlayStateChanged",
                                                       LOG);
                LOG.info("AudiblePlayback-onPlayStateChanged " + audiblePlaybackState);
                if (!companionAvailable.get()) {
                    //If no sync file available for this book, just return
                    AudibleSdkUtil.logDebug(LOG, "No companion available for this book, returning");
                    profiler.dump();
                    return;
                }
                // With no ReaderSyncData, no position can be written. A pause still dispatches the
                // position-synced notification and releases any registration made earlier; the
                // profiler is dumped before that happens.
                if (readerSyncData == null) {
                    //If sync file is available for this book, but the ebook catalog entry is not available yet,
                    //Just return.
                    LOG.logWarning(logMessage,
                                  new String[]{"Info",
                                               "ReaderSyncData is still null, will not update offline position"},
                                  "Returing.");
                    profiler.dump();

                    if (audiblePlaybackState == AudiblePlaybackState.PAUSED) {
                        firePositionSynced(PositionSyncedToReaderEvent.TriggerEvent.PAUSE);

                        if (readerSyncRegistered.get()) {
                            readerSyncRegistered.set(false);
                            syncManager.unregisterReaderSyncDataProvider(registeredProviderId);
                        }
                        AudibleSdkUtil.logDebug(LOG, "De-registered the audible reader sync data provider: " + registeredProviderId);
                    }
                    return;
                }
                // Only PLAYING and PAUSED act; any other state just dumps the profiler.
                switch (audiblePlaybackState) {
                    case PLAYING:
                        if (readerSyncRegistered.get()) {
                            /* If play can be sent back to back without pause, we may end up in a scenario where
                             * we already registered play state and have not received
                             * pause event yet. In this scenario we will de-register the older listener and 
                             * then register a new one.
                             */
                            AudibleSdkUtil.logDebug(LOG, "Play event can come again without the pause event. Unregister the registered sync provider before registering the new one");
                            syncManager.unregisterReaderSyncDataProvider(registeredProviderId);
                            AudibleSdkUtil.logDebug(LOG, "De-registered the audible reader sync data provider: " + registeredProviderId);
                        }
                        // Registration lasts from play until pause or a source change, and updates
                        // during that time go through the registered provider.
                        readerSyncRegistered.set(true);
                        registeredProviderId = syncManager.registerReaderSyncDataProvider(
                                readerSyncDataProvider);
                        AudibleSdkUtil.logDebug(LOG, "Registered the audible reader sync data provider: " + registeredProviderId);
                        break;
                    case PAUSED:
                        // Passing false means the position is pushed only if the provider is still
                        // registered from PLAYING. The push happens before the notification and
                        // before unregistering, because updateReaderSyncData needs the registered
                        // id.
                        updateReaderPosition(player.getPosition(), false);

                        firePositionSynced(PositionSyncedToReaderEvent.TriggerEvent.PAUSE);

                        // Unlike the other paths, this unregisters without checking
                        // readerSyncRegistered, using whatever id was last registered.
                        readerSyncRegistered.set(false);
                        syncManager.unregisterReaderSyncDataProvider(registeredProviderId);
                        AudibleSdkUtil.logDebug(LOG, "De-registered the audible reader sync data provider: " + registeredProviderId);
                        break;
                }
                profiler.dump();
            }
        });
    }

    @Override
    public void onMetadataChanged(final AudibleFileMetadata audibleFileMetadata) {
        // Runs on the caller's thread, not the executor. The audiobook's ASIN is recorded as
        // READ_AUTOMATIC from END_OF_BOOK and marked syncable.
        LOG.info("onPlayedThroughTheEnd : Updating Content Read State as Read");
        final ContentReadStateService contentReadStateService = Framework.getService(ContentReadStateService.class);
        // A missing service is logged as service-not-found, and a disabled service is only logged;
        // in both cases no record is built.
        if (contentReadStateService != null) {
            if (contentReadStateService.isEnabled()) {
                ContentReadStateRecord contentReadStateRecord = null;
                // A failure while building the record returns before any update. A failure while
                // updating is only logged.
                try {
                    contentReadStateRecord = new ContentReadStateRecord.ContentReadStateRecordBuilder(
                            audibleFileMetadata.getAsin(),
                            "AUDI",
                            ReadState.READ_AUTOMATIC)
                            .setSyncable(true)
                            .setInternalSource(ContentReadStateRecord.ReadStateInternalSource.END_OF_BOOK).build();
                } catch (final ContentReadStateException ce) {
                    LOG.error(" Error updating read status! error code : " + ce.getErrorCode() +
                              " error message : " + ce.getMessage());
                    return;
                }
                try {
                    AudibleSdkUtil.logDebug(LOG,
                            " Updating read state for record : " + contentReadStateRecord.toJSONString());
                    contentReadStateService.updateReadState(contentReadStateRecord);
                } catch (final ContentReadStateException e) {
                    LOG.error(" Error updating read status! error code : " + e.getErrorCode() +
                              " error message : " + e.getMessage());
                }
            } else {
                LOG.info(" Content Read State functionality disabled ");
            }
        } else {
            LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"ContentReadStateService"}, null);
        }
    }

    @Override
    public void onThrottledPositionChanged(final int i) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Profiler profiler = new Profiler("AudiblePerf-AudiblePlayerListener-onThrottledPlaybackPositionChange",
                                                       LOG);
                AudibleSdkUtil.logDebug(LOG, "onThrottledPlaybackPositionChange " + i);
                if (!companionAvailable.get()) {
                    //If no sync file available, just return
                    AudibleSdkUtil.logDebug(LOG, "No companion available for this book, returning");
                    profiler.dump();
                    return;
                }
                updateReaderPosition(i, true);
                profiler.dump();
            }
        });
    }

    @Override
    public void onPositionSkipped(final int i) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Profiler profiler = new Profiler("AudiblePerf-AudiblePlayerListener-unThrottledPlaybackPositionChange",
                                                       LOG);
                AudibleSdkUtil.logDebug(LOG, "onUnThrottledPlaybackPositionChange " + i);
                if (!companionAvailable.get()) {
                    //If no sync file available, just return
                    AudibleSdkUtil.logDebug(LOG, "No companion available for this book, returning");
                    profiler.dump();
                    return;
                }
                AudibleSdkUtil.logDebug(LOG, "PlayerState: is playing: " + player.isPlaying());
                // Skips during playback push nothing. A skip while stopped pushes the player's
                // current position rather than the value i.
                if (player.isPlaying()) {
                    profiler.dump();
                    return;
                }
                updateReaderPosition(player.getPosition(), true);
                profiler.dump();
            }
        });
    }

    @Override
    public void onManagerAvailable(final String ebookAssetId,
                                                 final IWsPositionSyncManager ws) {
        // Runs on the caller's thread, outside the executor that handles the player callbacks.
        final Profiler profiler = new Profiler("AudiblePerf-onWsPositionSyncManagerAvailable",
                                               LOG);
        AudibleSdkUtil.logDebug(LOG, "Recieved callback on WsPositionSyncManager available");
        if (!companionAvailable.get()) {
            //If no sync file available, just return
            AudibleSdkUtil.logDebug(LOG, "No companion available for this book, returning");
            profiler.dump();
            return;
        }
        // Callbacks for other ebooks are ignored. While companionAvailable is true, ebookAsin was
        // set non-empty, so this equals call has a value to work on.
        if (!ebookAsin.equals(ebookAssetId)) {
            AudibleSdkUtil.logDebug(LOG, String.format("Ebook passed %s is different than ebook %s associated with this playerlistener, returning",
                                                ebookAssetId,
                                                ebookAsin));
            profiler.dump();
            return;
        }

        if (ws == null) {
            AudibleSdkUtil.logDebug(LOG, "WsPositionSyncManager is null, returning");
            profiler.dump();
            return;
        }
        // The ebook may have reached the device after metadata loaded, so the catalog lookup is
        // retried. If it still fails, the method returns before storing ws and keeps listening.
        if (readerSyncData == null) {
            AudibleSdkUtil.logDebug(LOG, "ReaderSyncData is null, check if the ebook is present on the device now");
            final CatalogEntry e = catalogUtils.findActiveEbookEntry(ebookAsin);
            if (e == null) {
                metricsUtils.logEventWithAsin("WhisperSyncForVoice",
                               "CatlogEntryNotFound",
                               ebookAsin);
                LOG.logError(logMessage,
                              new String[]{"Error",
                                           "This should not happen, SyncFileDownloaded, but ebook is still not present."},
                              "Retrieved null non-archived catalog entry, cannot initialize ReaderSyncData");
                profiler.dump();
                return;
            }
            readerSyncData = new ReaderSyncData(e);
            AudibleSdkUtil.logDebug(LOG, "Retrieved ReaderSyncData as " + readerSyncData);
        }

        // The manager is stored and the listener removed only once sync data exists, so a failed
        // catalog lookup leaves the listener in place for a later callback.
        wsPositionSyncManager = ws;
        syncFileController.removeAvailabilityListener(AudiblePlayerListener.this);
        profiler.dump();
    }

    @Override
    public void onRelationshipAvailable(final String ebookAsin,
                                              final ISyncRelationship relationship) {
        AudibleSdkUtil.logDebug(LOG, "Recieved callback on WsPositionSyncManager retrieval failed. Checking further.");
        if (!companionAvailable.get()) {
            //If no sync file available, just return
            AudibleSdkUtil.logDebug(LOG, "No companion available for this book, returning");
            return;
        }
        if (!this.ebookAsin.equals(ebookAsin)) {
            AudibleSdkUtil.logDebug(LOG, String.format("Ebook passed %s is different than ebook %s associated with this playerlistener, returning",
                                                ebookAsin,
                                                this.ebookAsin));
            return;
        }
        LOG.logError(logMessage,
                      new String[]{"Error",
                      "WsPositionSyncManager failed for current ebook."},
                      "Unregistering itself for SyncFileController for WsPositionSyncManagerUpdates");
        // After a failure for the current ebook the listener stops waiting. wsPositionSyncManager
        // stays null, so updateReaderPosition returns false until the next metadata load sets
        // things up again.
        syncFileController.removeAvailabilityListener(AudiblePlayerListener.this);
    }

    /**
     * Method to update the reader position.
     */
    private boolean updateReaderPosition(final int audibleBookPosition,
                                         final boolean protectionIfNotAlreadyRegistered) {
        // The guards run in order: ebook open, then the registration rule, then missing manager or
        // sync data. Each one returns false before anything is registered or written.
        if (ebookOpen.get()) {
            AudibleSdkUtil.logDebug(LOG, "Ebook is currently opened, hence ignoring playback position changes.");
            return false;
        }
        //If it is not a protectionIfNotAlreadyRegistered update and not registered => do not proceed further
        if (!protectionIfNotAlreadyRegistered && !readerSyncRegistered.get()) {
            //Return!
            AudibleSdkUtil.logDebug(LOG, "Currently not registered with Reader to update, ignoring");
            return false;
        }

        if (wsPositionSyncManager == null ||
            readerSyncData == null) {
            //If wsManager does not exist, just return
            AudibleSdkUtil.logDebug(LOG, "WsPositionSyncManager or ReaderSyncData is null, returning");
            return false;
        }

        // offsetPosition returns a long that is cast to int before the -1 check. A -1L result
        // becomes -1, still equals -1L, and stops the update.
        final long tempEbookPosition = wsPositionSyncManager.offsetPosition(audibleBookPosition);
        final int ebookPosition = (int)tempEbookPosition;
        LOG.info("Audibook postion : " + audibleBookPosition + " ebookPosition: " + ebookPosition);
        if (-1L == ebookPosition) {
            //Cannot find the matching ebook position of the audiobook.
            LOG.error("Cannot find the local ebook position matching the audiobook, returning");
            return false;
        }



        final Profiler profiler = new Profiler("AudiblePlayerListener-PositionSyncToReader");
        LOG.info("Position about to be updated to Reader");
        // Read before the temporary registration so the end of the method knows whether to undo
        // it. For example, a throttled update while paused finds no registration, registers,
        // pushes and unregisters; during play, wasRegistered is true and the registration is kept.
        final boolean wasRegistered = readerSyncRegistered.get();
        if (protectionIfNotAlreadyRegistered && !readerSyncRegistered.get()) {
            AudibleSdkUtil.logDebug(LOG, "Update ebook position request: AudibleReaderSyncDataProvider not registered, trying to register now.");
            readerSyncRegistered.set(true);
            registeredProviderId = syncManager.registerReaderSyncDataProvider(readerSyncDataProvider);
            AudibleSdkUtil.logDebug(LOG, "Registered the audible reader sync data provider: " + registeredProviderId);
        }
        // The shared ReaderSyncData is updated and handed to the provider before
        // updateReaderSyncData is called with the registered id, so the provider supplies this
        // position and timestamp.
        readerSyncData.setPosition(ebookPosition);
        readerSyncData.setLastUpdated(new Date());
        readerSyncDataProvider.setSyncData(readerSyncData);
        final boolean updateSuccessFul = syncManager.updateReaderSyncData(registeredProviderId);
        LOG.info("Reader position update successful: " + updateSuccessFul);

        //De-register again if the provider was registered only for this update.
        if (!wasRegistered && protectionIfNotAlreadyRegistered) {
            readerSyncRegistered.set(false);
            syncManager.unregisterReaderSyncDataProvider(registeredProviderId);
            AudibleSdkUtil.logDebug(LOG, "De-registered the audible reader sync data provider: " + registeredProviderId);
        }
        profiler.dump();
        // Returns the result of updateReaderSyncData; false also comes back from every early
        // guard. The callers in this class ignore it.
        return updateSuccessFul;
    }

    @Override
    public void onEvent(final NotificationEvent notificationEvent) {
        // Only EBOOK_STATE_CHANGE events are handled; any other type is logged and dropped without
        // changing ebookOpen.
        if (notificationEvent.getType() != EventType.EBOOK_STATE_CHANGE) {
            LOG.logWarning(logMessage,
                          new String[]{"Unexpected",
                                       "Got notification event for not Ebook State Change."},
                          "This should not happen.");
            return;
        }

        final EbookOpenCloseEvent ebookOpenCloseEvent = (EbookOpenCloseEvent) notificationEvent.getData();
        // Any open/close event type other than EBOOK_OPENED clears the flag, which allows
        // positions to be pushed again.
        ebookOpen.set(ebookOpenCloseEvent.getEventType() == EbookOpenCloseEvent.EventType.EBOOK_OPENED);
    }

    /**
     * Wraps the trigger in a PositionSyncedToReaderEvent and dispatches it through the
     * notification service as POSITION_SYNCED_TO_READER. It is called on every pause that gets
     * past the companion check.
     */
    void firePositionSynced(PositionSyncedToReaderEvent.TriggerEvent triggerEvent) {
        PositionSyncedToReaderEvent event = new PositionSyncedToReaderEvent(triggerEvent);
        notificationService.dispatchEvent(new NotificationEvent(EventType.POSITION_SYNCED_TO_READER, event));
    }
}
