/*
 * Keeps the content catalog's companion keys in line with the repository's ebook/audiobook ASIN
 * pairs. Two triggers go through scheduleSync: the callback after companion mappings are
 * persisted, and the archive target's fullArchiveSyncComplete LIPC event. scheduleSync queues the
 * event name and submits a pool task. Tasks run one at a time under lock. Each task consumes one
 * queued name and reads every pair. For ebooks and then audiobooks, it adds companion keys to
 * catalog UUIDs found lacking them and clears them on UUIDs found having them. It commits in
 * batches through the shared pendingUuids queue. The syncAllowed flag is set from FreeTime
 * controls and household profile switches, and it gates every stage.
 */
package com.amazon.audible.sdk.hushpuppy.repository.impl;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.repository.CMChangeEvent;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.ICMChangeListener;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.lang.UUID;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.Profiler;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.CatalogTransaction;
import com.amazon.kindle.content.catalog.MutableEntry;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdEvent;
import com.amazon.kindle.profile.household.HouseholdListener;
import com.amazon.kindle.profile.household.HouseholdProfileSwitchEvent;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.util.devicecontrols.DevicePolicyUtils;
import com.amazon.kindle.util.lipc.LipcEvent;
import com.amazon.kindle.util.lipc.LipcEventListener;
import com.amazon.kindle.util.lipc.LipcException;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.util.lipc.LipcTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synchronizes companion mapping data into the content catalog database.
 * <li>Runs when companion mappings finish persisting.
 * <li>Runs when a full archive sync complete event is received.
 * <li>Is suspended while FreeTime controls are active or a non-adult household profile is switched to.
 */
public class HushpuppyCCDbSynchronizer implements ICMChangeListener, HouseholdListener, LipcEventListener {
    private static final Log LOG = Log.getLogger(HushpuppyCCDbSynchronizer.class.getName());
    /**
     * Each pool task is named with this prefix followed by the current time in milliseconds.
     */
    private final String threadNamePrefix = "HushpuppyCCDbSynchronizerThread";

    /**
     * The only LIPC event name that starts a sync; other events from the archive target are
     * ignored.
     */
    private static final String FULL_ARCHIVE_SYNC_EVENT = "fullArchiveSyncComplete";
    private static final String ARCHIVE_PACKAGE_NAME = "com.lab126.archive";
    private final HushpuppyRepository repository;
    private final StorageController storageController;
    private final LipcTarget lipcTarget;
    /**
     * Batch buffer shared by updateCatalogEntries and commitCatalogBatch. It is used only from
     * processSyncQueue, which runs inside the lock block, so it needs no monitor of its own.
     */
    private final Queue<UUID> pendingUuids;
    /**
     * This name and the next are only queued and logged; processing is the same whichever one
     * triggered it.
     */
    private static final String PARSING_FINISHED_EVENT = "ParsingFinishedEvent";
    private static final String ARCHIVE_SYNC_COMPLETE_EVENT = "ArchiveSyncCompleteEvent";
    /**
     * Holds one event name per scheduled request. Adds and polls synchronize on the queue itself
     * because callbacks enqueue from other threads while a task consumes.
     */
    private final Queue<String> syncEventQueue;
    private final MetricsUtils metrics;
    /**
     * Atomic because household events change it on their own thread while pool tasks read it; the
     * constructor replaces the initial true.
     */
    private final AtomicBoolean syncAllowed = new AtomicBoolean(true);
    /**
     * Serializes sync tasks, so two triggers close together produce two full passes that run one
     * after another and never overlap.
     */
    private final Object lock = new Object();
    /**
     * Example: 25 UUIDs that need a change are committed in batches of 10, 10 and then a final
     * flush of 5.
     */
    protected static final int MAX_BATCH_SIZE = 10;

    /**
     * Wires the singleton to the repository and storage controller singletons, the archive
     * package's LIPC target, and fresh empty queues.
     */
    private HushpuppyCCDbSynchronizer() {
        // This is a singleton
        this(HushpuppyRepository.getInstance(), StorageController.getInstance(),
                LipcService.getInstance().getDefaultSource().getTarget(ARCHIVE_PACKAGE_NAME),
                new LinkedList<UUID>(), new LinkedList<String>(), MetricsUtils.getInstance());
    }

    /**
     * Creates a new instance of HushpuppyToCCDbSynchronization, registers the storage change listener and the LIPC event listener.
     */
    HushpuppyCCDbSynchronizer(final HushpuppyRepository repoterository, final StorageController storageController, LipcTarget lipcTarget,
            final Queue<UUID> pendingUuids, final Queue<String> syncEventQueue, final MetricsUtils metrics) {
        repository = repoterository;
        this.storageController = storageController;
        this.lipcTarget = lipcTarget;
        // Sync starts disabled when FreeTime controls are active at construction, and it stays
        // disabled until a profile switch to an adult enables it.
        syncAllowed.set(!DevicePolicyUtils.ControlStatus.FREETIME_CONTROLS.equals(DevicePolicyUtils.getControlStatus()));

        LOG.info("Initialization of HushpuppyDbSyncrhonizer - Starting to listen to CMChangeListener");
        // Registers this instance for onCompanionMappingCallType callbacks from the storage
        // controller.
        this.storageController.addChangeListener(this);
        try {
            this.lipcTarget.addLipcEventListener(this);
        } catch (final LipcException e) {
            LOG.warning(Log.fMT, new String[] { Integer.toString(e.getErrorCode()) }, "RegisterLipcFailed", null);
            // A failed LIPC registration is logged with its error code and turned into a
            // RuntimeException, so the instance is never built; this includes the singleton that
            // the holder creates.
            throw new RuntimeException("RegisterLipc failed to load");
        }

        this.pendingUuids = pendingUuids;
        this.syncEventQueue = syncEventQueue;
        this.metrics = metrics;
    }

    /**
     * The instance is created on first access to INSTANCE_HOLDER, and the JVM runs that class
     * initialization only once.
     */
    public static HushpuppyCCDbSynchronizer getInstance() {
        return INSTANCE_HOLDER.INSTANCE;
    }

    public static final class INSTANCE_HOLDER {
        public static final HushpuppyCCDbSynchronizer INSTANCE = new HushpuppyCCDbSynchronizer();
    }

    @Override
    public void onChangeEvent(final CMChangeEvent event) {
    // Nothing to do here; synchronization is started from onCompanionMappingCallType.
    }

    @Override
    public void onCompanionMappingCallType(final CompanionMappingCallType calltype) {
        // calltype must be non-null, because name() is called on it before the sync is scheduled.
        LOG.info(String.format("CompanionMapping finished persisting for calltype %s", calltype.name()));
        scheduleSync(PARSING_FINISHED_EVENT);
    }

    @Override
    public void onLipcEvent(final LipcEvent event) {
        // Null events and any other event name are ignored.
        if ((event != null) && (FULL_ARCHIVE_SYNC_EVENT.equals(event.getEventName()))) {
            LOG.info(String.format("Content Catalog archived sync complete event received"));
            scheduleSync(ARCHIVE_SYNC_COMPLETE_EVENT);
        }
    }

    private void scheduleSync(final String event) {
        // A dropped request is not recorded anywhere, so enabling sync later does not replay it;
        // the next trigger runs a full pass instead.
        if (!syncAllowed.get()) {
            LOG.info(String.format("HushpuppyToCCDbSynchronization is not allowed at this time. Dropping the incoming request of %s.", event));
            return;
        }

        synchronized (syncEventQueue) {
            //Add event name to queue, just for better logging
            syncEventQueue.add(event);
        }

        final ThreadPool threadPool = ThreadPool.getInstance();
        // Each request gets its own task, and the tasks block on lock in turn. Each task that
        // finds a queued name consumes exactly one.
        threadPool.submit(() -> {
                AudibleSdkUtil.logDebug(LOG, String.format("%s waiting to enter sycnhronized block",
                        Thread.currentThread().getName()));
                synchronized (lock) {
                    // Log timings for this process
                    final Profiler profiler = new Profiler("HushpuppyCCDbSynchronizer-updateContentCatalogEntries");
                    // Reaching here with an empty queue is only logged and counted as a metric; no
                    // sync is done.
                    if (StringUtils.isNullOrEmpty(syncEventQueue.peek())) {
                        AudibleSdkUtil.logDebug(LOG, "synchronizeEventRequestQueue is found empty, should not happen.");
                        metrics.logEvent("WhisperSyncForVoice", "ContentCatalogUpdateQueueEmpty");
                        profiler.dump();
                        return;
                    }
                    AudibleSdkUtil.logDebug(
                            LOG,
                            String.format("%s enter sychrnoized block, executing uptateContentCatalogEntries.",
                                    Thread.currentThread().getName()));
                    processSyncQueue();
                    profiler.dump();
                }
            }, threadNamePrefix + System.currentTimeMillis());

    }

    private void processSyncQueue() {
        synchronized (syncEventQueue) {
            // Polls the name this task consumes; it is used only in this log line.
            LOG.info("Processing Hushpuppy to CC DB Synchronization event triggered by " + syncEventQueue.poll());
        }

        // Transaction processing is not allowed if it's freetime.
        if (!syncAllowed.get()) {
            LOG.info("HushpuppyToCCDbSynchronization is not allowed at this time. Dropping the incoming request");
            return;
        }

        List<ContentCatalogPair> contentCatalogPairs = null;
        try {
            // All pairs are read on every run, so each pass reconciles the whole catalog rather
            // than only the changed mappings.
            contentCatalogPairs = repository.getContentCatalogPairs();
        } catch (final HushpuppyRepoException e) {
            LOG.error("Unable to get conten catalog pairs, returning", e);
            MetricsUtils.getInstance()
                    .logEvent("WhisperSyncForVoice", "ContentCatalogUpdateFailedOnGettingCatalogPair");
            return;
        }

        AudibleSdkUtil.logDebug(LOG, "Total count of content catalog pairs to update in cc db : " + contentCatalogPairs.size());

        // The catalog service is looked up from the framework on every run.
        final CatalogService catalogService = (CatalogService) Framework.getService(CatalogService.class);

        // Update the catalog entries in cc db
        final AudibleCatalogUtils catalogUtils = new AudibleCatalogUtils(catalogService);
        // An abort ends the run with only a log line. Any UUIDs still in pendingUuids stay there
        // and are committed by the first batch of a later run, and the open transaction is not
        // committed.
        try {
            updateCatalogPairs(catalogService, catalogUtils, contentCatalogPairs);
        } catch (final AbortHushpuppyCCDbSynchronizationException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Update catalog pair ASINs. Badging information is added to the entries that lack it and removed from the
     * entries that have it.
     * @param catalogService service used to read and change catalog entries
     * @param catalogUtils utility class containing methods to update content catalog
     * @param contentCatalogPairs ebook and audiobook ASIN pairs from the repository
     * @throws AbortHushpuppyCCDbSynchronizationException if synchronization is not allowed any more
     */
    private void updateCatalogPairs(final CatalogService catalogService, final AudibleCatalogUtils catalogUtils,
            final List<ContentCatalogPair> contentCatalogPairs) throws AbortHushpuppyCCDbSynchronizationException {
        // create two hashmap one for ebookAsin -> audiobookAsin and another for audiobookAsin -> ebookAsin
        final HashMap<String, String> audioBookAsinToEbookAsinPair = new HashMap<String, String>();
        final HashMap<String, String> ebookAsinToAudioBookAsinPair = new HashMap<String, String>();
        for (final ContentCatalogPair pair : contentCatalogPairs) {
            // Duplicate ASINs keep the last pair. For example, pairs (E1,A1) and (E1,A2) give
            // E1→A2 in this map, while the other map holds both A1→E1 and A2→E1.
            ebookAsinToAudioBookAsinPair.put(pair.getEbookAsin(), pair.getAudioBookAsin());
            audioBookAsinToEbookAsinPair.put(pair.getAudioBookAsin(), pair.getEbookAsin());
        }

        // Ebooks are handled before audiobooks; the flag tells catalogUtils which kind of entry to
        // search for by the map's keys.
        updateCatalogEntries(catalogService, catalogUtils, ebookAsinToAudioBookAsinPair, true);
        updateCatalogEntries(catalogService, catalogUtils, audioBookAsinToEbookAsinPair, false);

    }

    /**
     * This method takes care of updating the ebook and audiobook entries in CC DB by adding/removing badging info as required.
     * @throws AbortHushpuppyCCDbSynchronizationException if synchronization is not allowed any more
     */
    private void updateCatalogEntries(final CatalogService catalogService, final AudibleCatalogUtils catalogUtils,
            HashMap<String, String> companionCdePairs, boolean isEbook) throws AbortHushpuppyCCDbSynchronizationException {

        // Label used only in the log lines.
        final String source = isEbook ? "Ebook" : "Audiobook";

        // Get UUID where ebook/audiobook badging information is absent in the Content Catalog database
        AudibleSdkUtil.logDebug(LOG, "Update and Commit Catalog Changes STARTED for " + source);
        final UUID[] uuidsWithoutBadging = catalogUtils.findUuidsWithoutCompanionInfo(new ArrayList<>(companionCdePairs.keySet()), isEbook);
        // A null lookup result is logged and skipped, but the flush commit below still runs.
        if (uuidsWithoutBadging != null) {
            AudibleSdkUtil.logDebug(LOG, "***Total UUID where badging information is absent and needs to be added : " + uuidsWithoutBadging.length);
            for (final UUID uuid : uuidsWithoutBadging) {
                // Checked before adding, so an intermediate batch never exceeds MAX_BATCH_SIZE;
                // these batches pass flushQueue false.
                if (pendingUuids.size() >= MAX_BATCH_SIZE) {
                    commitCatalogBatch(catalogService, MetricsUtils.getInstance(),
                            catalogUtils, pendingUuids, true, companionCdePairs, false);
                }
                pendingUuids.add(uuid);
            }
        } else {
            LOG.error("UUID array to add to cc db is null");
        }
        // Commits whatever remains with flushQueue true, even when nothing was queued.
        commitCatalogBatch(catalogService, MetricsUtils.getInstance(), catalogUtils, pendingUuids, true, companionCdePairs, true);
        AudibleSdkUtil.logDebug(LOG, "Update and Commit Catalog Changes FINISHED for " + source);

        // Get UUID where ebook/audiobook badging information present in the Content Catalog database
        AudibleSdkUtil.logDebug(LOG, "Handling of Catalog Changes where Badging information needs to be removed STARTED for " + source);

        // The removal phase searches the same keys, with the same batching and final flush.
        final UUID[] uuidsWithBadging = catalogUtils.findUuidsWithCompanionInfo(new ArrayList<>(companionCdePairs.keySet()), isEbook);
        if (uuidsWithBadging != null) {
            AudibleSdkUtil.logDebug(LOG, "***Total UUID where badging information is present and needs to be removed : " + uuidsWithBadging.length);
            for (final UUID uuid : uuidsWithBadging) {
                if (pendingUuids.size() >= MAX_BATCH_SIZE) {
                    commitCatalogBatch(catalogService, MetricsUtils.getInstance(),
                            catalogUtils, pendingUuids, false, companionCdePairs, false);
                }
                pendingUuids.add(uuid);
            }
        } else {
            LOG.error("UUID array to remove from cc db is null");
        }
        commitCatalogBatch(catalogService, MetricsUtils.getInstance(), catalogUtils, pendingUuids, false, companionCdePairs, true);
        AudibleSdkUtil.logDebug(LOG, "Update and Commit Catalog Changes FINISHED for " + source);

    }

    private void commitCatalogBatch(final CatalogService catalogService, final MetricsUtils metrics,
                                    final AudibleCatalogUtils catalogUtils, final Queue<UUID> pendingUuids, final boolean updatingBadging,
                                    final HashMap<String, String> companionIdMap, final boolean flushQueue)
            throws AbortHushpuppyCCDbSynchronizationException {
        // One catalog transaction per batch; every UUID in pendingUuids is drained into it, not
        // only MAX_BATCH_SIZE of them.
        final CatalogTransaction ct = catalogService.beginTransaction();
        while (pendingUuids.peek() != null) {
            final UUID uuid = pendingUuids.poll();
            if (uuid == null) {
                continue;
            }

            // Content catalog transaction processing is not allowed if it's freetime.
            if (!syncAllowed.get()) {
                LOG.info("HushpuppyToCCDbSynchronization is not allowed at this time. Will not update the CatalogEntry");
                throw new AbortHushpuppyCCDbSynchronizationException();
            }
            updateCatalogEntry(catalogService, ct, catalogUtils, uuid, updatingBadging, companionIdMap);
        }
        // Content catalog transaction processing is not allowed if it's freetime.
        if (!syncAllowed.get()) {
            LOG.info("HushpuppyToCCDbSynchronization is not allowed at this time. Will not commit Transaction");
            throw new AbortHushpuppyCCDbSynchronizationException();
        }
        // Passes the inverse of flushQueue: true for intermediate batches and false for the final
        // one. The parameter's meaning is defined by CatalogTransaction.
        final CatalogTransaction.TransactionResult result = ct.commit(!flushQueue);
        // A failed commit is only logged and counted. Its UUIDs have already left pendingUuids and
        // are not retried in this run.
        if (result.isSuccess()) {
            // The callers here pass MetricsUtils.getInstance(), not the metrics field.
            if (metrics != null) {
                metrics.logEvent("WhisperSyncForVoice", "CompanionMappingContentCatalogUpdateSuccessful");
            }
            LOG.info(String.format("Successfully commit content catalog transaction with %d changes", result.getChangeCount()));
        }
        else {
            if (metrics != null) {
                metrics.logEvent("WhisperSyncForVoice", "CompanionMappingContentCatalogUpdateFailed");
            }
            LOG.error("Failed to commit the content catalog update.");
        }
    }

    /**
     * Adds badging to, or removes it from, the catalog entry of the given UUID and adds the change to the transaction.
     */
    private void updateCatalogEntry(final CatalogService catalogService, final CatalogTransaction ct,
            final AudibleCatalogUtils catalogUtils, final UUID catalogUUID, final boolean updatingBadging,
            final HashMap<String, String> companionIdMap) {
        if (catalogUUID == null) {
            LOG.error("catalogUUID cannot be null");
            return;
        }
        AudibleSdkUtil.logDebug(LOG, "incoming UUID: " + catalogUUID.toJSONString());
        MutableEntry catalogEntry = null;
        // The add path takes whatever entry catalogUtils builds from the companion map, which may
        // be null; the remove path fetches the mutable entry directly.
        if (updatingBadging) {
            // Add badging to the existing content catalog entry
            catalogEntry = catalogUtils.updateCompanionCdeKey(catalogUUID, companionIdMap);
        } else {
            // Remove badging by passing empty string.
            catalogEntry = catalogService.getMutableEntry(catalogUUID);
            catalogEntry.setCompanionCdeKey("");
        }
        // Null entries are skipped, so they never reach the transaction.
        if (catalogEntry != null) {
            AudibleSdkUtil.logDebug(LOG, String.format("Updating Catalog Entry Uuid: %s, cdeKey:%s, companionCdeKey:%s",
                catalogEntry.getUUID(), catalogEntry.getCdeKey(), catalogEntry.getCompanionCdeKey()));
            ct.updateEntry(catalogEntry);
        }
    }

    /**
     * Thrown only when syncAllowed turns false during a batch; its message is fixed to the
     * FreeTime text.
     */
    public static class AbortHushpuppyCCDbSynchronizationException extends Exception {
        private static final long serialVersionUID = 1L;
        private static final String FREETIME_CANCEL_MESSAGE = "Hushpuppy to CC db Sync Cancelled as in FreeTime Control";

        public AbortHushpuppyCCDbSynchronizationException() {
            super(FREETIME_CANCEL_MESSAGE);
        }

    }

    @Override
    public void onHouseholdEvent(final HouseholdEvent householdEvent) {
        // Null events or event types are logged and ignored.
        if ((householdEvent == null) || (householdEvent.getEvent() == null)) {
            LOG.info("onHouseholdEvent received null event or null type");
            return;
        }

        // Deregistration leaves syncAllowed unchanged.
        if (HouseholdEvent.Event.DEVICE_DEREGISTERED.equals(householdEvent.getEvent())) {
            LOG.info("Device deregistrered. Active Profile is null. ");
            return;
        }
        // Only a profile switch changes syncAllowed. An adult target role enables sync and any
        // other role disables it. Batches already running abort at their next check.
        if (HouseholdEvent.Event.PROFILE_SWITCHING.equals(householdEvent.getEvent())) {
            LOG.info("Household profile going to switch");
            // The cast goes through Object, so an event reporting PROFILE_SWITCHING must actually
            // be a HouseholdProfileSwitchEvent, or a ClassCastException follows.
            final HouseholdProfileSwitchEvent switchEvent = (HouseholdProfileSwitchEvent) (Object) householdEvent;
            final Profile afterSwitchProfile = switchEvent.getProfile();

            if (Profile.HouseholdRole.ADULT == afterSwitchProfile.getHouseholdRole()) {
                AudibleSdkUtil.logDebug(LOG, "Switch to Adult, Setting HushpuppyTOCcDbSyncrhonization to true");
                syncAllowed.set(true);
            }
            else {
                AudibleSdkUtil.logDebug(LOG, "Switch to Child, Setting HushpuppyTOCcDbSyncrhonization to false");
                syncAllowed.set(false);
            }
        }
    }
}
