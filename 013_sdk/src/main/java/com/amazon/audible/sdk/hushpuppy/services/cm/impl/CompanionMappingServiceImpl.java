/*
 * Answers ebook-to-audiobook and audiobook-to-ebook companion lookups from the Hushpuppy
 * repository, and wires the companion mapping feature together once the framework reports its
 * dependencies are ready. dependenciesSatisfied fetches the required services, registers this
 * object as the CompanionMappingService, attaches download, sync-file, transfer, storage and
 * household listeners, starts the shared RelationshipController and finally subscribes to a LIPC
 * file-deleted event. As a change listener it queues change events for owned audiobooks in
 * pendingChanges and hands them to ContentCatalogUpdateHelper, either when the queue reaches
 * BATCH_SIZE or when onCompanionMappingCallType is called.
 */
package com.amazon.audible.sdk.hushpuppy.services.cm.impl;

import com.amazon.audible.platform.sdk.hushpuppy.navigation.NavigationManager;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationshipController;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationshipManager;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.RelationshipManager;
import com.amazon.audible.sdk.hushpuppy.listeners.RemoveBookLipcListener;
import com.amazon.audible.sdk.hushpuppy.listeners.TransferServiceListenerImpl;
import com.amazon.audible.sdk.hushpuppy.repository.CMChangeEvent;
import com.amazon.audible.sdk.hushpuppy.repository.ICMChangeListener;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyCCDbSynchronizer;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.repository.impl.StorageController;
import com.amazon.audible.sdk.hushpuppy.services.cm.RelationshipController;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceService;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileNotificationEventListener;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.naviation.impl.NavigationManagerImpl;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.todo.handler.BookDownloadNotificationListener;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.util.lipc.LipcException;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.util.lipc.LipcTarget;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A companion mapping service that provides companion asin relationship between audiobooks and ebooks.
 * A companion is an alternative version of a book e.g. the ebook of an audiobook.
 *
 */
public final class CompanionMappingServiceImpl extends AbstractSimpleService implements CompanionMappingService, ICMChangeListener {

    private static final Log LOG                = Log.getLogger(CompanionMappingServiceImpl.class.getName());

    private static final LogMessage serviceNotLoadedMessage  = new LogMessage("ServiceNotLoaded", new String[]{"serviceName"});
    private static final LogMessage serviceMessage  = new LogMessage("CompanionMappingService", new String[]{"CompanionMappingServiceMessage"});

    // Number of queued change events at which the pending changes are applied to the catalog.
    protected static final int BATCH_SIZE = 10;

    /**
     * Kept after registerLipcListener so the LIPC subscription has a live target reference.
     */
    private LipcTarget lipcTarget;

    private RemoveBookLipcListener removeBookListener;
    private IRelationshipController relationshipController;
    private IRelationshipManager relationshipManager;
    /**
     * Used by every lookup; findAudiobookAsin and findEbookAsin go through
     * readRelationshipsForFormat and readRelationships, which read from here.
     */
    private final IHushpuppyRepository repository;
    private CatalogService catalogService;
    private WSMarketplaceService marketplaceService;
    private final NavigationManager navigationManager;
    private RegistrationHelper registrationHelper;
    private MetricsUtils metrics;
    /**
     * Stays null until the first owned-audiobook change event arrives, and is set back to null
     * after each flush in onCompanionMappingCallType.
     */
    protected Queue<CMChangeEvent> pendingChanges;

    /**
     * Lists the services this service depends on; dependenciesSatisfied fetches most of these
     * again and throws if any is missing, while ChromeHeaderBar is fetched by the
     * RelationshipController constructor instead.
     */
    protected Class[] getDependencies() {
        return new Class[] { WSMarketplaceService.class, AmazonRegistrationService.class, HouseholdService.class,
                            TransferService.class, ChromeHeaderBar.class,
                            AudibleNotificationService.class, CatalogService.class};
    }

    /**
     * Takes the HushpuppyRepository singleton for both the lookup repository and the navigation
     * manager.
     */
    public CompanionMappingServiceImpl() {
        this(HushpuppyRepository.getInstance(),
                new NavigationManagerImpl(HushpuppyRepository.getInstance()));
    }

    CompanionMappingServiceImpl(final IHushpuppyRepository repo, final NavigationManager navigationManager) {
        this.repository = repo;
        this.navigationManager = navigationManager;
    }

    /**
     * The catalogService passed in here is replaced if dependenciesSatisfied runs; metrics is not
     * assigned anywhere else in this class.
     */
    CompanionMappingServiceImpl(final IHushpuppyRepository repo, final NavigationManager navigationManager,
                                final CatalogService catalogService, final MetricsUtils metrics) {

        this(repo,navigationManager);
        this.catalogService = catalogService;
        this.metrics = metrics;
    }

    /**
     * Each required service is checked in turn, and the first one that is missing aborts with a
     * RuntimeException before registerAs runs, so a failed start leaves CompanionMappingService
     * unregistered.
     */
    protected void dependenciesSatisfied() {
        TransferService transferService = (TransferService) getService(TransferService.class);
        if (transferService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[]{"TransferService"}, "couldNotGetTransferService");
            throw new RuntimeException("Cannot get TransferService");
        }
        AudibleNotificationService notificationService = (AudibleNotificationService) getService(AudibleNotificationService.class);
        if (notificationService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[]{"AudibleNotificationService"}, "couldNotGetAudibleNotificationService");
            throw new RuntimeException("Cannot get AudibleNotificationService");
        }
        catalogService = (CatalogService) getService(CatalogService.class);
        if (catalogService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[]{"CatalogService"}, "couldNotGetCatalogService");
            throw new RuntimeException("Cannot get CatalogService");
        }
        marketplaceService = (WSMarketplaceService) Framework.getService(WSMarketplaceService.class);
        if (marketplaceService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[]{"WSMarketplaceService"}, "couldNotGetWSMarketplaceService");
            throw new RuntimeException("Cannot get WSMarketplaceService");
        }
        AmazonRegistrationService registrationService = (AmazonRegistrationService) Framework.getService(AmazonRegistrationService.class);
        if (registrationService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[]{"AmazonRegistrationService"}, "couldNotGetAmazonRegistrationService");
            throw new RuntimeException("Cannot get AmazonRegistrationService");
        }

        HouseholdService householdService = (HouseholdService) Framework.getService(HouseholdService.class);
        if (null == householdService) {
            LOG.logError(serviceNotLoadedMessage, new String[]{"HouseholdService"}, "couldNotGetHouseholdService");
            throw new RuntimeException("Cannot get HouseholdService");
        }
        registerAs(CompanionMappingService.class);
        LOG.logInfo(serviceMessage, new String[]{"Dependencies satisfied"}, null);
        // RelationshipController.getInstance builds the shared controller on its first call and
        // returns that same instance afterwards, so only the manager passed on the first call is
        // used.
        relationshipManager = RelationshipManager.getInstance();
        relationshipController = RelationshipController.getInstance(relationshipManager);
        // isMarketplaceSupported reads the current marketplace through this helper, so it depends
        // on this assignment having run.
        registrationHelper = new RegistrationHelper(registrationService);
        final SyncFileController syncFileController = SyncFileController.getInstance();
        notificationService.addListener(new SyncFileNotificationEventListener(syncFileController),EventType.DOWNLOAD_SYNC_FILE);
        // One listener instance serves both audiobook and ebook download-complete events, and it
        // shares the catalog and household services fetched above.
        final BookDownloadNotificationListener listener= new BookDownloadNotificationListener(catalogService, householdService);
        notificationService.addListener(listener,EventType.AUDIOBOOK_DOWNLOAD_COMPLETE);
        notificationService.addListener(listener,EventType.EBOOK_DOWNLOAD_COMPLETE);
        TransferServiceListenerImpl.getInstance(this, transferService, notificationService, catalogService);

        // Registers the controller for registration and household events, and if the device is
        // already registered it runs sign-in on the thread pool, which can trigger a first full
        // companion mapping request.
        relationshipController.start();
        LOG.logInfo(serviceMessage, new String[]{"Registering the Services for the RelationshipController"}, null);

        final StorageController storageController = StorageController.getInstance();

        final HushpuppyCCDbSynchronizer synchronizer = HushpuppyCCDbSynchronizer.getInstance();
        // The same synchronizer receives storage change events here and household events on the
        // next registration.
        storageController.addChangeListener(synchronizer);
        LOG.logInfo(serviceMessage, new String[]{"Registering the HushpuppyCCDbSynchronizer with HouseholdService"}, null);
        householdService.addHouseholdListener(synchronizer);
        // This runs last, so a LIPC failure throws only after all other listeners and the
        // controller have already been set up.
        registerLipcListener();
    }

    private void registerLipcListener() {
        // Subscribes a new RemoveBookLipcListener to the scannerFileDeleted event of this target;
        // a LipcException is logged and turned into a RuntimeException that aborts
        // dependenciesSatisfied.
        lipcTarget = LipcService.getInstance().getDefaultSource().getTarget("com.lab126.scanner");
        try {
            lipcTarget.addLipcEventListener("scannerFileDeleted", new RemoveBookLipcListener());
        } catch ( final LipcException e ) {
            LOG.error("Failed to register Lipc file deleted event listener.");
            throw new RuntimeException("Failed to register Lipc listener");
        }
    }

    /**
     * A null or empty marketplace returns false without asking the marketplace service.
     */
    public boolean isMarketplaceSupported() {
        final String currentMarketplace = registrationHelper.getCurrentMarketplace();
        if (StringUtils.isNullOrEmpty(currentMarketplace)) {
            return false;
        }

        return marketplaceService.isMarketplaceSupported(currentMarketplace);
    }

    /**
     * Looks up by ebook ASIN with no audiobook ASIN, then returns the first relationship in
     * repository order that has an audio companion and is flagged as an owned audiobook; otherwise
     * it returns null.
     */
    @Override
    public String findAudiobookAsin( final String ebookAsin, final EBookFormat format ) {
        if (StringUtils.isNullOrEmpty(ebookAsin)) {
            return null;
        }
        final List<IRelationship> relationships = readRelationshipsForFormat(ebookAsin, null, format);
        if (relationships != null && relationships.isEmpty() == false) {
            for (IRelationship rel : relationships) {
                if (rel.getAudioCompanion() != null && rel.isOwnedAudiobook()) {
                    AudibleSdkUtil.logDebug(LOG, "found a companion audiobook for ebook " + ebookAsin);
                    return rel.getAudioCompanion().getASIN();
                }
            }
        }

        return null;

    }

    /**
     * Mirrors findAudiobookAsin: it returns the ebook companion of the first relationship for this
     * audiobook that has one and is flagged as an owned audiobook, and null if there is no match
     * or the ASIN is empty.
     */
    @Override
    public String findEbookAsin( final String audiobookAsin ) {
        if (StringUtils.isNullOrEmpty(audiobookAsin)) {
            return null;
        }

        final List<IRelationship> relationships = readRelationships(audiobookAsin);
        if (relationships != null && relationships.isEmpty() == false) {
            for (IRelationship rel : relationships) {
                if (rel.getEbookCompanion() != null && rel.isOwnedAudiobook()) {
                    AudibleSdkUtil.logDebug(LOG, "found a companion ebook for audiobook " + audiobookAsin);
                    return rel.getEbookCompanion().getASIN();
                }
            }
        }

        return null;
    }

    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    /**
     * Find the relationships for the given audiobook asin.
     *
     * @param asin The asin to find companion relationships for. Not null.
     * @return a list of relationship objects. May be empty if no relationships were found. Not null.
     */
    private List<IRelationship> readRelationships( final String asin ) {
        // Any repository exception is logged and swallowed, so callers receive an empty list and
        // report no companion instead of failing.
        try {
            return repository.findRelationshipsByAudioAsin(asin);
        } catch ( final Exception e) {
            LOG.error("Failed to read relationships from the Hushpuppy repository: " + e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Find relationships matching the given asins.
     *
     * @param ebookAsin The ebook asin to search for. Not null.
     * @param audiobookAsin The audiobook asin to search for. May be null.
     * @param format The ebook format being searched for or {@link EBookFormat#UNKNOWN} if you want all
     *               formats matching the given asins.
     * @return a list of relationship objects. May be empty if no relationships were found. Not null.
     */
    private List<IRelationship> readRelationshipsForFormat( final String ebookAsin, final String audiobookAsin, final EBookFormat format ) {
        try {

            final String formatString;
            // UNKNOWN becomes a null format string, which per the javadoc matches all formats; a
            // null format throws at format.name(), and the catch below turns that into an empty
            // list.
            if (format == EBookFormat.UNKNOWN) {

                formatString = null;

            } else {

                formatString = format.name();

            }

            return repository.findRelationships(ebookAsin, audiobookAsin, formatString);
        } catch ( final Exception e) {
            LOG.error("Failed to read relationships from the Hushpuppy repository: " + e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Flushes whatever is queued with true as the last argument, then drops the queue so the next
     * event starts a new one; callType itself is not examined, and nothing happens when no changes
     * are pending.
     */
    @Override
    public void onCompanionMappingCallType(final CompanionMappingCallType callType) {

        if (pendingChanges != null) {
            ContentCatalogUpdateHelper.applyCatalogChanges(catalogService,metrics,pendingChanges, true);
            pendingChanges = null;
        }
    }

    /**
     * Only events whose relationship is non-null and flagged as an owned audiobook are queued; all
     * others are ignored.
     */
    @Override
    public void onChangeEvent(final CMChangeEvent changeEvent) {

        final IRelationship relationship = changeEvent.getRelationship();
        if ((relationship != null) && relationship.isOwnedAudiobook()) {
            if (pendingChanges == null) {
                pendingChanges = new LinkedList<CMChangeEvent>();
            }
            // The size check comes before the add: with ten events queued, the eleventh first
            // passes those ten to applyCatalogChanges with false, and is then added itself.
            if (pendingChanges.size() >= BATCH_SIZE) {
                ContentCatalogUpdateHelper.applyCatalogChanges(catalogService,metrics,pendingChanges, false);
            }
            pendingChanges.add(changeEvent);
        }
    }

}
