/*
 * Publishes a metadata service once its platform services are available, builds a metadata manager
 * for the current marketplace's API URL, and rebuilds that manager when the device registers,
 * deregisters or changes marketplace. When the archive target reports that archived items finished
 * syncing, a thread-pool task queries the catalog for archived audiobooks and asks the manager to
 * persist their product data. An atomic flag keeps such refreshes from overlapping. Separately,
 * getAudibleContentSize adds the size of an audiobook file to the size of its companion sync file,
 * when one exists. dependenciesSatisfied must run before the other methods, since it fills in the
 * services they use.
 */
package com.amazon.audible.sdk.metadata.service;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.metadata.PersistentProduct;
import com.amazon.audible.platform.sdk.metadata.service.AudibleMetadataService;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileState;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileUtils;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.metadata.repository.ProductMetadataRepositoryImpl;
import com.amazon.audible.sdk.metadata.service.metrics.AudibleMetadataMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AAPStringUtils;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.lang.UUID;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.util.lipc.LipcEvent;
import com.amazon.kindle.util.lipc.LipcEventListener;
import com.amazon.kindle.util.lipc.LipcException;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.util.lipc.LipcTarget;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.io.File;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds at most one manager at a time in metadataManager, which is null while no API URL is
 * available. Lookups, refresh and rebuild are all synchronized on this instance, so a rebuild
 * cannot replace the manager while a lookup is using it.
 */
public class AudibleMetadataServiceImpl extends AbstractSimpleService implements
        AudibleMetadataService, RegistrationListener {

    private static final Log LOG = Log.getLogger(AudibleMetadataService.class.getName());

    /**
     * LIPC target and event name whose arrival triggers a background refresh of archived audiobook
     * metadata.
     */
    private static final String ARCHIVE_TARGET_NAME = "com.lab126.archive";
    private static final String SYNC_COMPLETE_EVENT = "archivedItemsSyncComplete";

    private static final LogMessage ASIN_NOT_FOUND_MESSAGE = new LogMessage("EbookAsinNotFound",
            new String[]{"Returning the total size"});

    private static final LogMessage SYNC_RELATIONSHIP_FAILED_MESSAGE = new LogMessage("FailedToGetSyncRelationship",
            new String[]{"Error"});


    private AudibleMetadataManager metadataManager;
    private TransferService transferService;
    private CatalogService catalogService;
    private LipcTarget archiveTarget;
    private ArchiveSyncListener archiveSyncListener;
    /**
     * True from the moment a refresh starts until persistProducts calls back or an exception is
     * caught, so sync events that arrive in between start no second refresh.
     */
    private final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    private CompanionMappingService companionMappingService;

    /**
     * getAudibleContentSize reads both of these, so they must be set first, either by the
     * package-private constructor or at the end of dependenciesSatisfied.
     */
    private SyncFileController syncFileController;
    private HushpuppyRepository hushpuppyRepository;
    private AudibleMetadataMetrics metrics;

    public AudibleMetadataServiceImpl() {

    }

    /**
     * Injects the sync collaborators and metrics without going through dependenciesSatisfied; the
     * catalog and transfer services and the manager stay null, so the lookups return null.
     */
    AudibleMetadataServiceImpl(SyncFileController syncFileController, HushpuppyRepository hushpuppyRepository, AudibleMetadataMetrics metrics) {
        this();
        this.syncFileController = syncFileController;
        this.hushpuppyRepository = hushpuppyRepository;
        this.metrics = metrics;
    }

    /**
     * The framework calls dependenciesSatisfied only after all five of these services are
     * available.
     */
    @Override
    protected Class[] getDependencies() {
        Class[] deps = new Class[5];
        deps[0] = AmazonRegistrationService.class;
        deps[1] = TransferService.class;
        deps[2] = CatalogService.class;
        deps[3] = ChromeHeaderBar.class;
        deps[4] = CompanionMappingService.class;
        return deps;
    }

    /**
     * Each required service that comes back null aborts with a RuntimeException before any
     * listener is added or the service is registered. Metrics are created before initializeManager
     * because the builder receives them.
     */
    @Override
    protected void dependenciesSatisfied() {
        AmazonRegistrationService srv = (AmazonRegistrationService) getService(AmazonRegistrationService.class);
        if (srv == null) {
            LOG.error("AudibleMetadataService unable to obtain reference to AmazonRegistrationService during dependenciesSatisfied");
            throw new RuntimeException("AmazonRegistrationService not loaded");
        }

        transferService = (TransferService) getService(TransferService.class);
        if (transferService == null) {
            LOG.error("AudibleMetadataManager unable to obtain reference to TransferService during dependenciesSatisfied");
            throw new RuntimeException("cannot get TransferService");
        }

        catalogService = (CatalogService) getService(CatalogService.class);
        if (catalogService == null) {
            LOG.error("AudibleMetadataManager unable to obtain reference to CatalogService during dependenciesSatisfied");
            throw new RuntimeException("cannot get CatalogService");
        }

        companionMappingService = (CompanionMappingService) getService(CompanionMappingService.class);
        if (companionMappingService == null) {
            LOG.error("AudibleMetadataManager unable to obtain reference to CompanionMappingService during dependenciesSatisfied");
            throw new RuntimeException("cannot get CompanionMappingService");
        }
        /**
         * Initialize the Audible Metadata Metrics.
         */
        this.metrics = new AudibleMetadataMetrics(MetricsUtils.getInstance());

        // Needs transferService, catalogService and metrics, all assigned above.
        initializeManager();

        // Added only after the first manager is built, so later account events rebuild an existing
        // setup.
        srv.addRegistrationListener(this);

        archiveTarget = LipcService.getInstance().getDefaultSource().getTarget(ARCHIVE_TARGET_NAME);
        archiveSyncListener = new ArchiveSyncListener();

        try {
            // A failure here is rethrown, so registerAs is never reached and the service stays
            // unpublished.
            archiveTarget.addLipcEventListener(SYNC_COMPLETE_EVENT, archiveSyncListener);
        } catch(LipcException ignore) {
            LOG.error(Log.fMT, new String[] { Integer.toString(ignore.getErrorCode()) }, "RegisterLipcFailed");
            throw new RuntimeException("RegisterLipc failed to load");
        }

        registerAs(AudibleMetadataService.class);
        syncFileController = SyncFileController.getInstance();
        hushpuppyRepository = HushpuppyRepository.getInstance();
    }

    /**
     * Returns null while no manager exists. Otherwise the lock on this object is held for the
     * whole waitForProduct call, so refreshes and manager rebuilds wait until it returns.
     */
    @Override
    public synchronized PersistentProduct getPersistentProduct(String audibleAsin) {
        if (metadataManager == null) {
            LOG.warning("AudibleMetadataManager not set during getPersistentProduct call.");
            return null;
        }

        return metadataManager.waitForProduct(audibleAsin);
    }

    /**
     * Same null rule as getPersistentProduct; otherwise the choice is delegated to the current
     * manager.
     */
    @Override
    public synchronized String selectPreferredDownloadFormat(PersistentProduct product) {
        if (metadataManager == null) {
            LOG.warning("AudibleMetadataManager not set during selectPreferredDownloadFormat call");
            return null;
        }

        return metadataManager.selectPreferredDownloadFormat(product);
    }

    @Override
    public void onRegistrationInfoChanged(RegistrationEvent arg0) {
        RegistrationEvent.RegistrationEventType nn = arg0.getEventType();
        // Any other event type leaves the translations and the manager unchanged.
        if (RegistrationEvent.RegistrationEventType.REGISTERED.equals(nn)
                || RegistrationEvent.RegistrationEventType.DEREGISTERED.equals(nn)
                || RegistrationEvent.RegistrationEventType.MARKETPLACE_CHANGED.equals(nn)){
            // on account event, clear locale settings so they're inferred fresh in the next call
            // to getActiveBusinessTranslations
            BusinessTranslations.reset();
            // If BusinessTranslations.getInstance() now returns null, this clears the manager, and
            // later lookups return null.
            initializeManager();
        }
    }

    /**
     * Refresh the persisted product metadata for all audible entries in the catalog.
     */
    private synchronized void refreshMetadata() {

        if (metadataManager == null) {
            LOG.warning("AudibleMetadataManager not set during refreshMetadata call");
            return;
        }

        // The synchronized monitor is released when this method returns, but the flag stays set
        // until onComplete runs. A sync event that arrives in between therefore returns here
        // without waiting or queueing.
        if (refreshInProgress.compareAndSet(false, true)) {
            // acquired lock for refreshing metadata

            try{
                // Selects catalog entries of type AUDI that are archived and have a non-null
                // contentSize.
                final Predicate query = PredicateFactory.and(new Predicate[]{
                        PredicateFactory.equal("cdeType", "AUDI"),
                        PredicateFactory.isTrue("isArchived"),
                        PredicateFactory.not(PredicateFactory.isNull("contentSize"))
                });

                final CatalogEntry[] books = catalogService.query(query, null, null, -1, 0, CatalogService.QueryResultDepth.FULL);

                // Throwing here lands in the catch below, which only clears the flag; nothing is
                // logged.
                if (books == null || books.length == 0) {
                    throw new Exception("books is null or empty");
                }

                // The list keeps catalog order and may hold a key twice. The TreeMap keeps one
                // UUID per key, and the last entry seen wins. Example: two entries with key K give
                // [K, K] in the list and the second entry's UUID in the map.
                final List<String> audibleAsins = new LinkedList<>();
                final Map<String, UUID> audibleAsinToAppId = new TreeMap<>();

                // Entries whose cde key AAPStringUtils.isEmpty rejects are skipped and appear in
                // neither collection.
                for (CatalogEntry json : books) {
                    // CatalogEntry's CdeKey is the audibleAsin
                    if (!AAPStringUtils.isEmpty(json.getCdeKey())) {
                        audibleAsins.add(json.getCdeKey());
                        audibleAsinToAppId.put(json.getCdeKey(), json.getUUID());
                    }
                }

                if (audibleAsins.isEmpty()) {
                    throw new Exception("audibleAsins is empty");
                }
                // On this path the flag is cleared only by onComplete, so a refresh counts as in
                // progress until persistProducts invokes the callback.
                metadataManager.persistProducts(audibleAsins, audibleAsinToAppId, new AudibleMetadataManager.PersistCallback() {
                    @Override
                    public void onComplete() {
                        refreshInProgress.set(false);
                    }
                });
            } catch (Exception e) {
                // Any exception, whether from the query, the empty checks or persistProducts
                // itself, releases the flag so that the next sync event can try again.
                refreshInProgress.set(false);
            }
        }
    }



    /**
     * Runs refreshMetadata on a pool thread, so the LIPC callback returns without waiting for the
     * lock or the catalog query.
     */
    private void refreshMetadataAsync(){
        ThreadPool.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                refreshMetadata();
            }
        }, "AudibleMetadataServiceImpl.refreshMetadataAsync");
    }

    /**
     * Returns the API base URL when BusinessTranslations has an instance. URI.create throws
     * IllegalArgumentException on a malformed URL, and the exception passes up through
     * initializeManager.
     */
    private URI getMarketplaceUri() {
        // This is checking if the device is unregistered or the marketplace is not present
        // in the list of supported marketplaces.
        if (BusinessTranslations.getInstance() == null) {
            return null;
        } else {
            return URI.create(BusinessTranslations.getInstance().getApiBaseUrl());
        }
    }

    /**
     * Every successful call builds a fresh manager with a new repository and new catalog utils,
     * and it replaces the previous manager outright.
     */
    private synchronized void initializeManager() {
        URI uri = getMarketplaceUri();

        if (uri == null) {
            // device is unregistered or doesn't have a supported marketplace
            metadataManager = null;
            LOG.debug("AudibleMetadataManager unable to initialize at this time because device is unregistered or " +
                    "marketplace not supported");
            return;
        }

        metadataManager = new AudibleMetadataManager.Builder(transferService,
                catalogService,
                uri,
                new ProductMetadataRepositoryImpl(),
                new AudibleCatalogUtils(catalogService),
                metrics).build();
    }

    /*
     * Refreshes the metadata once the archived items sync has completed.
     */
    private class ArchiveSyncListener implements LipcEventListener {
        /**
         * Null events and events with any other name are ignored.
         */
        @Override
        public void onLipcEvent(LipcEvent event) {
            if (event != null && SYNC_COMPLETE_EVENT.equals(event.getEventName())){
                refreshMetadataAsync();
            }
        }
    }


    /**
     * Requires a non-empty ASIN and file path and a background thread, and throws otherwise. The
     * result is the audio file's length plus the length of the first sync relationship's file, if
     * that file exists. Example: a 50,000,000-byte audio file and a 200,000-byte sync file give
     * 50,200,000. A missing audio file gives 0, even when a sync file exists.
     */
    public long getAudibleContentSize(String audibleAsin, String ebookAsin, final String audibleFilePath) {
        if (StringUtils.isNullOrEmpty(audibleAsin) || StringUtils.isNullOrEmpty(audibleFilePath)) {
            LOG.error("audiobook asin or audiobook location can't be null, throwing exception");
            throw new RuntimeException("audiobook asin or audiobook location can't be null");
        }
        // The companion lookup, the repository query and the file checks below all run on the
        // calling thread.
        if (AudibleSdkUtil.isOnEventDispatchThread()){
            throw new RuntimeException("getAudibleContentSize being invoked on Main thread, it should be called from background thread");
        }
        long audioContentSize = 0;
        final File file = new File(audibleFilePath);
        // Returns 0 before any companion or sync lookup.
        if (!file.exists()) {
            LOG.info("audiobook not found on the device, returning");
            return audioContentSize;
        }
        // get file size
        audioContentSize += file.length();
        // If ebook asin is null, look it up from the audible asin
        if (StringUtils.isNullOrEmpty(ebookAsin)) {
            // Looked up only when the caller supplies no ebook ASIN. If the lookup also yields
            // nothing, only the audio size is returned.
            ebookAsin = companionMappingService.findEbookAsin(audibleAsin);
        }
        // If we still don't have an ebook asin, return the size
        if (StringUtils.isNullOrEmpty(ebookAsin)) {
            LOG.info(ASIN_NOT_FOUND_MESSAGE, new String[]{String.valueOf(audioContentSize)}, null);
            return audioContentSize;
        }
        // Check if we are currently downloading the sync file
        SyncFileState hushSyncState = syncFileController.getSyncFileState(ebookAsin);
        AudibleSdkUtil.logDebug(LOG, "Current sync file state: " + hushSyncState.toString());
        // While the sync file is downloading or its download ended in error, only the audio size
        // counts, even if a partial file is on disk.
        if (hushSyncState == SyncFileState.FINISHED_WITH_ERROR || hushSyncState == SyncFileState.DOWNLOADING_SYNC_FILE) {
            LOG.info("Total content size for the audiobook is : " + audioContentSize);
            return audioContentSize;
        }

        // Get the hushpuppy relationship record for the associated asin
        List<ISyncRelationship> relationships = null;
        // The exception is only logged; relationships stays null, and the method falls through to
        // return the audio size alone.
        try {
            relationships = hushpuppyRepository.findSyncRelationships(ebookAsin,
                    null);
        } catch (HushpuppyRepoException hre) {
            //Dont care for exception, just log that this happened
            LOG.logError(SYNC_RELATIONSHIP_FAILED_MESSAGE, new String[]{hre.getMessage()}, null);
        }

        // If no relationship was found, return audio content size
        if ( relationships == null || relationships.isEmpty()) {
            LOG.info("Total content size for the audiobook is : " + audioContentSize);
            return audioContentSize;
        }

        // Only the first relationship's sync file is counted; any others are ignored.
        ISyncRelationship currentRelationship = relationships.get(0);

        // Check if sync file is present
        if (SyncFileUtils.syncFileExists(currentRelationship.getFileName())) {
            AudibleSdkUtil.logDebug(LOG, "Found the sync file");
            // File.length() returns 0 for a missing file, so the total cannot drop below the audio
            // size.
            final File existingSyncFile = SyncFileUtils
                    .getExistingSyncFile(currentRelationship.getFileName());
            // Get the file size and add it
            audioContentSize += existingSyncFile.length();
        } else {
            AudibleSdkUtil.logDebug(LOG, "Unable to find the sync file");
        }

        LOG.info("Total content size for the audiobook is : " + audioContentSize);
        return audioContentSize;
    }
}
