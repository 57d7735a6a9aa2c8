/*
 * Adds audio companion features to an ebook as the reader opens, shows and closes it. onBookOpened
 * filters out books with no metadata, non-ebooks, samples, child household profiles and ebooks
 * with no audiobook mapping. For the rest it records the ASIN and format, sets whispersyncEnabled,
 * and registers a bottom chrome provider and a navigation handler, subscribing to the sync file
 * controller when no position sync manager exists yet. onBookShown uses that stored state to
 * register the menu inserter, announce the open book and set a preference, while onBookClosed
 * clears the state, unregisters the UI pieces and announces the close.
 */
package com.amazon.audible.krx;

import com.amazon.audible.krx.ui.AudibleBottomChromeItemProvider;
import com.amazon.audible.krx.ui.AudibleMenuInserter;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.EBookFormat;
import com.amazon.audible.sdk.hushpuppy.domain.EbookOpenCloseEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileController;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManager;
import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManagerAvailabilityListener;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.log.Profiler;
import com.amazon.kindle.krx.IKindleReaderSDK;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.reader.commons.events.CloseBookHandler;
import com.amazon.kindle.reader.commons.events.OpenBookHandler;
import com.amazon.kindle.reader.commons.events.ShownBookHandler;
import com.amazon.kindle.reader.commons.exception.EventInvalidException;
import com.amazon.kindle.reader.commons.interfaces.IBook;
import com.amazon.kindle.reader.commons.interfaces.IBookMetadata;
import com.amazon.kindle.util.AudiblePreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves the whole reader session: per-book state in asin, ebookFormat,
 * whispersyncEnabled and the three UI fields is overwritten on each open and cleared on close.
 */
public class EbookOpenCloseAudibleHandler implements IWsPositionSyncManagerAvailabilityListener,
                          CloseBookHandler<IBook>, OpenBookHandler<IBook>, ShownBookHandler<IBook> {

  private static final Log LOG = Log.getLogger(EbookOpenCloseAudibleHandler.class.getName());
  private static final LogMessage errorMessage = new LogMessage("Error", new String[] {"Message"});

  private final IKindleReaderSDK kindleReaderSdk;
  private final CompanionMappingService companionMappingService;
  private final AudibleNotificationService notificationService;
  private final HouseholdService householdService;
  private final ISyncFileController syncFileController;
  /**
   * Set on open only when an audiobook companion was found; onBookShown does its work only while
   * this is true.
   */
  private final AtomicBoolean whispersyncEnabled = new AtomicBoolean(false);
  private AudibleMenuInserter menuInserter;
  private AudibleBottomChromeItemProvider bottomChromeItemProvider;
  private AudibleNavigationHandler navigationHandler;
  /**
   * ASIN of the ebook stored by the last qualifying open, or null after a close;
   * onManagerAvailable compares incoming ASINs against it.
   */
  private String asin = null;
  private EBookFormat ebookFormat;
  private final MetricsUtils metricsUtils;

  /**
   * Uses the shared MetricsUtils instance, while the six-argument constructor accepts any
   * MetricsUtils.
   */
  EbookOpenCloseAudibleHandler(final IKindleReaderSDK kindleReaderSDK,
                               final CompanionMappingService companionMappingService,
                               final ISyncFileController syncFileController,
                               AudibleNotificationService notificationService,
                               HouseholdService householdService) {
    this(kindleReaderSDK, companionMappingService, syncFileController, MetricsUtils.getInstance(), notificationService, householdService);
  }

  /**
   * Rejects a null SDK, mapping service, sync controller, notification service or household
   * service with RuntimeException; metricsUtils is stored without a check.
   */
  EbookOpenCloseAudibleHandler(final IKindleReaderSDK kindleReaderSdk,
                               final CompanionMappingService companionMappingService,
                               final ISyncFileController syncFileController,
                               final MetricsUtils metricsUtils,
                               AudibleNotificationService notificationService,
                               HouseholdService householdService) {

    if (kindleReaderSdk == null){
      LOG.logError(errorMessage, new String[] {"Kindle SDK passed null"}, "Initialization failed");
      throw new RuntimeException("IKindleReaderSDK passed null");
    }
    if (companionMappingService == null) {
      LOG.logError(errorMessage, new String[]{"CompanionMapping passed null"}, "Initialization failed");
      throw new RuntimeException("CompanionMappingService passed null");
    }
    if (syncFileController == null){
      LOG.logError(errorMessage, new String[] {"ISyncFileController passed null"}, "Initialization failed");
      throw new RuntimeException("ISyncFileController passed null");
    }
    if (notificationService == null){
      LOG.logError(errorMessage, new String[]{"AudibleNotificationService passed null"}, "Initialization failed");
      throw new RuntimeException("AudibleNotificationService passed null");
    }
    if (householdService == null){
      LOG.logError(errorMessage, new String[]{"HouseholdService passed null"}, "Initialization failed");
      throw new RuntimeException("HouseholdService passed null");
    }

    this.kindleReaderSdk = kindleReaderSdk;
    this.companionMappingService = companionMappingService;
    this.syncFileController = syncFileController;
    this.notificationService = notificationService;
    this.householdService = householdService;
    this.metricsUtils = metricsUtils;
  }

  /**
   * The first four early returns happen before any field is written, so a rejected book leaves
   * asin and whispersyncEnabled as the previous open or close left them.
   */
  @Override
  public void onBookOpened(final IBook book, final boolean foreground) throws EventInvalidException {
    LOG.info("Received openBookEvent, isForeground=" + foreground);
    IBookMetadata metadata = book.getBookMetadata();
    if (metadata == null) {
      LOG.warning("Metadata for the opened book was NULL, position sync manager and navigation handler " +
              "will not be registered");
      return;
    }
    // If this is not the type ebook then we have nothing to do, since sync will be only for the ebooks.
    if(metadata.getContentType() != IBookMetadata.ContentType.BOOK_TYPE_EBOOK.getType()){
         LOG.warning("Opened book is not an ebook so switch to listening components will not be added.");
         return;
    }

    // turn off feature if trying to use Whispersync from a sample
    if(metadata.isSample()){
      LOG.warning("Opened book is ebook Sample, so suppressing wfv features");
      metricsUtils.logEvent("WhisperSyncForVoice", "EbookOpenedIsSample");
      return;
    }

    // The outer profiler is dumped on every return path from here on, including the child-profile
    // and no-companion exits.
    Profiler profiler = new Profiler("EbookOpenCloseAudibleHandler-OpenBookEvent");

    // Skip the switch to listening features when the active profile is a child profile
    Profiler householdPerfProfiler = new Profiler("EbookOpenCloseAudibleHandler-HouseholdProfileCheck");
    Profile activeProfile = householdService.getActiveProfile();
    // A missing active profile is treated as a non-child profile, so the features are still added.
    if ((null != activeProfile) && (Profile.HouseholdRole.CHILD == activeProfile.getHouseholdRole())) {
      LOG.info("Do not add switch to listening if the active profile is a child profile (free time mode)");
      householdPerfProfiler.dump();
      profiler.dump();
      return;
    }
    householdPerfProfiler.dump();

    asin = metadata.getASIN();
    // For example, a YJ book becomes EBookFormat.YJBINARY, and that format is what
    // findAudiobookAsin, the chrome provider and the menu inserter receive.
    ebookFormat =  toEBookFormat(book.getBookType());

    //If the book is whispersync eligible, turn on the menu item.
    if (!isFullAudioCompanionAvailable(asin, ebookFormat)) {
      LOG.info("No full audiobook companion available for ebook ASIN: " + asin);
      // Cleared explicitly because asin has already been overwritten, so a true value left by an
      // earlier open cannot let onBookShown add the menu item for this book.
      whispersyncEnabled.set(false);
      profiler.dump();
      return;
    }

    whispersyncEnabled.set(true);
    LOG.info("Ebook with owned audio companion audio opened");

    // subscribe to WSPositionSyncManager creation
    Profiler wsPositionSyncManagerProfiler = new Profiler("EbookOpenCloseAudibleHandler-getWsPositionSyncManagerForEbook");
    String guid = metadata.getGUID();
    // May return null while the controller has not built a manager yet; this handler then
    // subscribes, and onManagerAvailable later passes the manager to the navigation handler.
    IWsPositionSyncManager wsPositionSyncManager = syncFileController.getPositionSyncManager(asin, guid);

    if (wsPositionSyncManager == null) {
      LOG.logInfo(errorMessage, new String[]{"WsPositionSyncManager retrieved null"}, "Registering for callback");
      syncFileController.addAvailabilityListener(this);
    }
    wsPositionSyncManagerProfiler.dump();

    AudibleSdkUtil.logDebug(LOG, String.format("Ebook open with %s asin, %s guid, %s format", asin, guid, ebookFormat));

    // Register switch to listening chrome provider
    Profiler addBottomChromeProfiler = new Profiler("EbookOpenCloseAudibleHandler-AudibleBottomChromeItemProvider");
    // A provider left by an earlier open without a close is unregistered first, so this handler
    // keeps at most one bottom chrome provider registered.
    if(bottomChromeItemProvider != null){
      kindleReaderSdk.getReaderUIManager().unregisterBottomChromeItemProvider(bottomChromeItemProvider);
    }
    bottomChromeItemProvider = new AudibleBottomChromeItemProvider(
        companionMappingService.getNavigationManager(), asin, ebookFormat, metricsUtils);
    kindleReaderSdk.getReaderUIManager().registerBottomChromeItemProvider(bottomChromeItemProvider);
    LOG.info("Registered bottom chrome provider");
    addBottomChromeProfiler.dump();

    //Register reader navigation handler
    Profiler registerNavHandlerProfiler = new Profiler("EbookOpenCloseAudibleHandler-AudibleNavigationHandler");
    if(navigationHandler != null){
      kindleReaderSdk.getReaderManager().unregisterNavigationHandler(navigationHandler);
    }
    // Constructed even when wsPositionSyncManager is null; onManagerAvailable replaces the manager
    // once the controller reports one for this ASIN.
    navigationHandler = new AudibleNavigationHandler(
        kindleReaderSdk, companionMappingService, wsPositionSyncManager, metricsUtils, null);
    kindleReaderSdk.getReaderManager().registerNavigationHandler(navigationHandler);
    LOG.info("Registered reader navigation handler");
    registerNavHandlerProfiler.dump();
    profiler.dump();
  }

  /**
   * Runs for every closed book, eligible or not: state is reset and the closed notification is
   * dispatched even if onBookShown never announced an open.
   */
  @Override
  public void onBookClosed(final IBook book, final boolean foreground) {
    LOG.info("Received closeBookEvent");
    Profiler profiler = new Profiler("EbookOpenCloseAudibleHandler-BookCloseEvent");
    asin = null;
    ebookFormat = null;
    whispersyncEnabled.set(false);
    // Stops availability callbacks, so managers reported after the close no longer reach this
    // handler.
    syncFileController.removeAvailabilityListener(this);

    // Notify listeners that the ebook was closed
    notifyBookState(book, false);

    if(kindleReaderSdk !=  null){
      kindleReaderSdk.getReaderUIManager().unregisterMenuInserter(menuInserter);
      kindleReaderSdk.getReaderUIManager().unregisterBottomChromeItemProvider(bottomChromeItemProvider);
      menuInserter = null;
      bottomChromeItemProvider = null;

      if(navigationHandler != null){
        kindleReaderSdk.getReaderManager().unregisterNavigationHandler(navigationHandler);
      }
      navigationHandler = null;
    }
    profiler.dump();
  }

  @Override
  public int getPriority() {
    return 300;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBookShown(final IBook book) {
    LOG.info("Received ShownBook Event. Currently opened book is Whispersync enabled:" + whispersyncEnabled.get());
    Profiler profiler = new Profiler("EbookOpenCloseAudibleHandler-ShownBookEvent");

    // Only books that passed every check in onBookOpened reach this block, which uses the asin and
    // ebookFormat stored there. The menu item is added here rather than on open, and
    // refreshMenuItems makes the menu pick up the new inserter.
    if(whispersyncEnabled.get()){

      // Register switch to listening overflow menu item
      Profiler addMenuItemProfiler = new Profiler("EbookOpenCloseAudibleHandler-AudibleMenuInserter");
      if(menuInserter != null){
        kindleReaderSdk.getReaderUIManager().unregisterMenuInserter(menuInserter);
      }

      menuInserter = new AudibleMenuInserter(companionMappingService.getNavigationManager(),asin, ebookFormat, metricsUtils);
      kindleReaderSdk.getReaderUIManager().registerMenuInserter(menuInserter);
      kindleReaderSdk.getReaderUIManager().refreshMenuItems();
      LOG.info("Registered overflow switch to listening menu item");
      addMenuItemProfiler.dump();

      final String mechanismKey = "EbookOpenedHasFullWfvCompanionAudio";
      metricsUtils.logEvent("WhisperSyncForVoice", mechanismKey);

      // Notify listeners that the ebook is open
      notifyBookState(book, true);

      // update mode in audiblePreferences if opened ebook is whisperSync enabled
      AudibleSdkUtil.logDebug(LOG, "Setting mode to EBOK Mode.");
      AudiblePreferences.getInstance().setProperty(asin, "EBOK");
    }
    profiler.dump();
  }


  @Override
  public long getRefreshInterval() {
    return 0;
  }

  /**
   * Called by the sync file controller after onBookOpened subscribed because no manager was ready.
   * Managers for any other ASIN are ignored, and a match is handed to the navigation handler
   * created on open.
   */
  @Override
  public void onManagerAvailable(final String asin, final IWsPositionSyncManager wsPositionSyncManager) {
    AudibleSdkUtil.logDebug(LOG, String.format("Current EbookAsin: %s, Incoming ebookAsin: %s", this.asin , asin));

    if(!this.asin.equals(asin)) {
      LOG.logInfo(errorMessage, new String[] {"WsPositionSyncManager retrieved for different asin then current opened ebook"},
          "Returning");
      return;
    }
    LOG.info("WsPositionSyncManager retrieved for same asin as current opened ebook, updating wsPositionSyncManager");
    navigationHandler.setWsPositionSyncManager(wsPositionSyncManager);
  }

  /**
   * Only logs: the relationship object is neither stored nor passed on, whether or not its ASIN
   * matches the open ebook.
   */
  @Override
  public void onRelationshipAvailable(final String asin, final ISyncRelationship syncRelationship) {
    LOG.logError(errorMessage, new String[] {"WsPositionSyncManager retrieval failed"}, "Checking for same asin or not.");
    if(!this.asin.equals(asin)) {
      LOG.logInfo(errorMessage, new String[] {"WsPositionSyncManager retrieval failed for different asin then current opened ebook"},
          "Returning");
      return;
    }
    LOG.info("WsPositionSyncManager retrieved for same asin as current opened ebook, updating wsPositionSyncManager");
  }

  /**
   * Returns whether or not WhisperSync (full sync) is available as an audio companion for an ebook
   * format.
   *
   * @param ebookAsin the ASIN of the ebook to query.
   * @param ebookFormat the format of the ebook to query.
   * @return true if full sync is available as an audio companion; false otherwise.
   */
  private boolean isFullAudioCompanionAvailable(final String ebookAsin, final EBookFormat ebookFormat) {
    Profiler profiler = new Profiler("EbookOpenCloseAudibleHandler-isFullAudioCompanionAvailable");

    if (companionMappingService == null) {
      throw new RuntimeException("Cannot get CompanionMappingService");
    }
    // A non-null audiobook ASIN from the mapping service is the only signal used, and the returned
    // value itself is discarded.
    boolean fullAudioCompanionAvailable = (companionMappingService.findAudiobookAsin(ebookAsin, ebookFormat) != null);
    profiler.dump();

    return fullAudioCompanionAvailable;
  }

  /**
   * Maps the four known reader book types to EBookFormat; any other type becomes UNKNOWN, which is
   * still passed on to findAudiobookAsin.
   */
  private EBookFormat toEBookFormat(final IBook.BookType bookType) {
    switch (bookType) {
      case MOBI7:
        return EBookFormat.MOBI7;
      case MOBI8:
        return EBookFormat.MOBI8;
      case YJ:
        return EBookFormat.YJBINARY;
      case TOPAZ:
        return EBookFormat.TOPAZ;
      default:
        return EBookFormat.UNKNOWN;
    }
  }

  /**
   * Wraps the book and the open flag in an EBOOK_STATE_CHANGE event;
   * AudibleReaderApplicationPlugin subscribes its AudiblePlayerListener to that type, so that
   * listener receives these open and close notices.
   */
  void notifyBookState(final IBook book, final boolean isBookOpened) {
    notificationService.dispatchEvent(
            new NotificationEvent(EventType.EBOOK_STATE_CHANGE,
                    new EbookOpenCloseEvent(isBookOpened, book)));
  }
}
