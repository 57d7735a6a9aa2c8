package com.amazon.audible.sdk.hushpuppy.services.cm;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationshipController;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationshipManager;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.services.cm.impl.CompanionMappingServiceHelper;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceService;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.ebook.pl.SystemServices;
import com.amazon.ebook.pl.service.DynamicConfigService;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.booklet.ChromeHeaderBarEvent;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdEvent;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;

/**
 * This class manages the state of marketplace based on sign on and change in PFM supported marketplaces
 * It invokes the relationship manager to get the unknown relationship mappings between user owned
 * books based on the state. It also listens to events from chrome header bar and notifies the
 * relationship manger to serve the full companion sync request from the user.
 */
public final class RelationshipController implements IRelationshipController, HushpuppyStateChangeListener {
    /**
     * Only the marketplace state machine is shared with other callers; every listener change goes
     * through onStateChanged.
     */
    private static final Log             LOG                  = Log
            .getLogger(RelationshipController.class.getName());
    private static final LogMessage      initErrorMessage     = new LogMessage( "Initialization",
            new String[]{"ErrorReason"} );
    private static final LogMessage      initSuccessMessage   = new LogMessage( "Initialization",
            new String[]{"Success"} );
    private static final LogMessage      syncRequestMessage   = new LogMessage("Requesting CM Sync", new String[]{"Reason"});
    private static final LogMessage      uninitMessage        = new LogMessage( "Uninitialization",
            new String[]{"Success"} );
    private static final LogMessage      registrationFlowMessage = new LogMessage( "User Registration Flow",
            new String[]{"SignInType", "Message"} );
    private static final LogMessage      pfmErrorMessage        = new LogMessage("PFM ERROR",
            new String[]{"errorCode", "errorMessage"});
    private static final LogMessage      currentStateMessage      = new LogMessage("Current State", new String[]{"state", "message"});

    private final IRelationshipManager       relationshipManager;
    private final ChromeHeaderBar          headerBar;
    private final WSMarketplaceService    marketplaceService;
    private final AmazonRegistrationService registrationService;
    private final DynamicConfigService dynamicConfigService;
    private final HouseholdService                     householdService;

    private String                         currentMarketplace;
    private HushpuppyRepository            repository;
    private HushpuppyState                 state          = HushpuppyState.SIGN_OUT;
    private static RelationshipController  instance;

    private final RegistrationHelper        registrationHelper;

    private final MetricsUtils              metrics;

    /**
     * Constructs a new instance with default headerBar and marketplace
     * client by obtaining those from the product container respectively.
     *
     * @param relationshipManager An instance of the relationship manager. Not null.
     */
    RelationshipController( final IRelationshipManager relationshipManager ) {
        // Everything except the manager comes from the framework. The repository is left null and
        // fetched only when a sign-out first needs it.
        this( relationshipManager,
            (ChromeHeaderBar) Framework.getService( ChromeHeaderBar.class ),
            (WSMarketplaceService) Framework.getService( WSMarketplaceService.class ),
            (AmazonRegistrationService) Framework.getService( AmazonRegistrationService.class ),
            ((SystemServices) Framework.getService( SystemServices.class )).getDynamicConfigService(),
            (HouseholdService) Framework.getService(HouseholdService.class),
            new RegistrationHelper((AmazonRegistrationService) Framework.getService( AmazonRegistrationService.class )),
            MetricsUtils.getInstance(),
            null
        );
    }

    /**
     * Constructs a new instance with given headerBar and marketplace
     * client.
     *
     * @param relationshipManager An instance of the relationship manager. Not null.
     * @param headerBar An instance of the headerBar. Not null.
     * @param marketplaceService An instance of the marketplaceService. Not null.
     */
    RelationshipController( final IRelationshipManager relationshipManager,
                            final ChromeHeaderBar headerBar,
                            final WSMarketplaceService marketplaceService,
                            final AmazonRegistrationService registrationService,
                            final DynamicConfigService dynamicConfigService,
                            final HouseholdService householdService,
                            final RegistrationHelper registrationHelper,
                            final MetricsUtils metrics,
                            final HushpuppyRepository repository) {
        this.relationshipManager = relationshipManager;
        this.headerBar           = headerBar;
        this.marketplaceService  = marketplaceService;
        this.registrationService = registrationService;
        this.dynamicConfigService = dynamicConfigService;
        this.householdService = householdService;
        this.registrationHelper = registrationHelper;
        this.metrics = metrics;
        this.repository = repository;
        // Logs whether registration info exists when the object is built, before start() has added
        // any listener.
        LOG.logInfo(initSuccessMessage, new String[]{"true"}, "Currently Registered:" + this.registrationHelper.hasRegistrationInfo());
    }

    /**
     * Thread safely initialize or return the singleton instance of this class.
     *
     * @param manager An instance of the relationship manager. If this is null
     *            no instance is returned.
     * @return A singleton instance of this class that was already or has
     *         just been intialized. Null if the manager param is null.
     */
    public static synchronized RelationshipController getInstance( final IRelationshipManager manager ) {
        // A null manager never creates the singleton, so a later call with a real manager can
        // still create it.
        if ( manager == null ) {
            LOG.logInfo(initErrorMessage, new String[]{"Invalid RelationshipManager"}, "RelationshipController is not initialized");
            return null;
        }
        // The manager is only used on first creation. Later calls return the existing instance
        // even if they pass a different manager.
        if ( instance == null ) {
            instance = new RelationshipController( manager );
            LOG.logInfo(initSuccessMessage, new String[]{"true"}, "RelationshipController is initialized" );
        }
        return instance;
    }


    /**
     * It notifies the relationship manager to serve the full companion sync request from user based on header bar
     * event.
     *
     * @param event ChromeHeaderBarEvent The event fired by headerBar.
     */
    public void onHeaderBarEvent(final ChromeHeaderBarEvent event) {
        // Every header bar event is logged, but only SYNC triggers a request.
        LOG.logInfo(syncRequestMessage, new String[]{event.getEvent().name()}, "Requesting Full Companion Sync for Event Type");
        if (event.getEvent() == ChromeHeaderBarEvent.Event.SYNC) {
            metrics.logCountEvent("WhisperSyncForVoice", "CompanionMappingManualSyncRequest");
            LOG.logInfo(syncRequestMessage, new String[]{"Manual Sync"}, "Requesting Full Companion Sync");
            // A user-initiated sync passes true. The first sign-in path in onStateChanged passes
            // false.
            relationshipManager.requestCompanionMapping(true);
        }
    }

    /**
     * Notification received to notify that the config has changed for the PFM cache
     */
    @Override
    public void onConfigAvailable() {
        LOG.logInfo(syncRequestMessage, new String[]{"PFM"}, "Requesting Full Companion Sync");
        // Without registration info there is no current marketplace to check, so a config change
        // is ignored.
        if (!registrationHelper.hasRegistrationInfo()) {
            if (Log.isDebugEnabled()) {
                LOG.debug("User is not signed in. Cannot update Full CompanionMapping");
            }

            return;
        }
        currentMarketplace = registrationHelper.getCurrentMarketplace();
        // This uses isMarketplaceSupported, while signIn decides the first state with
        // isMarketplaceKnown. A marketplace can therefore start as unsupported and be promoted
        // here once the config lists it.
        if (marketplaceService.isMarketplaceSupported(currentMarketplace)) {
            // Promotion goes through onStateChanged so the header bar listener is attached and the
            // first-time sync check runs.
            if (state == HushpuppyState.UNSUPPPORTED_MARKETPLACE_SIGN_IN) {
                LOG.info("onPfmConfigAvailable, changing the current marketplace to supported marketplace signed in");
                state = HushpuppyState.SUPPORTED_MARKETPLACE_SIGN_IN;
                onStateChanged(state);
            } else if (state == HushpuppyState.SUPPORTED_MARKETPLACE_SIGN_IN) {
                LOG.info("onPfmConfigAvailable for supported marketplace sign in");
                relationshipManager.requestCompanionMapping(true);
            }
        } else {
            // Only logged. The state is left as it is, so a signed-in user in an unsupported
            // marketplace stays unsupported until a later config says otherwise.
            LOG.info("marketplace is not enabled for the WhisperSync for voice");
        }
    }

    @Override
    public void onError( final int errorCode, final String errorMessage ) {
        // A marketplace service error only counts a metric and logs; the state and listeners are
        // unchanged.
        metrics.logCountEvent("WhisperSyncForVoice", "CompanionMappingPfmError");
        LOG.logError(pfmErrorMessage, new String[]{String.valueOf( errorCode ), errorMessage}, null);
    }

    /**
     * Shutdown the relationship controller by shutting down the relationship manager.
     * Called on user sign-out.
     */
    @Override
    public void shutdown() {
        // Does nothing until getInstance has created the singleton. An object built directly
        // through the package constructor never shuts its manager down here.
        if ( instance == null ) {
            return;
        }
        relationshipManager.shutdown();
    }

    /**
     * Start the relationship controller. This registers the listeners and
     * signs in if the device is already registered.
     */
    @Override
    public void start() {
        // Both listeners are added before the registration check below.
        registrationService.addRegistrationListener(this);
        householdService.addHouseholdListener(this);
        LOG.logInfo(initSuccessMessage, new String[]{"true"}, "Registered listener to AmazonRegistrationService");
        // Sign-in runs on the thread pool so start() returns without waiting for marketplace
        // lookups or listener changes.
        if (registrationService.isRegistered()) {
            ThreadPool.getInstance().execute(() -> signIn(), "OnSignIn");
        }
    }

    /**
     * It gets notified when registration status changes by AmazonRegistrationService.
     * This method is used for receiving notifications from AmazonRegistrationService
     * API which sends notifications when sign in or sign out. It signs in when the
     * device is registered and signs out when the device is deregistered.
     *
     * @param event
     *            RegistrationEvent
     */
    public void onRegistrationInfoChanged(final RegistrationEvent event) {
        LOG.info("onRegistrationInfoChanged " + event.getEventType());
        if (event.getEventType() == RegistrationEvent.RegistrationEventType.REGISTERED) {
            // Sign-in and sign-out run on the thread pool rather than on the registration callback
            // thread. Other event types are ignored.
            ThreadPool.getInstance().execute(() -> signIn(), "OnSignIn");
        } else if (event.getEventType() == RegistrationEvent.RegistrationEventType.DEREGISTERED) {
            ThreadPool.getInstance().execute(() -> signOut(), "OnSignOut");
        }
    }

    private void signIn() {
        LOG.logInfo(registrationFlowMessage, new String[]{"REGISTERED", "Invoking Sign In"}, null);
        // The manager is reset before the marketplace is read, so state left from an earlier
        // account does not carry into the new sign-in.
        relationshipManager.reset();
        currentMarketplace = registrationHelper.getCurrentMarketplace();
        AudibleSdkUtil.logDebug(LOG,"Current Marketlace: " + currentMarketplace);
        if (marketplaceService.isMarketplaceKnown(currentMarketplace)) {
            state = HushpuppyState.SUPPORTED_MARKETPLACE_SIGN_IN;
        } else {
            state = HushpuppyState.UNSUPPPORTED_MARKETPLACE_SIGN_IN;
        }
        onStateChanged(state);
    }

    private void signOut() {
        LOG.logInfo(registrationFlowMessage, new String[]{"DEREGISTERED", "Invoking Sign_Out state change"}, null);
        state = HushpuppyState.SIGN_OUT;
        onStateChanged(state);
    }

    @Override
    public synchronized void onStateChanged(final HushpuppyState state) {
        switch (state) {
            case SUPPORTED_MARKETPLACE_SIGN_IN:
                AudibleSdkUtil.logInfo(LOG, currentStateMessage, new String[]{state.toString(), "Registering listener to MarketplaceService & ChromeHeaderBar"}, null);
                headerBar.addListener(this);
                LOG.logInfo(initSuccessMessage, new String[]{"true"}, "Registered listener to ChromeHeaderBar");
                marketplaceService.addListener(this);
                LOG.logInfo(initSuccessMessage, new String[]{"true"}, "Registered listener to MarketplaceService");
                // A stored response time of 0 means no companion mapping response has been
                // recorded. That includes a missing or empty config value, or no config service at
                // all.
                if (CompanionMappingServiceHelper.getLastResponseTime(dynamicConfigService) == 0) {
                    LOG.info("Supported marketplace logged in for first time, performing full companion capping sync");
                    relationshipManager.requestCompanionMapping(false);
                }
                break;
            case UNSUPPPORTED_MARKETPLACE_SIGN_IN:
                AudibleSdkUtil.logInfo(LOG, currentStateMessage, new String[]{state.toString(), "Registering listener to MarketplaceService"}, null);
                // Manual sync from the header bar is not served in an unsupported marketplace. The
                // marketplace listener stays so onConfigAvailable can promote the state later.
                headerBar.removeListener(this);
                LOG.logInfo(uninitMessage, new String[]{"true"}, "De-registered listener to ChromeHeaderBar");
                marketplaceService.addListener(this);
                LOG.logInfo(initSuccessMessage, new String[]{"true"}, "Registered listener to MarketplaceService");
                break;
            case SIGN_OUT:
                AudibleSdkUtil.logInfo(LOG, currentStateMessage, new String[]{state.toString(), "De-registering listener to MarketplaceService & ChromeHeaderBar"}, null);
                // Both listeners are dropped first so no config or sync event starts new work
                // while the database is being cleared.
                marketplaceService.removeListener(this);
                LOG.logInfo(uninitMessage, new String[]{"true"}, "De-registered listener to MarketplaceService");
                headerBar.removeListener(this);
                LOG.logInfo(uninitMessage, new String[]{"true"}, "De-registered listener to ChromeHeaderBar");
                try {
                    if (repository == null) {
                        repository = HushpuppyRepository.getInstance();
                    }
                    // Relationships are cleared and then committed, so the cleared state is
                    // persisted before the manager is shut down.
                    repository.clearRelationships();
                    //force commit
                    repository.commitRelationships();
                } catch (final HushpuppyRepoException e) {
                    // A repository failure only counts a metric and logs. Any other exception is
                    // logged too, and shutdown() below runs in every case.
                    metrics.logCountEvent("WhisperSyncForVoice", "CompanionMappingClearDBOnSignoutFailed");
                    LOG.error("Failed to clear hushpuppy database when user signed out");
                } catch (final Exception e) {
                    LOG.error("Exception occured while clearing the hushpuppy database when user signed out ", e);
                }
                shutdown();
                break;
            default:
                break;
        }
    }

    public void onHouseholdEvent(final HouseholdEvent event) {
        // Without an active profile the household role cannot be read below, so such events are
        // dropped before the event type is examined.
        if (event == null || event.getEvent() == null || householdService.getActiveProfile() == null) {
            LOG.info("onHouseholdEvent received null event, or eventType");
            return;
        }

        if (HouseholdEvent.Event.DEVICE_DEREGISTERED.equals(event.getEvent())) {
            LOG.info("Device deregistrered. Active Profile is null. ");
            return;
        }

        AudibleSdkUtil.logDebug(LOG, "onHouseholdEvent " + event.getEvent());
        final Profile.HouseholdRole role = householdService.getActiveProfile().getHouseholdRole();
        // Only a completed switch to an ADULT profile changes anything. Every other event and role
        // is only logged.
        if (event.getEvent() == HouseholdEvent.Event.PROFILE_SWITCH_COMPLETED) {
            //Profile switch has fired. Registration is not checked here.
            if (role == Profile.HouseholdRole.ADULT) {
                LOG.info("Profile Switch completed to new profile: " + Profile.HouseholdRole.ADULT + ", updating the companion mappings ");
                metrics.logCountEvent("WhisperSyncForVoice", "ProfileSwitchCompletedToAdult");
                //Reset the last fetch time
                relationshipManager.resetFetchTime();
            } else {
                LOG.info("Profile Switch completed new profile: " + role + ", no action needed");
            }
        }
    }

    /**
     * Sets the field directly without calling onStateChanged, so no listener is added or removed.
     */
    void setState(HushpuppyState state) {
        this.state = state;
    }

    HushpuppyState getState() {
        return state;
    }
}
