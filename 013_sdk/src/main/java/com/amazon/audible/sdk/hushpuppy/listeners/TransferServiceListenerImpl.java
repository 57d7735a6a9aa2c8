/*
 * Pairs e-book and audiobook downloads with their companion titles and, once both sides are
 * available, dispatches sync-file download events. Transfer status callbacks with EBOK client data
 * add or remove e-book keys in a tracked list. While that list is non-empty the catalog listener
 * stays on, and each matching catalog change re-scans the tracked keys for entries that have now
 * appeared. Progressive-download notifications record the audiobook ASIN and look up its companion
 * e-book on the thread pool; AUDI transfer statuses later release that ASIN. One shared instance
 * is built through getInstance, and listener registration runs on the thread pool after
 * construction.
 */
package com.amazon.audible.sdk.hushpuppy.listeners;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.todo.handler.EbookDownloadEvent;
import com.amazon.audible.sdk.todo.handler.ProgressiveFileDownloadEvent;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.file.FileNameUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogChangeEvent;
import com.amazon.kindle.content.catalog.CatalogChangeListener;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.CollationCriteria;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransferServiceListenerImpl implements NotificationListener, CatalogChangeListener, TransferListener {

    private static final Log LOG = Log.getLogger(TransferServiceListenerImpl.class.getName());

    /**
     * Log message templates; each array names the placeholders filled by the String[] passed
     * alongside the message, e.g. serviceNullMessage takes the name of the missing service.
     */
    private static final LogMessage serviceNullMessage = new LogMessage("ServiceIsNull", new String[]{"serviceName"});
    private static final LogMessage syncFileMessage = new LogMessage("DownloadSyncFile",
                new String[]{"e-guid", "e-format"});
    private static final LogMessage ebookMissingMessage = new LogMessage("E-book", new String[]{"e-asin"});
    private static final LogMessage audiobookMissingMessage = new LogMessage("Audiobook", new String[]{"a-asin"});
    private static final LogMessage companionNotDownloadedMessage = new LogMessage("CompanionEBookNotYetDownloaded",
            new String[]{"e-asin", "a-asin"});

    private final CompanionMappingService companionMappingService;
    private final TransferService transferService;
    private final AudibleNotificationService audibleNotificationService;
    private final CatalogService catalogService;
    /**
     * Serializes catalog re-scans submitted by catalogChanged, so two scans never run at once; the
     * tracked key list is guarded separately by its own monitor.
     */
    private final Object lock = new Object();
    /**
     * E-book cdeKeys that reported status 3 and have a companion mapping. Keys leave on statuses
     * 0, 6, 9 and 1000, or when a scan resolves them. Access synchronizes on the list itself, and
     * whether it is empty decides if catalog listening stays on.
     */
    private final List<String> ebookTransferKeys = new ArrayList<>();
    /**
     * ASINs from progressive-download notifications. A repeat notification for a listed ASIN
     * starts no second sync until an AUDI transfer with that key releases it.
     */
    private final List<String> progressiveDownloadAsins = new ArrayList<>();
    /**
     * True between a call to catalogService.a and the matching catalogService.b, so that
     * concurrent or repeated start and stop calls each act at most once per change of state.
     */
    private final AtomicBoolean catalogListening = new AtomicBoolean(false);

    /**
     * Set only inside the synchronized getInstance, and only once construction has succeeded.
     */
    private static TransferServiceListenerImpl instance;

    /**
     * Every service is checked before any field is assigned, so a null argument logs the missing
     * service, throws RuntimeException, and leaves no instance stored. Registration is submitted
     * to the pool last, so startListening sees all fields set; the constructor returns before
     * registration finishes.
     */
    private TransferServiceListenerImpl(final CompanionMappingService companionMappingService,
                                        final TransferService transferService,
                                        final AudibleNotificationService audibleNotificationService,
                                        final CatalogService catalogService) {
        if (companionMappingService == null) {
            LOG.error(serviceNullMessage, new String[] {"CompanionMappingService"}, "CompanionMappingService is null");
            throw new RuntimeException("CompanionMappingService is null");
        }

        if (transferService == null) {
            LOG.error(serviceNullMessage, new String[] {"TransferService"}, "TransferService is null");
            throw new RuntimeException("TransferService is null");
        }

        if (audibleNotificationService == null) {
            LOG.error(serviceNullMessage, new String[] {"AudibleNotificationService"}, "AudibleNotificationService is null");
            throw new RuntimeException("AudibleNotificationService is null");
        }

        if (catalogService == null) {
            LOG.error(serviceNullMessage, new String[] {"CatalogService"}, "CatalogService is null");
            throw new RuntimeException("CatalogService is null");
        }

        this.companionMappingService = companionMappingService;
        this.transferService = transferService;
        this.audibleNotificationService = audibleNotificationService;
        this.catalogService = catalogService;

        ThreadPool.getInstance().submit(() -> startListening(), "TransferServiceListenerImpl.ctor");
    }

    /**
     * Singleton instance of TransferServiceListenerImpl
     *
     * @param companionMappingService CompanionMappingService
     * @param transferService TransferService
     * @param audibleNotificationService AudibleNotificationService
     * @param catalogService CatalogService
     * @return TransferServiceListenerImpl
     */
    public static synchronized TransferServiceListenerImpl getInstance(
            final CompanionMappingService companionMappingService,
            final TransferService transferService,
            final AudibleNotificationService audibleNotificationService,
            final CatalogService catalogService) {
        // Arguments are used only on the first successful call; later calls return the existing
        // instance and ignore whatever services they pass. If the constructor throws, instance
        // stays null and the next call tries again.
        if (instance == null) {
            instance = new TransferServiceListenerImpl(companionMappingService, transferService,
                    audibleNotificationService, catalogService);
        }
        return instance;
    }

    @Override
    public void onTransferStatus(TransferStatus transferStatus) {
        boolean doIt = false;
        final int status = transferStatus.getStatus();

        // Only these six status values go further; every other status returns before the client
        // data is parsed. The two handlers then narrow this further: status 3 acts only on e-books
        // and status 8 only on audiobooks.
        switch (status) {
            case 0:
            case 3:
            case 6:
            case 8:
            case 9:
            case 1000: {
                doIt = true;
                break;
            }
        }

        if (!doIt) {
            return;
        }

        final String clientData = transferStatus.getClientData();
        if (StringUtils.isNullOrEmpty(clientData)) {
            return;
        }

        final String cdeType;
        final String cdeKey;

        // Parsing and the field reads share one try block, so a malformed client data string is
        // logged and dropped instead of propagating into the transfer callback.
        try {
            TransferClientData transferClientData = TransferClientData.parse(clientData);
            if (transferClientData == null) {
                return;
            }
            cdeType = transferClientData.getCdeType();
            if (StringUtils.isNullOrEmpty(cdeType)) {
                return;
            }

            if (!"EBOK".equals(cdeType) && !"AUDI".equals(cdeType)) {
                return;
            }

            cdeKey = transferClientData.getCdeKey();
            if (StringUtils.isNullOrEmpty(cdeKey)) {
                return;
            }
        } catch (Exception e) {
            LOG.error("onProgress", e);
            return;
        }

        // Example: an AUDI transfer with status 8 releases its key from the progressive list,
        // while an EBOK transfer with the same status falls through handleEbookTransferStatus
        // without any effect.
        if ("AUDI".equals(cdeType)) {
            releaseProgressiveDownload(status, cdeKey);
            return;
        }

        if ("EBOK".equals(cdeType)) {
            handleEbookTransferStatus(status, cdeKey);
            return;
        }
    }

    @Override
    public void catalogChanged(final CatalogChangeEvent event) {
        // Only one kind of change triggers work. The empty check avoids submitting a scan when no
        // e-book is awaited; the list can still change before the task runs, and a scan of an
        // empty list does nothing.
        if (event.bBc() != CatalogChangeEvent.Change.gVr) {
            return;
        }
        synchronized (ebookTransferKeys) {
            if (ebookTransferKeys.isEmpty()) {
                return;
            }
        }
        // The scan runs off the listener thread, and lock keeps scans one at a time.
        ThreadPool.getInstance().submit(() -> {
            synchronized (lock) {
                processDownloadedEbooks();
            }
        }, "catalogChanged");
    }

    @Override
    public void onEvent(final NotificationEvent notification) {
        if (notification == null) {
            return;
        }

        // Any other event type is ignored. The payload is cast to ProgressiveFileDownloadEvent,
        // and its ASIN must be non-empty before it is recorded.
        if (notification.getType() == EventType.PROGRESSIVE_DOWNLOAD) {
            final ProgressiveFileDownloadEvent progressiveFileDownloadEvent =
                    (ProgressiveFileDownloadEvent) notification.getData();

            if (StringUtils.isNullOrEmpty(progressiveFileDownloadEvent.getAsin())) {
                return;
            }

            // Duplicate guard: the first notification for an ASIN starts the sync, and later ones
            // are dropped until releaseProgressiveDownload removes that ASIN.
            if (progressiveDownloadAsins.contains(progressiveFileDownloadEvent.getAsin())) {
                return;
            }

            progressiveDownloadAsins.add(progressiveFileDownloadEvent.getAsin());
            startAudiobookSync(progressiveFileDownloadEvent.getAsin(),
                    progressiveFileDownloadEvent.getDownloadUrl(),
                    progressiveFileDownloadEvent.getFileHash());
            return;
        }
    }

    /**
     * On the pool, maps the audiobook ASIN through getCompanionAsin and looks up a non-archived
     * EBOK entry with the result. For a CatalogItem it dispatches DOWNLOAD_SYNC_FILE with both
     * ASINs, the URL, the hash, the item GUID and the detected format. With no mapping it logs
     * audiobookMissingMessage, and with no item it logs companionNotDownloadedMessage. An
     * exception thrown while building the event is logged and not retried.
     */
    private void startAudiobookSync(final String aAsin, final String aUrl, final String aSha1) {
        ThreadPool.getInstance().submit(() -> {
            final String eAsin = getCompanionAsin(aAsin);
            if (StringUtils.isNullOrEmpty(eAsin)) {
                AudibleSdkUtil.logInfo(LOG, audiobookMissingMessage, new String[]{aAsin}, "TransferServiceListenerImpl.onProgress");
                return;
            }

            CatalogEntry catalogEntry = findEbookEntry(eAsin);

            // The instanceof test is also false for null, so a missing entry falls through to the
            // not-downloaded log.
            if (catalogEntry != null && catalogEntry instanceof CatalogItem) {
                try {
                    CatalogItem item = (CatalogItem) catalogEntry;
                    AudibleSdkUtil.logDebug(LOG, "item - " + item);

                    final EBookFormat eBookFormat = detectEbookFormat(item);

                    LOG.info(syncFileMessage,
                            new String[]{item.getGUID(), eBookFormat.toString()},
                            "Audiobook started to download");

                    audibleNotificationService.dispatchEvent(new NotificationEvent(
                            EventType.DOWNLOAD_SYNC_FILE,
                            new SyncFileDownloadEvent(eAsin, aAsin, aUrl, aSha1, item.getGUID(), eBookFormat)));
                } catch (Exception e) {
                    LOG.error("Exception when processing audiobook entry", e);
                }
                return;
            }
            AudibleSdkUtil.logInfo(LOG, companionNotDownloadedMessage, new String[]{eAsin, aAsin},
                    "TransferServiceListenerImpl.onProgress");
        }, "TransferServiceListenerImpl.onProgress");
    }

    /**
     * Releases the ASIN on 0, 6, 8, 9 and 1000, while status 3 leaves it in place.
     * stopCatalogIfIdle checks only the e-book key list, so catalog listening ends here only when
     * no e-book keys remain.
     */
    private void releaseProgressiveDownload(final int status, final String cdeKey) {
        switch (status) {
            case 0:
            case 6:
            case 8:
            case 9:
            case 1000: {
                synchronized (progressiveDownloadAsins) {
                    progressiveDownloadAsins.remove(cdeKey);
                    stopCatalogIfIdle();
                }
            }
        }
    }

    /**
     * Terminal statuses drop the key and may stop catalog listening. Status 3 starts tracking, but
     * only for keys that have a companion.
     */
    private void handleEbookTransferStatus(final int status, final String cdeKey) {
        switch (status) {
            case 0:
            case 6:
            case 9:
            case 1000: {
                synchronized (ebookTransferKeys) {
                    ebookTransferKeys.remove(cdeKey);
                    stopCatalogIfIdle();
                }
                return;
            }

            // The companion lookup runs on the pool so the transfer callback is not blocked. The
            // add and the listener start happen under the list monitor, so a concurrent removal
            // sees the key and the listening flag change together.
            case 3: {
                ThreadPool.getInstance().submit(() -> {
                    if (StringUtils.isNullOrEmpty(getCompanionEbookKey(cdeKey))) {
                        AudibleSdkUtil.logInfo(LOG, ebookMissingMessage, new String[]{cdeKey}, "TransferServiceListenerImpl.onProgress");
                        return;
                    }
                    synchronized (ebookTransferKeys) {
                        addIfAbsent(ebookTransferKeys, cdeKey);
                        startCatalogListening();
                    }
                }, "TransferServiceListenerImpl.onProgress");
            }
        }
    }

    /**
     * Registers for PROGRESSIVE_DOWNLOAD notifications and passes itself to transferService.b. Any
     * exception is logged and the registration is not retried.
     */
    private void startListening() {
        LOG.info("startListening");
        try {
            audibleNotificationService.addListener(this, EventType.PROGRESSIVE_DOWNLOAD);
            transferService.b(this);
            /*
             * An e-book or audiobook may already be transferring when this instance comes online.
             * Only call startCatalogListening() here if such transfers are in progress; otherwise
             * the catalog listener is registered when the next e-book transfer reports progress.
             */
            if (hasActiveTransfers()) {
                startCatalogListening();
                LOG.info("startListening: audiobook or ebook transfer(s) in progress, listeners registered");
            } else {
                LOG.info("startListening: no audiobook or ebook transfer in progress");
            }
        } catch (Exception e) {
            LOG.error("Exception in startListening", e);
        }
    }

    /**
     * Scans every value of getTransfers() and returns true at the first Transfer whose parsed
     * client data has type AUDI or EBOK. Null values, non-Transfer values and empty or unparseable
     * client data are skipped. An exception from parse propagates to startListening's catch, which
     * skips startCatalogListening.
     */
    private boolean hasActiveTransfers() {
        for (final Object o : transferService.getTransfers().values()) {
            if (o == null || !(o instanceof Transfer)) {
                continue;
            }
            final String clientData = ((Transfer) o).getClientData();
            if (StringUtils.isNullOrEmpty(clientData)) {
                continue;
            }
            TransferClientData transferClientData = TransferClientData.parse(clientData);
            if (transferClientData == null) {
                continue;
            }
            final String cdeType = transferClientData.getCdeType();
            if (!StringUtils.isNullOrEmpty(cdeType)
                    && ("AUDI".equals(cdeType) || "EBOK".equals(cdeType))) {
                return true;
            }
        }
        return false;
    }

    private void startCatalogListening() {
        // getAndSet lets only the caller that flips the flag from false to true call a, so
        // repeated starts do nothing.
        if (catalogListening.getAndSet(true)) {
            return;
        }
        catalogService.a(this);
    }

    private void stopCatalogListening() {
        // Mirror of the start method: only the caller that flips the flag from true to false calls
        // b.
        if (!catalogListening.getAndSet(false)) {
            return;
        }
        catalogService.b(this);
    }

    /**
     * Static and synchronized, so every catalog query in this class runs one at a time on the
     * class monitor. When dataSheet is true the query uses FULL depth; otherwise it uses gXx.
     */
    private static synchronized CatalogEntry[] queryCatalog(
            final CatalogService catalogService,
            Predicate predicate,
            CollationCriteria[] collationCritieria, int startIndex,
            int fetchCount, boolean dataSheet) {
        return catalogService.query(predicate, collationCritieria, null, fetchCount, startIndex,
                dataSheet ? CatalogService.QueryResultDepth.FULL : CatalogService.QueryResultDepth.gXx);
    }

    /**
     * Starts at index 0 and never requests FULL depth.
     */
    private static synchronized CatalogEntry[] queryCatalog(
            final CatalogService catalogService,
            Predicate predicate,
            CollationCriteria[] collationCritieria, int fetchCount) {
        return queryCatalog(catalogService, predicate, collationCritieria, 0, fetchCount, false);
    }

    private CatalogEntry findEbookEntry(final String eAsin) {
        return findEntry(eAsin, "EBOK");
    }

    private CatalogEntry findAudiobookEntry(final String eAsin) {
        return findEntry(eAsin, "AUDI");
    }

    /**
     * Matches the key and type and excludes archived items, with fetchCount 1, so only the first
     * returned entry is used. A null or empty result gives null.
     */
    private CatalogEntry findEntry(final String anAsin, final String type) {
        Predicate predicate = PredicateFactory.and(new Predicate[]{
                PredicateFactory.equal("cdeKey", anAsin),
                PredicateFactory.equal("cdeType", type),
                PredicateFactory.not(PredicateFactory.isTrue("isArchived"))
        });

        CatalogEntry[] entries = queryCatalog(catalogService, predicate, null, 1);
        if (entries == null || entries.length <= 0) {
            return null;
        }
        return entries[0];
    }

    /**
     * An empty input returns null without calling the mapping service. Otherwise findEbookAsin's
     * result is returned as is, and callers test it with isNullOrEmpty.
     */
    private String getCompanionAsin(final String eAsin) {
        if (StringUtils.isNullOrEmpty(eAsin)) {
            return null;
        }
        return companionMappingService.findEbookAsin(eAsin);
    }

    /**
     * Same contract as getCompanionAsin, but it calls findAudiobookAsin with EBookFormat.UNKNOWN.
     */
    private String getCompanionEbookKey(final String aAsin) {
        if (StringUtils.isNullOrEmpty(aAsin)) {
            return null;
        }
        return companionMappingService.findAudiobookAsin(aAsin, EBookFormat.UNKNOWN);
    }

    /**
     * Listening stops once no e-book key is tracked, whatever audiobook ASINs remain.
     */
    private void stopCatalogIfIdle() {
        if (ebookTransferKeys.isEmpty()) {
            stopCatalogListening();
        }
    }

    /**
     * A linear contains check keeps the list free of duplicates, so a single remove call clears a
     * key.
     */
    private static void addIfAbsent(final List<String> list, final String value) {
        if (list.contains(value)) {
            return;
        }
        list.add(value);
    }

    /**
     * Returns null when there is no non-archived AUDI entry, the entry is not a CatalogItem, it
     * has no location, the file is absent on disk, or the helper throws. A null result makes
     * processDownloadedEbooks skip the sync event.
     */
    private AudibleFileMetadata readAaxMetadata(final String aAsin) {
        final CatalogEntry catalogEntry = findAudiobookEntry(aAsin);
        if (catalogEntry == null || !(catalogEntry instanceof CatalogItem)) {
            return null;
        }

        final CatalogItem catalogItem = (CatalogItem) catalogEntry;
        if (StringUtils.isNullOrEmpty(catalogItem.getLocation())) {
            return null;
        }

        if (!new File(catalogItem.getLocation()).exists()) {
            return null;
        }

        try {
            return AudibleMetadataHelper.getAudibleFileMetadata(catalogItem.getLocation());
        } catch (Exception e) {
            LOG.error("Failed to read AAX file metadata", e);
            return null;
        }
    }

    /**
     * The caller holds lock, and this method also holds the list monitor for the whole scan, so
     * transfer callbacks that add or remove keys wait until it ends. Removals are collected first
     * and applied after the loop, because removing during the for-each would throw
     * ConcurrentModificationException.
     */
    private void processDownloadedEbooks() {
        synchronized (ebookTransferKeys) {
            final List<String> removeKyes = new ArrayList<>();
            for (final String eAsin : ebookTransferKeys) {
                final CatalogEntry catalogEntry = findEbookEntry(eAsin);
                if (catalogEntry != null && catalogEntry instanceof CatalogItem) {
                    try {
                        CatalogItem item = (CatalogItem) catalogEntry;
                        AudibleSdkUtil.logDebug(LOG, "item - " + item);

                        // EBOOK_DOWNLOAD_COMPLETE is dispatched even when aAsin is null or empty.
                        // Once an entry is found, its key is marked for removal whatever happens
                        // next, so each e-book is handled by only one scan.
                        final String aAsin = getCompanionEbookKey(eAsin);

                        // Dispatch EBook download complete event
                        audibleNotificationService.dispatchEvent(new NotificationEvent(
                                EventType.EBOOK_DOWNLOAD_COMPLETE,
                                new EbookDownloadEvent(eAsin, aAsin)));

                        if (!StringUtils.isNullOrEmpty(aAsin)) {
                            final EBookFormat eBookFormat = detectEbookFormat(item);
                            // The sync event goes out only when the audiobook file can be read.
                            // Edition id and sku sit in the argument positions where
                            // startAudiobookSync passes the URL and hash.
                            final AudibleFileMetadata aaxMetadata = readAaxMetadata(aAsin);
                            if (aaxMetadata != null) {
                                LOG.info(syncFileMessage,
                                        new String[]{item.getGUID(), eBookFormat.toString()},
                                        "E-book added to ccat");

                                // Dispatch sync file download event
                                audibleNotificationService.dispatchEvent(new NotificationEvent(
                                        EventType.DOWNLOAD_SYNC_FILE,
                                        new SyncFileDownloadEvent(eAsin, aAsin, aaxMetadata.getEditionId(),
                                                aaxMetadata.getSku(), item.getGUID(), eBookFormat)
                                ));
                            }
                        } else {
                            AudibleSdkUtil.logInfo(LOG, ebookMissingMessage, new String[]{eAsin},
                                    "processListOfDownloadedEBooks");
                        }
                    } catch (Exception e) {
                        LOG.error("Exception when processing ebook entry message", e);
                    }
                    addIfAbsent(removeKyes, eAsin);
                    continue;
                }
                // Not in the catalog: stop tracking it only if it has no companion audiobook
                if (!StringUtils.isNullOrEmpty(getCompanionEbookKey(eAsin))) {
                    continue;
                }
                addIfAbsent(removeKyes, eAsin);
                AudibleSdkUtil.logInfo(LOG, ebookMissingMessage, new String[]{eAsin},
                        "processListOfDownloadedEBooks");
            }

            // stopCatalogIfIdle runs after each removal, so listening stops at the removal that
            // empties the list.
            for (final String keyToRemove : removeKyes) {
                if (ebookTransferKeys.contains(keyToRemove)) {
                    ebookTransferKeys.remove(keyToRemove);
                    stopCatalogIfIdle();
                }
            }
        }
    }

    /**
     * Tables are checked in the order MOBI7, MOBI8, YJ using exact, case-sensitive equals. If t
     * returns "azw3" the result is MOBI8, while "AZW3" gives UNKNOWN.
     */
    private static final String[] mobi7Extensions = {"azw", "prc", "pobi", "mobi", "txt", "nownow"};
    private static final String[] mobi8Extensions = {"kdl", "azw3"};
    private static final String[] yjExtensions = {"yj", "kfx", "azw8"};

    /**
     * Returns UNKNOWN when the location is empty, when FileNameUtil.t yields an empty value, or
     * when no table matches. Every path returns an enum constant, so callers can call toString on
     * the result.
     */
    private static EBookFormat detectEbookFormat(final CatalogItem item) {
        final String location = item.getLocation();
        if (StringUtils.isNullOrEmpty(location)) {
            return EBookFormat.UNKNOWN;
        }

        final String extension = FileNameUtil.t(new File(location));
        if (StringUtils.isNullOrEmpty(extension)) {
            return EBookFormat.UNKNOWN;
        }

        for (final String mobi7Extension : mobi7Extensions) {
            if (mobi7Extension.equals(extension)) {
                return EBookFormat.MOBI7;
            }
        }

        for (final String mobi8Extension : mobi8Extensions) {
            if (mobi8Extension.equals(extension)) {
                return EBookFormat.MOBI8;
            }
        }

        for (String yjExtension : yjExtensions) {
            if (yjExtension.equals(extension)) {
                return EBookFormat.YJBINARY;
            }
        }

        return EBookFormat.UNKNOWN;
    }
}
