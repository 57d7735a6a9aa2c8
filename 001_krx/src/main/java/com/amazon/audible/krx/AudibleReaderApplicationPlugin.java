/*
 * Wires audio companion features into the reader once its eight required services are available:
 * dependenciesSatisfied looks them up and hands them to initialize, which validates each one,
 * listens for registration and marketplace changes, and makes a first call to
 * registerKrxListeners. That method registers a book open/close handler, a content dependency
 * status provider and the player listener only when the device has audio, a user is signed in, and
 * that user's marketplace is known and supported; listenersRegistered prevents a second
 * registration. Registration events are queued on an executor, where sign-in retries registration
 * and sign-out removes the marketplace listener and unregisters everything. onConfigAvailable also
 * retries registration whenever the marketplace service reports its config.
 */
package com.amazon.audible.krx;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceService;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceServiceListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.ebook.pl.service.DeviceCapability;
import com.amazon.ebook.pl.service.impl.DeviceCapabilityManager;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.krx.IKindleReaderSDK;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The same instance is both the registration listener and the marketplace listener: initialize
 * adds it to both services, and sign-out removes it from the marketplace service only.
 */
public class AudibleReaderApplicationPlugin extends
    AbstractSimpleService implements WSMarketplaceServiceListener, RegistrationListener {

  private static final Log LOG = Log.getLogger(AudibleReaderApplicationPlugin.class.getName());
  private static final LogMessage dependenciesSatisfiedMessage = new LogMessage("dependenciesSatisfied");
  private static final LogMessage getDependenciesMessage = new LogMessage("getDependencies");
  private static final LogMessage registrationEventMessage = new LogMessage("RegistrationEvent", new String[]{"eventType"});
  private static final LogMessage pluginLogMessage = new LogMessage("AudibleReaderApplicationPlugin",
      new String[]{"AudibleReaderApplicationPluginMessage"});

  /**
   * Thread name passed to ThreadPool for every task the default executor runs.
   */
  private static final String threadName = "SignInChanges-AudibleApplicationPlugin";

  private AmazonRegistrationService registrationService;
  private WSMarketplaceService marketplaceService;
  private AudibleAudioPlayer audioPlayer;
  private RegistrationHelper registrationHelper;
  private IKindleReaderSDK kindleReaderSdk;
  private CompanionMappingService companionMappingService;
  private CatalogService catalogService;
  private AudibleNotificationService notificationService;
  private HouseholdService householdService;
  private DeviceCapability deviceCapability;

  private AudiblePlayerListener playerListener;
  private EbookOpenCloseAudibleHandler openCloseHandler;
  private AudibleContentDependencyStatusProvider dependencyStatusProvider;

  /**
   * Runs the sign-in and sign-out handlers, so onRegistrationInfoChanged returns without doing the
   * registration work on the caller's thread.
   */
  private Executor executor;

  /**
   * True only between a complete registerKrxListeners run and the next unregisterKrxListeners; it
   * makes the repeated triggers (initialize, config available, sign-in) register the providers
   * once.
   */
  private final AtomicBoolean listenersRegistered = new AtomicBoolean(false);

  /**
   * The default executor submits each task to the shared ThreadPool under threadName instead of
   * running it inline.
   */
  public AudibleReaderApplicationPlugin() {
    this.executor = (Runnable runnable)-> ThreadPool.getInstance().execute(runnable, threadName);
  }

  /**
   * Package-private constructor lets a caller supply any Executor, for example one that runs tasks
   * on the calling thread so registration handling becomes synchronous.
   */
  AudibleReaderApplicationPlugin(Executor executor) {
    this.executor = executor;
  }

  /**
   * Declares the eight services that must be present before dependenciesSatisfied is invoked;
   * DeviceCapability is not among them because it comes from the DeviceCapabilityManager
   * singleton.
   */
  @Override
  protected Class<?>[] getDependencies() {
    LOG.logDebug(getDependenciesMessage);
    return new Class<?>[] { AmazonRegistrationService.class, IKindleReaderSDK.class,
                            WSMarketplaceService.class, CompanionMappingService.class,
                            AudibleAudioPlayer.class, CatalogService.class,
                            AudibleNotificationService.class, HouseholdService.class};
  }

  /**
   * Looks up each declared dependency and passes it to initialize, building the RegistrationHelper
   * from a second lookup of the registration service. A null lookup makes initialize throw, so the
   * debug log below is reached only on success.
   */
  @Override
  protected void dependenciesSatisfied() {
    initialize( (AmazonRegistrationService) getService(AmazonRegistrationService.class),
                (WSMarketplaceService) getService(WSMarketplaceService.class),
                (IKindleReaderSDK) getService(IKindleReaderSDK.class),
                (CompanionMappingService) getService(CompanionMappingService.class),
                (AudibleAudioPlayer) getService(AudibleAudioPlayer.class),
                (CatalogService) getService(CatalogService.class),
                new RegistrationHelper((AmazonRegistrationService)getService(AmazonRegistrationService.class)),
                (AudibleNotificationService) getService(AudibleNotificationService.class),
                (HouseholdService) getService(HouseholdService.class),
                DeviceCapabilityManager.getInstance());
    LOG.logDebug(dependenciesSatisfiedMessage);
  }

  /**
   * Validates and stores the services in parameter order, throwing RuntimeException at the first
   * null one; fields checked earlier stay assigned when a later check fails. registrationHelper
   * and deviceCapability are stored without a check, and a null deviceCapability is tolerated by
   * registerKrxListeners.
   */
  void initialize(AmazonRegistrationService registrationSvc,
      WSMarketplaceService marketplaceSvc,
      IKindleReaderSDK kindleSdk,
      CompanionMappingService companionMappingSvc,
      AudibleAudioPlayer audioPlayerSvc,
      CatalogService catalogSvc,
      RegistrationHelper registrationHelper,
      AudibleNotificationService notificationSvc,
      HouseholdService householdSvc,
      final DeviceCapability deviceCapability) {
    if (registrationSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"AmazonRegistrationService"}, null);
      throw new RuntimeException("AmazonRegistrationService not loaded");
    }
    registrationService = registrationSvc;
    if (marketplaceSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"WSMarketplaceService"}, "couldNotGetWSMarketplaceService");
      throw new RuntimeException("WSMarketplaceService not loaded");
    }
    marketplaceService = marketplaceSvc;
    if (kindleSdk == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"IKindleReaderSDK"}, "couldNotGetIKindleReaderSDKService");
      throw new RuntimeException("IKindleReaderSDK not loaded");
    }
    kindleReaderSdk = kindleSdk;
    if (companionMappingSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"CompanionMappingService"}, "couldNotGetCompanionMappingService");
      throw new RuntimeException("CompanionMappingService not loaded");
     }
    companionMappingService  = companionMappingSvc;
    if (audioPlayerSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"AudibleAudioPlayer"}, "couldNotGetAudibleAudioPlayer");
      throw new RuntimeException("AudiblePlayerService not loaded");
    }
    audioPlayer = audioPlayerSvc;
    if (catalogSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"CatalogService"}, "couldNotGetCatalogService");
      throw new RuntimeException("CatalogService not loaded");
    }
    catalogService = catalogSvc;
    if (notificationSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"AudibleNotificationService"}, "couldNotGetAudibleNotificationService");
      throw new RuntimeException("AudibleNotificationService not loaded");
    }
    notificationService = notificationSvc;

    if (householdSvc == null) {
      LOG.logError(Log.SERVICE_NOT_FOUND, new String[]{"HouseholdService"}, "couldNotGetHouseholdService");
      throw new RuntimeException("HouseholdService not loaded");
    }
    householdService = householdSvc;

    // Listeners are attached only after every service has passed its null check, so a failed
    // initialize leaves no callbacks pointing at a half-built plugin.
    registerAs(AudibleReaderApplicationPlugin.class);
    registrationService.addRegistrationListener(this);
    marketplaceService.addListener(this);
    this.registrationHelper = registrationHelper;
    this.deviceCapability = deviceCapability;

    // The player listener must exist before registerKrxListeners runs, because that method adds it
    // to the audio player. It is also subscribed to EBOOK_STATE_CHANGE, which
    // EbookOpenCloseAudibleHandler dispatches when an eligible ebook is shown and when any book
    // closes.
    playerListener = new AudiblePlayerListener(companionMappingService, kindleReaderSdk, audioPlayer, catalogService, notificationService);
    notificationService.addListener(playerListener, new EventType[]{EventType.EBOOK_STATE_CHANGE});
    // First registration attempt; if a gate fails now, onConfigAvailable or a later sign-in tries
    // again.
    registerKrxListeners();
  }

  @Override
  public void onRegistrationInfoChanged(final RegistrationEvent event) {
    AudibleSdkUtil.logInfo(LOG, registrationEventMessage, new String[]{event.getEventType().toString()}, null);
    if(RegistrationEvent.RegistrationEventType.REGISTERED.equals(event.getEventType())){
      executor.execute(()->{handleRegistrationAdded();});
    } else if(RegistrationEvent.RegistrationEventType.DEREGISTERED.equals(event.getEventType())){
      executor.execute(()->{handleRegistrationRemoved();});
    }
  }

  /**
   * Marketplace config arriving is when the "marketplace known" gate in registerKrxListeners can
   * start passing, so registration is retried here.
   */
  @Override
  public void onConfigAvailable() {
    registerKrxListeners();
  }

  @Override
  public void onError(int i, String s) {
    // Nothing to do on marketplace errors.
  }

  /**
   * Sign-in re-adds the marketplace listener, since sign-out removed it, then retries registration
   * against the new user's marketplace.
   */
  private void handleRegistrationAdded() {
    marketplaceService.addListener(this);
    registerKrxListeners();
  }

  /**
   * Sign-out stops marketplace callbacks and unregisters all providers, which also resets
   * listenersRegistered so the next sign-in can register again.
   */
  private void handleRegistrationRemoved() {
    marketplaceService.removeListener(this);
    unregisterKrxListeners();
  }

  /**
   * Synchronized so that calls from initialize, marketplace callbacks and the executor cannot all
   * pass the listenersRegistered check and register twice. The five gates are checked in order,
   * and the first one that fails returns with listenersRegistered unchanged. For example, a
   * signed-in user whose marketplace is known but unsupported stops at the fourth check, and
   * nothing is registered until a later call passes all five.
   */
  private synchronized void registerKrxListeners() {
    LOG.info("Checking registration and adding krx providers");
    // Only skip when a known device capability reports no audio support
    if ( deviceCapability != null && !deviceCapability.hasCapability("audio")) {
      LOG.logInfo(pluginLogMessage, new String[] {"Received PFM Config Available but audio capability is not present on the device"}, null);
      return;
    }

    if (!registrationHelper.hasRegistrationInfo()) {
      LOG.logInfo(pluginLogMessage, new String[] {"Received PFMConfigAvailable when no user is signed in"}, null);
      return;
    }
    if (!marketplaceService.isMarketplaceKnown(registrationHelper.getCurrentMarketplace())) {
      LOG.logInfo(pluginLogMessage, new String[] {"Currently PFM Marketplace information has not been downloaded. Returning."}, null);
      return;
    }
    if (!marketplaceService.isMarketplaceSupported(registrationHelper.getCurrentMarketplace())) {
      LOG.logInfo(pluginLogMessage, new String[] {"Received PFM Config Available but user Marketplace is not supported"}, null);
      return;
    }
    if (listenersRegistered.get()) {
      LOG.logInfo(pluginLogMessage, new String[] {"KRX Listeners are already registered, hence will not be registering again."}, null);
      return;
    }
    // A new open/close handler is built on each successful registration, replacing any reference
    // kept from an earlier one.
    openCloseHandler = new EbookOpenCloseAudibleHandler(
        kindleReaderSdk, companionMappingService, SyncFileController.getInstance(),notificationService,householdService);
    kindleReaderSdk.getReaderManager().registerBookEventHandler(openCloseHandler);

    dependencyStatusProvider = new AudibleContentDependencyStatusProvider();
    kindleReaderSdk.getContentManager().registerContentDependencyStatusProvider(dependencyStatusProvider);
    // The playerListener created in initialize is reused across sign-in cycles;
    // unregisterKrxListeners removes it again.
    audioPlayer.addPlayerListener(playerListener);

    LOG.logInfo(pluginLogMessage, new String[] {"KRXListeners registered successfully"}, null);
    // Set last, so the flag turns true only after every provider has been registered.
    listenersRegistered.set(true);
  }

  /**
   * Each unregister call is guarded against a field that was never assigned, as when sign-out
   * arrives before any registration has succeeded. The fields keep their old objects afterwards,
   * and the next registerKrxListeners replaces the handler and the provider.
   */
  private synchronized void unregisterKrxListeners() {
    if (openCloseHandler != null){
      kindleReaderSdk.getReaderManager().unregisterBookEventHandler(openCloseHandler);
    }
    if (playerListener != null){
      audioPlayer.removePlayerListener(playerListener);
    }
    if (dependencyStatusProvider != null){
      kindleReaderSdk.getContentManager().unregisterContentDependencyStatusProvider(dependencyStatusProvider);
    }
    LOG.logInfo(pluginLogMessage, new String[] {"KRXListeners unregistered successfully"}, null);
    listenersRegistered.set(false);
  }
}
