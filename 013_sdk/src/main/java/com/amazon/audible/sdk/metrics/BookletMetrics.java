/*
 * Turns booklet and player-screen happenings into metric reports. Each public static method picks
 * one of the private event-name constants and hands it, under the single category audibleBooklet,
 * to the MetricsUtils instance returned by getInstance(). Plain events go through logEvent or
 * logEventWithAsin, and timings go through logDurationEventWithAsin, logTimedEvent or
 * logTimedEventWithAsin. Events with extra fields first build a fresh attribute map, usually
 * starting from MetricsUtils.createAsinMap, and then call logEventWithMap, logEventInternal or
 * logDurationEventInternal. Some methods build the event name at call time, by letting a boolean
 * choose between two constants or by appending a prompt number or a speed value. The class keeps
 * no mutable state and builds a new map on each call, so it imposes no call order.
 */
package com.amazon.audible.sdk.metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Declared final and made only of static members, so callers report events as
 * BookletMetrics.someEvent(...) and never need an instance.
 */
public final class BookletMetrics {
    
    /**
     * Category passed as the first argument of each MetricsUtils logging call in this class;
     * changing this value moves every booklet event into a different category at once.
     */
    private static final String audibleBooklet = "AudibleBooklet";

    /**
     * Attribute keys used inside event maps: error by loadCoverArtFromFileException, name for the
     * bookmark-view exception text, position and buffered_time for scrubbing and bookmark jumps,
     * index for sync images, chapter_index and chapters_count for chapter selection, prompt for
     * the Bluetooth UI events and referrer for the launch timer.
     */
    private static final String error = "error";
    private static final String name = "name";
    private static final String position = "position";
    private static final String index = "index";
    private static final String chapterIndex = "chapter_index";
    private static final String chaptersCount = "chapters_count";
    private static final String prompt = "prompt";
    private static final String bufferedTime = "buffered_time";
    private static final String referrer = "referrer";

    /**
     * Event names are sent exactly as these string values, so a field can be renamed freely in
     * Java, but editing a value starts reporting under a new name and splits the series.
     */
    private static final String bookletCreated = "BookletCreated";
    private static final String bookletStartedAsin = "BookletStartedAsin";

    /**
     * Start-up timers come in cold and warm pairs, and the report*Timer methods choose one name
     * from each pair with their coldStart flag, true giving the ColdStart variant.
     */
    private static final String playerViewFullyDownloadedWarmStartTimer = "PlayerViewInitializedAudioFileFullyDownloadedWarmStartTimer";
    private static final String playerViewFullyDownloadedColdStartTimer = "PlayerViewInitializedAudioFileFullyDownloadedColdStartTimer";
    private static final String playerViewNotFullyDownloadedCanPlayColdStartTimer = "PlayerViewInitializedAudioFileIsNotFullyDownloadedCanBePlayedColdStartTimer";
    private static final String playerViewNotFullyDownloadedCanPlayWarmStartTimer = "PlayerViewInitializedAudioFileIsNotFullyDownloadedCanBePlayedWarmStartTimer";
    private static final String playerViewCannotPlayColdStartTimer = "PlayerViewInitializedAudioFileCannotBePlayedColdStartTimer";
    private static final String playerViewCannotPlayWarmStartTimer = "PlayerViewInitializedAudioFileCannotBePlayedWarmStartTimer";
    /**
     * Chosen by reportBluetoothConnectedPerfTimer from its connected flag: true selects this name
     * and false selects the NotConnected one on the next line.
     */
    private static final String playerViewBluetoothDeviceConnectedPerfTimer = "PlayerViewPlaBluetoothDeviceConnectedPerfTimer";
    private static final String playerViewBluetoothDeviceNotConnectedPerfTimer = "PlayerViewPlaBluetoothDeviceNotConnectedPerfTimer";
    /**
     * Single pause timer, reported by reportPausePerfTimer with no flag to choose between
     * variants.
     */
    private static final String playerViewPausePerfTimer = "PlayerViewPausePerfTimer";

    /**
     * Start-up and end-of-playback outcome names; the start variants carry no ASIN, while the
     * end-of-playback ones are logged with the book ASIN by the matching methods below.
     */
    private static final String bookletStartedFile = "BookletStartedFile";
    private static final String bookletStartedFileAndAsinInHistory = "BookletStartedFileAndAsinInHistory";
    private static final String bookletStartedNoAsinProvided = "BookletStartedNoAsinProvided";
    private static final String keepTitleFileAtEndOfPlayback = "KeepTitleFileAtTheEndOfPlayback";
    private static final String removeTitleFileAtEndOfPlayback = "RemoveTitleFileAtTheEndOfPlayback";
    private static final String titleRemovedFromAudioPlayer = "TitleRemovedFromAudioPlayer";
    private static final String endOfPlaybackTitleNotFoundInUserLibrary = "EndOfPlaybackTitleNotFoundInUserLibrary";

    /**
     * The names from BookletInvokeBtUI down to the exception counters below are also used as
     * prefixes: the methods append an underscore and the prompt number to get a second, per-prompt
     * event name.
     */
    private static final String bookletDestroyed = "BookletDestroyed";
    private static final String bookletInvokeBtUi = "BookletInvokeBtUI";
    /**
     * Base name that reportInvokeBtUiTimer extends with _ and the prompt, so each prompt value is
     * timed under its own name.
     */
    private static final String bookletInvokeBtUiTimer = "BookletInvokeBtUITimer";
    /**
     * Each of these three counters is logged twice per call, once with a prompt map attribute and
     * once with the prompt appended to the name.
     */
    private static final String bookletInvokeBtUiCommunicationExceptionCounter = "BookletInvokeBtUICommunicationExceptionCounter";
    private static final String bookletInvokeBtUiBluetoothSwitchOffExceptionCounter = "BookletInvokeBtUIBluetoothSwitchOffExceptionCounter";
    private static final String bookletInvokeBtUiNoConnectionExceptionCounter = "BookletInvokeBtUINoConnectionExceptionCounter";

    private static final String failedToRemoveTitleAtEndOfPlayback = "FailedToRemoveTitleAtTheEndOfPlayback";

    /**
     * The running-time timer goes through logTimedEventWithAsin with an ASIN, while the
     * launched-time timer goes through logDurationEventInternal with a map that may hold a
     * referrer.
     */
    private static final String bookletRunningTimeMetricTimer = "BookletRunningTimeMetricTimer";
    private static final String bookletLaunchedTimeMetricTimer = "BookletLaunchedTimeMetricTimer";
    /**
     * Stop-audio counters come as a playing and a paused variant, each logged with an ASIN by its
     * own count method.
     */
    private static final String bookletStopAudioPlayingMetricCounter = "BookletStopAudioPlayingMetricCounter";
    private static final String bookletStopAudioPausedMetricCounter = "BookletStopAudioPausedMetricCounter";
    /**
     * Spinner failure counters carry neither an ASIN nor attributes.
     */
    private static final String bookletShowSpinnerChromeExceptionMetricCounter = "BookletShowSpinnerChromeExceptionMetricCounter";
    private static final String bookletStopSpinnerChromeExceptionMetricCounter = "BookletStopSpinnerChromeExceptionMetricCounter";

    /**
     * Companion eBook events, each logged with the audiobook ASIN passed as bookAsin.
     */
    private static final String bookletStartedHasEBookCompanion = "BookletStartedHasEBookCompanion";
    private static final String bookletCompanionEBookNotFound = "BookletCompanionEBookNotFound";

    /**
     * Names for the button that closed the eBook download dialog; the methods that log them take
     * no arguments.
     */
    private static final String eBookDownloadClosedWithCloseButton = "EBookDownloadClosedWithCloseButton";
    private static final String eBookDownloadClosedWithReconnectButton = "EBookDownloadClosedWithReconnectButton";
    private static final String eBookDownloadClosedWithCancelButton = "EBookDownloadClosedWithCancelButton";

    /**
     * Show and close pair for the no-network dialog of the eBook download, also logged without an
     * ASIN.
     */
    private static final String eBookDownloadShowNoNetworkConnectionDialog = "EBookDownloadShowNoNetworkConnectionDialog";
    private static final String eBookDownloadCloseNoNetworkConnectionDialog = "EBookDownloadCloseNoNetworkConnectionDialog";

    private static final String bookletCompanionEBookNotDownloaded = "BookletCompanionEBookNotDownloaded";
    private static final String bookletCompanionEBookDownloaded = "BookletCompanionEBookDownloaded";

    private static final String bookletCompanionEBookDownloadCancelled = "BookletCompanionEBookDownloadCancelled";
    private static final String bookletCompanionEBookDownloadFailed = "BookletCompanionEBookDownloadFailed";

    /**
     * Insufficient-space outcome for the companion eBook, logged with the book ASIN by
     * companionEBookDownloadFailedInsufficientSpace.
     */
    private static final String bookletCompanionEBookDownloadFailedInsufficientSpace = "BookletCompanionEBookDownloadFailedInsufficientSpace";
    /**
     * Logged by companionEBookInsufficientSpaceDialogClosedCancel.
     */
    private static final String bookletCompanionEBookDownloadFailedInsufficientSpaceDialogClosedCancelOption =
            "BookletCompanionEBookDownloadFailedInsufficientSpaceDialogClosedCancelOption";
    /**
     * Logged by companionEBookInsufficientSpaceDialogClosedCancelAgain.
     */
    private static final String bookletCompanionEBookDownloadFailedInsufficientSpaceDialogClosedCancelAgainOption =
            "BookletCompanionEBookDownloadFailedInsufficientSpaceDialogClosedCancelOption";

    /**
     * Audiobook counterparts of the companion eBook insufficient-space names, each logged with the
     * book ASIN.
     */
    private static final String bookletAudioBookDownloadFailedInsufficientSpace = "BookletAudioBookDownloadFailedInsufficientSpace";
    /**
     * Logged by audioBookInsufficientSpaceDialogClosedCancel.
     */
    private static final String bookletAudioBookDownloadFailedInsufficientSpaceDialogClosedCancelOption =
            "BookletAudioBookDownloadFailedInsufficientSpaceDialogClosedCancelOption";
    /**
     * Logged by audioBookInsufficientSpaceDialogClosedCancelAgain.
     */
    private static final String bookletAudioBookDownloadFailedInsufficientSpaceDialogClosedCancelAgainOption =
            "BookletAudioBookDownloadFailedInsufficientSpaceDialogClosedCancelOption";

    private static final String bookletFailedToOpenCompanionEBook = "BookletFailedToOpenCompanionEBook";
    /**
     * Reported through logTimedEventWithAsin by reportCompanionEBookDownloadTimer, with the
     * duration passed before the ASIN.
     */
    private static final String bookletCompanionEBookDownloadTimer = "BookletCompanionEBookDownloadTimer";
    private static final String bookletCompanionEBookCannotBeDownloadedNoNetworkConnection =
            "BookletCompanionEBookCannotBeDownloadedNoNetworkConnection";

    /**
     * Detail-view menu and action names; the matching detailView* methods each attach the book
     * ASIN.
     */
    private static final String detailViewMenuDownloadedItem = "DetailViewMenuDownloadedItem";
    private static final String detailViewMenuArchivedItem = "DetailViewMenuArchivedItem";
    private static final String detailViewDownloadItemAction = "DetailViewDownloadItemAction";
    private static final String detailViewCancelDownloadItemAction = "DetailViewCancelDownloadItemAction";
    private static final String detailViewCancelDownloadFailedAction = "DetailViewCancelDownloadFailedAction";
    private static final String detailViewRemoveFromDeviceItemAction = "DetailViewRemoveFromDeviceItemAction";
    private static final String detailViewPlayItemAction = "DetailViewPlayItemAction";
    private static final String detailViewBookmarks = "DetailViewBookmarks";
    private static final String detailViewChapters = "DetailViewChapters";

    /**
     * Navigation names logged with no ASIN or attributes.
     */
    private static final String switchToReadingAction = "SwitchToReadingAction";
    private static final String bookmarksAndNotes = "BookmarksAndNotes";
    private static final String backToListening = "BackToListening";

    private static final String bookletLphPromptShownOnStart = "BookletLphPromptShownOnStart";
    private static final String bookletLphPromptShown = "BookletLphPromptShown";
    private static final String bookletLphPromptPositionNotYetAvailable = "BookletLphPromptPositionNotYetAvailable";
    private static final String bookletLphPromptAcceptLph = "BookletLphPromptAcceptLph";
    private static final String bookletLphPromptRejectLph = "BookletLphPromptRejectLph";
    private static final String bookletTodoLph = "BookletTodoLph";
    private static final String bookletRemoteAndLocalLphAreTheSame = "BookletRemoteAndLocalLphAreTheSame";
    private static final String bookletTodoAnot = "BookletTodoAnot";

    /**
     * Logged by shopAudibleStoreActionEvent with no ASIN.
     */
    private static final String shopAudibleStoreAction = "ShopAudibleStoreAction";

    /**
     * Hardware-button jumps have names separate from the on-screen jump buttons below, so the two
     * input paths are counted apart.
     */
    private static final String bookletPlayerViewHardwareButtonJumpBack = "BookletPlayerViewHardwareButtonJumpBack";
    private static final String bookletPlayerViewHardwareButtonJumpForward = "BookletPlayerViewHardwareButtonJumpForward";

    /**
     * Jump-back press and its two failure names, each logged with only the ASIN.
     */
    private static final String bookletPlayerViewJumpBackButtonPressed = "BookletPlayerViewJumpBackButtonPressed";
    private static final String bookletPlayerViewJumpBackIndexOutOfBoundsException = "BookletPlayerViewJumpBackIndexOutOfBoundsException";
    private static final String bookletPlayerViewJumpBackAudioException = "BookletPlayerViewJumpBackAudioException";

    /**
     * Jump-forward counterparts of the jump-back names above.
     */
    private static final String bookletPlayerViewJumpForwardIndexOutOfBoundsException = "BookletPlayerViewJumpForwardIndexOutOfBoundsException";
    private static final String bookletPlayerViewJumpForwardAudioException = "BookletPlayerViewJumpForwardAudioException";
    private static final String bookletPlayerViewJumpForwardButtonPressed = "BookletPlayerViewJumpForwardButtonPressed";

    /**
     * Play-button names: the plain press uses logEventWithAsin, while each failure variant builds
     * an ASIN map and goes through logEventWithMap.
     */
    private static final String bookletPlayerViewPlayButtonPressed = "BookletPlayerViewPlayButtonPressed";
    private static final String bookletPlayerViewPlayButtonPressedAudioException = "BookletPlayerViewPlayButtonPressedAudioException";
    private static final String bookletPlayerViewPlayButtonPressedNotConnectedToBluetoothException = "BookletPlayerViewPlayButtonPressedNotConnectedToBluetoothException";
    private static final String bookletPlayerViewPlayButtonPressedBluetoothSwitchOffException = "BookletPlayerViewPlayButtonPressedBluetoothSwitchOffException";
    private static final String bookletPlayerViewPlayButtonPressedCommunicationException = "BookletPlayerViewPlayButtonPressedCommunicationException";

    /**
     * Pause press and its audio-failure name; the failure is logged with the error text as well as
     * the ASIN.
     */
    private static final String bookletPlayerViewPauseButtonPressed = "BookletPlayerViewPauseButtonPressed";
    private static final String bookletPlayerViewPauseButtonPressedAudioException = "BookletPlayerViewPauseButtonPressedAudioException";

    /**
     * Single-press names for the other player buttons, each logged with only the ASIN.
     */
    private static final String bookletPlayerViewChaptersButtonPressed = "BookletPlayerViewChaptersButtonPressed";

    private static final String bookletPlayerViewNarrationSpeedButtonPressed = "BookletPlayerViewNarrationSpeedButtonPressed";

    private static final String bookletPlayerViewAddBookmarkButtonPressed = "BookletPlayerViewAddBookmarkButtonPressed";

    private static final String bookletPlayerViewSwitchToReadingButtonPressed = "BookletPlayerViewSwitchToReadingButtonPressed";

    /**
     * Scrubber names; the failure variants add the playback position and buffered time to the ASIN
     * map.
     */
    private static final String bookletPlayerViewScrubberDragged = "BookletPlayerViewScrubberDragged";
    private static final String bookletPlayerViewScrubToEndOfChapter = "BookletPlayerViewScrubToEndOfChapter";
    private static final String bookletPlayerViewScrubberDraggedAudioException = "BookletPlayerViewScrubberDraggedAudioException";
    private static final String bookletPlayerViewScrubberDraggedCommunicationException = "BookletPlayerViewScrubberDraggedCommunicationException";
    private static final String bookletPlayerViewScrubberDraggedNoConnectionException = "BookletPlayerViewScrubberDraggedNoConectionException";
    private static final String bookletPlayerViewScrubberDraggedBluetoothSwitchOffException = "BookletPlayerViewScrubberDraggedBluetoothSwitchOffException";

    /**
     * Cover-art outcomes logged with only the ASIN; the file-load failure further down also
     * records the exception text.
     */
    private static final String bookletPlayerViewUsingDefaultCoverArt = "BookletPlayerViewUsingDefaultCoverArt";
    private static final String bookletPlayerViewFailedToCreateCoverArt = "BookletPlayerViewFailedToCreateCoverArt";

    private static final String bookletPlayerViewBookmarkAlreadyExists = "BookletPlayerViewBookmarkAlreadyExists";

    /**
     * The chapter selection itself carries only the ASIN, while the ProcessSelection failures also
     * record the chosen index and the chapter count.
     */
    private static final String bookletPlayerViewChaptersDialogNewChapterSelected = "BookletPlayerViewChaptersDialogNewChapterSelected";
    private static final String bookletPlayerChaptersDialogProcessSelectionException = "BookletPlayerChaptersDialogProcessSelectionException";
    private static final String bookletPlayerChaptersDialogProcessSelectionAudioException = "BookletPlayerChaptersDialogProcessSelectionAudioException";
    private static final String bookletPlayerChaptersDialogProcessSelectionNoConnectionException = "BookletPlayerChaptersDialogProcessSelectionNoConnectionException";
    private static final String bookletPlayerChaptersDialogProcessSelectionBluetoothSwitchOffException = "BookletPlayerChaptersDialogProcessSelectionBluetoothSwitchOffException";
    private static final String bookletPlayerChaptersDialogProcessSelectionCommunicationException = "BookletPlayerChaptersDialogProcessSelectionCommunicationException";

    /**
     * Sync-image load failures, split into I/O and other exceptions, each recording the image
     * index as text.
     */
    private static final String bookletPlayerFailedToLoadSyncImageIOException = "BookletPlayerFailedToLoadSyncImageIOException";
    private static final String bookletPlayerFailedToLoadSyncImageGenericException = "BookletPlayerFailedToLoadSyncImageGenericException";

    /**
     * Base name to which narrationSpeedDialogNewSpeedSelected appends the chosen speed directly,
     * with no separator.
     */
    private static final String bookletPlayerViewNarrationSpeedDialogNewSpeedSelected = "BookletPlayerViewNarrationSpeedDialogNewSpeedSelected";

    /**
     * Download-tap names; each is logged with the tapped item's priority under the literal key
     * priority.
     */
    private static final String bookletPlayerViewDownloadItemTappedItemExistsInTransferList = "BookletPlayerViewDownloadItemButtonTappedItemExistsInTransferList";
    private static final String bookletPlayerViewDownloadItemTappedItemDoesNotExistInTransferList = "BookletPlayerViewDownloadItemButtonTappedItemDoesNotExistInTransferList";
    private static final String bookletPlayerViewDownloadItemTappedFailedToSetDownloadPriority = "BookletPlayerViewDownloadItemButtonTappedFailedToSetDownloadPriority";
    private static final String bookletPlayerViewDownloadItemTappedFailedToCreateDownload = "BookletPlayerViewDownloadItemButtonTappedFailedToCreateDownload";

    /**
     * Cancel-download outcomes, logged with only the ASIN.
     */
    private static final String bookletPlayerViewCancelDownloadTappedCancelDownloadSucceeded = "BookletPlayerViewCancelDownloadButtonTapedCancelDownloadSucceeded";
    private static final String bookletPlayerViewCancelDownloadTappedCancelDownloadFailed = "BookletPlayerViewCancelDownloadButtonTapedCancelDownloadFailed";

    private static final String bookletPlayerViewLoadCoverArtFromFileException = "BookletPlayerViewLoadCoverArtFromFileException";

    /**
     * Bluetooth-lost dialog names, logged with no ASIN.
     */
    private static final String bookletPlayerViewShowBluetoothConnectionLostDialog = "BookletPlayerViewShowBluetoothConnectionLostDialog";
    private static final String bookletPlayerViewAutomaticallyCloseBluetoothConnectionLostDialog = "BookletPlayerViewAutomaticallyCloseBluetoothConnectionLostDialog";
    private static final String bookletPlayerViewBluetoothConnectionLostDialogClosedWithReconnectOption = "BookletPlayerViewBluetoothConnectionLostDialogClosedWithReconnectOption";
    private static final String bookletPlayerViewBluetoothConnectionLostDialogClosedWithCancelOption = "BookletPlayerViewBluetoothConnectionLostDialogClosedWithCancelOption";

    /**
     * No-Wi-Fi dialog names, logged with no ASIN.
     */
    private static final String bookletPlayerViewShowNoWifiDialog = "BookletPlayerViewShowNoWifiDialog";
    private static final String bookletPlayerViewAutomaticallyCloseNoWifiDialog = "BookletPlayerViewAutomaticallyCloseNoWifiDialog";
    private static final String bookletPlayerViewCloseNoWifiDialogWithConnectOption = "BookletPlayerViewCloseNoWifiDialogWithConnectOption";
    /**
     * Sits among the no-Wi-Fi dialog names but is logged by titleIsNull with an ASIN map.
     */
    private static final String bookletPlayerViewTitleIsNull =  "BookletPlayerViewTitleIsNull";
    private static final String bookletPlayerViewCloseNoWifiDialogWithCancelOption = "BookletPlayerViewCloseNoWifiDialogWithCancelOption";
    private static final String bookletPlayerViewCloseNoWifiDialogWithXCloseOption = "BookletPlayerViewCloseNoWifiDialogWithXCloseOption";

    /**
     * Bookmark-row menu names, each logged with the book ASIN.
     */
    private static final String bookletBookmarkViewRowThreeDotsMenu = "BookletBookmarkViewRowThreeDotsMenu";
    private static final String bookletBookmarkViewRowDeleteBookmarkMenu = "BookletBookmarkViewRowDeleteBookmarkMenu";
    private static final String bookletBookmarkViewRowAddNoteMenu = "BookletBookmarkViewRowAddNoteMenu";
    private static final String bookletBookmarkViewRowEditNoteMenu = "BookletBookmarkViewRowEditNoteMenu";
    private static final String bookletBookmarkViewRowViewNoteMenu = "BookletBookmarkViewRowViewNoteMenu";

    private static final String bookletBookmarkViewGotoBookmark = "BookletBookmarkViewGotoBookmark";
    private static final String bookletBookmarkView = "BookletBookmarkView";

    /**
     * Bookmark-jump failures record the target position along with the ASIN.
     */
    private static final String bookletBookmarkViewGotoBookmarkException = "BookletBookmarkViewGotoBookmarkException";
    private static final String bookletBookmarkViewGotoBookmarkNotYetDownloaded = "BookletBookmarkViewGotoBookmarkNotYetDownloaded";

    /**
     * These two exception names record the exception text under the name key, not the error key.
     */
    private static final String bookletBookmarkViewNumberFormatException = "BookletBookmarkViewNumberFormatException";
    private static final String bookletBookmarkViewGenericException = "BookletBookmarkViewGenericException";

    /**
     * Add and edit bookmark-note dialog names, logged with only the ASIN.
     */
    private static final String bookletShowAddBookmarkNoteDialog = "BookletShowAddBookmarkNoteDialog";
    private static final String bookletPausePlaybackBeforeShowAddBookmarkNoteDialog = "BookletPausePlaybackBeforeShowAddBookmarkNoteDialog";
    private static final String bookletShowEditBookmarkNoteDialog = "BookletShowEditBookmarkNoteDialog";

    private static final String bookletShowEditBookmarkNoteDialogNoteTextNotChanged = "BookletShowEditBookmarkNoteDialogNoteTextNotChanged";
    private static final String bookletShowEditBookmarkNoteDialogNoteTextChanged = "BookletShowEditBookmarkNoteDialogNoteTextChanged";
    private static final String bookletShowAddOrEditBookmarkNoteDialogWasCancelled = "BookletShowAddOrEditBookmarkNoteDialogWasCancelled";

    /**
     * eBook launch failure, logged with the audiobook ASIN plus the eBook ASIN under the literal
     * key easin.
     */
    private static final String failedToLaunchEBookBooklet = "FailedToLaunchEBookBooklet";
    /**
     * Library and registration names, logged with the ASIN through logEventWithAsin.
     */
    private static final String asinNotFoundInUsersLibrary = "AsinNotFoundInUsersLibrary";

    private static final String deviceNotRegistered = "DeviceNotRegistered";

    /**
     * These names are logged through logEventInternal with a 0 and a null map instead of through
     * logEvent.
     */
    private static final String cannotDownloadAudiobookCloudLocked = "CannotDownloadAudiobookCloudLocked";
    private static final String cannotDownloadEbookCloudLocked = "CannotDownloadEbookCloudLocked";

    private static final String cancelDownloadButtonPressedDoNotCancelDownload = "CancelDownloadButtonPressedDoNoCancelDownload";
    private static final String cancelDownloadButtonPressedCancelDownload = "CancelDownloadButtonPressedCancelDownload";
    private static final String bluetoothButtonPressed = "BluetoothButtonPressed";
    private static final String downloadButtonPressedStillNotConnectedToWifi = "DownloadButtonPressedStillNotConnectedToWifi";
    private static final String downloadButtonPressedNotConnectedToWifi = "DownloadButtonPressedNotConnectedToWifi";
    private static final String downloadButtonPressedConnectedToWifi = "DownloadButtonPressedConnectedToWifi";

    /**
     * Logs the creation event with only category and name; no ASIN or attributes are attached.
     */
    public static void bookletCreatedEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletCreated);
    }

    /**
     * Reports millis for a fully downloaded file under one of two names: coldStart true picks the
     * ColdStart timer and false the WarmStart one, and millis and asin pass unchanged to
     * logDurationEventWithAsin. For example, (asin, false, 850) logs 850 under
     * PlayerViewInitializedAudioFileFullyDownloadedWarmStartTimer.
     */
    public static void reportFullyDownloadedStartTimer (final String asin, final boolean coldStart, final long millis) {
        MetricsUtils
                .getInstance()
                .logDurationEventWithAsin(
                        audibleBooklet,
                        coldStart ? playerViewFullyDownloadedColdStartTimer : playerViewFullyDownloadedWarmStartTimer,
                        millis,
                        asin);
    }

    /**
     * Same shape as reportFullyDownloadedStartTimer for a file that is not fully downloaded but
     * playable; only the pair of names the flag chooses from differs.
     */
    public static void reportNotFullyDownloadedCanPlayTimer (final String asin, final boolean coldStart, final long millis) {
        MetricsUtils
                .getInstance()
                .logDurationEventWithAsin(
                        audibleBooklet,
                        coldStart ? playerViewNotFullyDownloadedCanPlayColdStartTimer : playerViewNotFullyDownloadedCanPlayWarmStartTimer,
                        millis,
                        asin);
    }

    /**
     * Same shape again for a file that cannot be played, so the three start timers differ only in
     * their name pairs; the parameter order asin, flag, millis is the same in all three.
     */
    public static void reportCannotPlayTimer (final String asin, final boolean coldStart, final long millis) {
        MetricsUtils
                .getInstance()
                .logDurationEventWithAsin(
                        audibleBooklet,
                        coldStart ? playerViewCannotPlayColdStartTimer : playerViewCannotPlayWarmStartTimer,
                        millis,
                        asin);
    }

    /**
     * Here the boolean means connected rather than cold start: true logs under the
     * BluetoothDeviceConnected name and false under BluetoothDeviceNotConnected, with millis and
     * asin passed straight through.
     */
    public static void reportBluetoothConnectedPerfTimer (final String asin, final boolean connected, final long millis) {
        MetricsUtils
                .getInstance()
                .logDurationEventWithAsin(
                        audibleBooklet,
                        connected ? playerViewBluetoothDeviceConnectedPerfTimer : playerViewBluetoothDeviceNotConnectedPerfTimer,
                        millis,
                        asin);
    }

    /**
     * Pause timing has one fixed name, so unlike the timers above it takes no flag; the asin and
     * millis still go through logDurationEventWithAsin.
     */
    public static void reportPausePerfTimer (final String asin, final long millis) {
        MetricsUtils
                .getInstance()
                .logDurationEventWithAsin(
                        audibleBooklet,
                        playerViewPausePerfTimer,
                        millis,
                        asin);
    }

    /**
     * Tags the start event with the given ASIN through logEventWithAsin; bookletStartedNoAsin is
     * the no-ASIN counterpart.
     */
    public static void bookletStartedAsinEvent(final String asin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletStartedAsin,
                        asin);
    }

    /**
     * Sends only category and name, so a start without an ASIN stays separate from the ASIN-tagged
     * start event.
     */
    public static void bookletStartedNoAsin() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletStartedNoAsinProvided);
    }

    /**
     * Start event for the file case, with no ASIN attached.
     */
    public static void bookletStartedFileEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletStartedFile);
    }

    /**
     * Variant of the file start event logged under its own name, also with no ASIN.
     */
    public static void bookletStartedFileAndAsinInHistoryEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletStartedFileAndAsinInHistory);
    }

    /**
     * Destruction event with only category and name, the counterpart of bookletCreatedEvent.
     */
    public static void bookletDestroyedEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletDestroyed);
    }

    /**
     * Builds the timer name by appending _ and the prompt number, so prompt 2 with 450 ms logs 450
     * under BookletInvokeBtUITimer_2 through logTimedEvent; a negative prompt such as -1 gives the
     * suffix _-1.
     */
    public static void reportInvokeBtUiTimer(final int prompt, final long millis) {
        final String eventName = bookletInvokeBtUiTimer + String.format("_%d", prompt);

        MetricsUtils
                .getInstance()
                .logTimedEvent(
                        audibleBooklet,
                        eventName,
                        millis);
    }

    /**
     * Logs the Bluetooth UI invocation twice: first under the fixed name with the prompt as a map
     * attribute, then under a name ending in the prompt number with no attributes. A single call
     * therefore produces two events.
     */
    public static void bookletInvokeBtUi(final int prompt) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // The key is qualified with the class name because the int parameter prompt shadows the
        // constant; a bare prompt here would mean the int and would not compile as a String key.
        map.put(BookletMetrics.prompt, prompt);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletInvokeBtUi,
                        map);

        // For prompt 4 this yields BookletInvokeBtUI_4, which is sent through plain logEvent.
        final String countEventName = bookletInvokeBtUi + String.format("_%d", prompt);

        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        countEventName);
    }

    /**
     * Same two-step pattern as bookletInvokeBtUi for a communication failure: a map event carrying
     * the prompt, then a count event whose name ends in the prompt.
     */
    public static void countInvokeBtUiCommunicationException(final int prompt)  {

        final Map<String, Object> map = new HashMap<String, Object>();
        // Qualified for the same reason as in bookletInvokeBtUi: the parameter named prompt hides
        // the key constant.
        map.put(BookletMetrics.prompt, prompt);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletInvokeBtUiCommunicationExceptionCounter,
                        map);

        // For prompt 1 the count name becomes BookletInvokeBtUICommunicationExceptionCounter_1.
        final String countEventName = bookletInvokeBtUiCommunicationExceptionCounter + String.format("_%d", prompt);

        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        countEventName);
    }

    /**
     * Bluetooth-switched-off variant of the same two-event pattern, keyed and suffixed by prompt.
     */
    public static void countInvokeBtUiBluetoothSwitchOffException(final int prompt) {

        final Map<String, Object> map = new HashMap<String, Object>();
        // Class-qualified key, because the parameter shadows the prompt constant.
        map.put(BookletMetrics.prompt, prompt);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletInvokeBtUiBluetoothSwitchOffExceptionCounter,
                        map);

        // For prompt 0 the count name ends in _0, so a zero prompt is still reported under its own
        // name.
        final String countEventName = bookletInvokeBtUiBluetoothSwitchOffExceptionCounter + String.format("_%d", prompt);

        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        countEventName);
    }

    /**
     * No-connection variant of the two-event pattern; only the base name differs from the two
     * methods above.
     */
    public static void countInvokeBtUiNoConnectionException(final int prompt) {

        final Map<String, Object> map = new HashMap<String, Object>();
        // Class-qualified key, because the parameter shadows the prompt constant.
        map.put(BookletMetrics.prompt, prompt);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletInvokeBtUiNoConnectionExceptionCounter,
                        map);

        // The suffix is built the same way as in the other counters, so prompt 3 gives
        // BookletInvokeBtUINoConnectionExceptionCounter_3.
        final String countEventName = bookletInvokeBtUiNoConnectionExceptionCounter + String.format("_%d", prompt);

        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        countEventName);
    }

    /**
     * The argument order is millis then asin, the reverse of the start timers above, so callers
     * must pass the duration first. The value goes through logTimedEventWithAsin and not
     * logDurationEventWithAsin.
     */
    public static void reportRunningTimeTimer(final long millis, final String asin) {

        MetricsUtils
                .getInstance()
                .logTimedEventWithAsin(
                        audibleBooklet,
                        bookletRunningTimeMetricTimer,
                        millis,
                        asin);
    }

    /**
     * Counts a stop while audio was playing, tagged with the ASIN; countStopAudioPausedMetric is
     * the paused counterpart.
     */
    public static void countStopAudioPlayingMetric(final String asin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletStopAudioPlayingMetricCounter,
                        asin);
    }

    /**
     * Reports the launch time without an ASIN. The fresh map is touched only by one putIfPresent
     * call for the referrer key, and millis is sent through logDurationEventInternal with the same
     * 0 argument that this class's logEventInternal calls pass.
     */
    public static void reportLaunchedTimeTimer(final long millis, final String referrerVal) {
        final Map<String, Object> map = new HashMap<String, Object>();

        MetricsUtils.putIfPresent(map, referrer, referrerVal );

        MetricsUtils
                .getInstance()
                .logDurationEventInternal(
                        audibleBooklet,
                        bookletLaunchedTimeMetricTimer,
                        millis,
                        0,
                        map);
    }

    /**
     * Paused counterpart of countStopAudioPlayingMetric, logged with the ASIN under its own name.
     */
    public static void countStopAudioPausedMetric(final String asin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletStopAudioPausedMetricCounter,
                        asin);
    }

    /**
     * Spinner show failure, counted with no ASIN or attributes.
     */
    public static void countShowSpinnerChromeException() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletShowSpinnerChromeExceptionMetricCounter);
    }

    /**
     * Spinner stop failure, counted in the same bare form as the show failure.
     */
    public static void countStopSpinnerChromeException() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletStopSpinnerChromeExceptionMetricCounter);
    }

    /**
     * Logs that the started book has a companion eBook, tagged with bookAsin.
     */
    public static void bookletStartedHasEBookCompanion(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletStartedHasEBookCompanion,
                        bookAsin
                        );
    }

    /**
     * Removal from the audio player, tagged with bookAsin; the end-of-playback methods that follow
     * use the same ASIN-only form.
     */
    public static void titleRemovedFromAudioPlayer(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        titleRemovedFromAudioPlayer,
                        bookAsin
                );
    }

    /**
     * Event for an end-of-playback title that is missing from the user's library, tagged with
     * bookAsin.
     */
    public static void endOfPlaybackTitleNotFoundInLibrary(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        endOfPlaybackTitleNotFoundInUserLibrary,
                        bookAsin
                );
    }

    /**
     * Failure counterpart of removeTitleFileAtEndOfPlayback, logged under its own name with the
     * same ASIN.
     */
    public static void failedToRemoveTitleAtEndOfPlayback(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        failedToRemoveTitleAtEndOfPlayback,
                        bookAsin
                );
    }

    /**
     * One of two opposite end-of-playback outcomes; keepTitleFileAtEndOfPlayback logs the other
     * under a separate name.
     */
    public static void removeTitleFileAtEndOfPlayback(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        removeTitleFileAtEndOfPlayback,
                        bookAsin
                );
    }

    /**
     * Keep outcome at end of playback, paired with removeTitleFileAtEndOfPlayback.
     */
    public static void keepTitleFileAtEndOfPlayback(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        keepTitleFileAtEndOfPlayback,
                        bookAsin
                );
    }

    /**
     * Companion eBook not found for bookAsin.
     */
    public static void companionEBookNotFound(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookNotFound,
                        bookAsin
                );
    }

    /**
     * Each of the three eBookDownloadClosedWith* methods records one closing button and takes no
     * arguments, so these events cannot be tied to a particular book.
     */
    public static void eBookDownloadClosedWithCloseButtonEvent( ) {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        eBookDownloadClosedWithCloseButton
                );
    }

    /**
     * Reconnect-button variant of the eBook download close events.
     */
    public static void eBookDownloadClosedWithReconnectButtonEvent( ) {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        eBookDownloadClosedWithReconnectButton
                );
    }

    /**
     * Cancel-button variant of the eBook download close events.
     */
    public static void eBookDownloadClosedWithCancelButtonEvent( ) {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        eBookDownloadClosedWithCancelButton
                );
    }

    /**
     * Show half of the no-network dialog pair, logged with no ASIN.
     */
    public static void eBookDownloadShowNoNetworkConnectionDialogEvent( ) {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        eBookDownloadShowNoNetworkConnectionDialog
                );
    }

    /**
     * Close half of the no-network dialog pair.
     */
    public static void eBookDownloadCloseNoNetworkConnectionDialogEvent( ) {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        eBookDownloadCloseNoNetworkConnectionDialog
                );
    }

    /**
     * Companion eBook download completed for bookAsin; companionEBookNotDownloaded logs the
     * opposite state.
     */
    public static void companionEBookDownloaded(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloaded,
                        bookAsin
                );
    }

    /**
     * Companion eBook not downloaded for bookAsin.
     */
    public static void companionEBookNotDownloaded(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookNotDownloaded,
                        bookAsin
                );
    }

    /**
     * Companion eBook could not be opened, tagged with bookAsin.
     */
    public static void failedToOpenCompanionEBook(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletFailedToOpenCompanionEBook,
                        bookAsin
                );
    }

    /**
     * General download failure for the companion eBook; the insufficient-space case has its own
     * method.
     */
    public static void companionEBookDownloadFailed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloadFailed,
                        bookAsin
                );
    }

    /**
     * Insufficient-space failure for the companion eBook, kept apart from the general failure
     * name.
     */
    public static void companionEBookDownloadFailedInsufficientSpace(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloadFailedInsufficientSpace,
                        bookAsin
                );
    }

    /**
     * Dialog closed with the cancel option after the eBook space failure.
     */
    public static void companionEBookInsufficientSpaceDialogClosedCancel(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloadFailedInsufficientSpaceDialogClosedCancelOption,
                        bookAsin
                );
    }

    /**
     * Dialog closed with the cancel-again option after the eBook space failure.
     */
    public static void companionEBookInsufficientSpaceDialogClosedCancelAgain(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloadFailedInsufficientSpaceDialogClosedCancelAgainOption,
                        bookAsin
                );
    }

    /**
     * Audiobook counterpart of companionEBookDownloadFailedInsufficientSpace, with the same
     * ASIN-only form.
     */
    public static void audioBookDownloadFailedInsufficientSpace(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletAudioBookDownloadFailedInsufficientSpace,
                        bookAsin
                );
    }

    /**
     * Audiobook space dialog closed with cancel.
     */
    public static void audioBookInsufficientSpaceDialogClosedCancel(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletAudioBookDownloadFailedInsufficientSpaceDialogClosedCancelOption,
                        bookAsin
                );
    }

    /**
     * Audiobook space dialog closed with cancel again.
     */
    public static void audioBookInsufficientSpaceDialogClosedCancelAgain(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletAudioBookDownloadFailedInsufficientSpaceDialogClosedCancelAgainOption,
                        bookAsin
                );
    }

    /**
     * Companion eBook download cancelled for bookAsin.
     */
    public static void companionEBookDownloadCancelled(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloadCancelled,
                        bookAsin
                );
    }

    /**
     * Companion eBook cannot be downloaded because there is no network connection, tagged with
     * bookAsin.
     */
    public static void companionEBookNoNetworkConnection(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookCannotBeDownloadedNoNetworkConnection,
                        bookAsin
                );
    }

    /**
     * As in reportRunningTimeTimer, millis comes before the ASIN and the value goes through
     * logTimedEventWithAsin.
     */
    public static void reportCompanionEBookDownloadTimer(final long millis, final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logTimedEventWithAsin(
                        audibleBooklet,
                        bookletCompanionEBookDownloadTimer,
                        millis,
                        bookAsin);
    }

    /**
     * Detail-view action events follow, each logged with bookAsin through logEventWithAsin; this
     * one records a failed cancel.
     */
    public static void detailViewCancelDownloadFailedAction(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewCancelDownloadFailedAction,
                        bookAsin
                );
    }

    /**
     * Detail-view cancel-download action for bookAsin.
     */
    public static void detailViewCancelDownloadItemAction(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewCancelDownloadItemAction,
                        bookAsin
                );
    }

    /**
     * Detail-view download action for bookAsin.
     */
    public static void detailViewDownloadItemAction(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewDownloadItemAction,
                        bookAsin
                );
    }

    /**
     * Detail-view play action for bookAsin.
     */
    public static void detailViewPlayItemAction(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewPlayItemAction,
                        bookAsin
                );
    }

    /**
     * Detail-view remove-from-device action for bookAsin.
     */
    public static void detailViewRemoveFromDeviceItemAction(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewRemoveFromDeviceItemAction,
                        bookAsin
                );
    }

    /**
     * Detail-view menu opened on a downloaded item; the archived case has its own name.
     */
    public static void detailViewMenuDownloadedItemEvent(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewMenuDownloadedItem,
                        bookAsin);
    }

    /**
     * Detail-view menu opened on an archived item.
     */
    public static void detailViewMenuArchivedItemEvent(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewMenuArchivedItem,
                        bookAsin);
    }

    /**
     * Detail-view chapters entry for bookAsin.
     */
    public static void detailViewChapters(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewChapters,
                        bookAsin);
    }

    /**
     * Detail-view bookmarks entry for bookAsin.
     */
    public static void detailViewBookmarks(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        detailViewBookmarks,
                        bookAsin);
    }

    /**
     * Navigation to reading with no ASIN; switchToReadingButtonPressed is the player-button event
     * and carries an ASIN.
     */
    public static void switchToReadingActionEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        switchToReadingAction
                );
    }

    /**
     * Bookmarks-and-notes navigation with no ASIN.
     */
    public static void bookmarksAndNotesEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookmarksAndNotes
                );
    }

    /**
     * Back-to-listening navigation with no ASIN.
     */
    public static void backToListeningEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        backToListening
                );
    }

    /**
     * Store action with no ASIN.
     */
    public static void shopAudibleStoreActionEvent() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        shopAudibleStoreAction
                );
    }

    /**
     * Lph prompt shown at start, as distinct from lphPromptShown, which logs under a separate
     * name.
     */
    public static void lphPromptShownOnStart(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletLphPromptShownOnStart,
                        bookAsin
                );
    }

    /**
     * Lph prompt shown, tagged with bookAsin.
     */
    public static void lphPromptShown(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletLphPromptShown,
                        bookAsin
                );
    }

    /**
     * Lph prompt position not yet available, tagged with bookAsin.
     */
    public static void lphPromptPositionNotYetAvailable(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletLphPromptPositionNotYetAvailable,
                        bookAsin
                );
    }

    /**
     * Event for equal remote and local Lph, tagged with bookAsin.
     */
    public static void remoteAndLocalLphAreTheSame(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletRemoteAndLocalLphAreTheSame,
                        bookAsin
                );
    }

    /**
     * Accept choice at the Lph prompt; lphPromptRejectLph logs the reject choice.
     */
    public static void lphPromptAcceptLph(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletLphPromptAcceptLph,
                        bookAsin
                );
    }

    /**
     * Reject choice at the Lph prompt.
     */
    public static void lphPromptRejectLph(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletLphPromptRejectLph,
                        bookAsin
                );
    }

    /**
     * Logs the BookletTodoAnot name with bookAsin.
     */
    public static void todoAnot(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletTodoAnot,
                        bookAsin
                );
    }

    /**
     * Logs the BookletTodoLph name with bookAsin.
     */
    public static void todoLph(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletTodoLph,
                        bookAsin
                );
    }

    /**
     * On-screen jump-back press; hardware presses are logged separately by hardwareButtonJumpBack.
     */
    public static void playerJumpBackButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewJumpBackButtonPressed,
                        bookAsin
                );
    }

    /**
     * Jump-back index-out-of-bounds failure, logged with only the ASIN and no position.
     */
    public static void playerJumpBackIndexOutOfBounds(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewJumpBackIndexOutOfBoundsException,
                        bookAsin
                );
    }

    /**
     * Jump-back audio failure, logged with only the ASIN.
     */
    public static void playerJumpBackAudioException(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewJumpBackAudioException,
                        bookAsin
                );
    }

    /**
     * Jump-forward index-out-of-bounds failure, with only the ASIN.
     */
    public static void playerJumpForwardIndexOutOfBounds(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewJumpForwardIndexOutOfBoundsException,
                        bookAsin
                );
    }

    /**
     * Jump-forward audio failure, with only the ASIN.
     */
    public static void playerJumpForwardAudioException(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewJumpForwardAudioException,
                        bookAsin
                );
    }

    /**
     * On-screen jump-forward press for bookAsin.
     */
    public static void playerJumpForwardButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewJumpForwardButtonPressed,
                        bookAsin
                );
    }

    /**
     * Hardware-button jump back, counted apart from the on-screen button.
     */
    public static void hardwareButtonJumpBack(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewHardwareButtonJumpBack,
                        bookAsin
                );
    }

    /**
     * Hardware-button jump forward, counted apart from the on-screen button.
     */
    public static void hardwareButtonJumpForward(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewHardwareButtonJumpForward,
                        bookAsin
                );
    }

    /**
     * Plain play press through logEventWithAsin; the failure variants below use maps instead.
     */
    public static void playButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewPlayButtonPressed,
                        bookAsin
                );
    }

    /**
     * Records the error text as well: createAsinErrorMap builds the attribute map from bookAsin
     * and errorMessage, and logEventWithMap sends it under the audio-exception name.
     */
    public static void playButtonPressedAudioException(final String bookAsin, final String errorMessage) {
        final Map<String, Object> map = MetricsUtils.createAsinErrorMap(bookAsin, errorMessage);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewPlayButtonPressedAudioException,
                        map
                );
    }

    /**
     * Carries only the ASIN, but still goes through createAsinMap and logEventWithMap rather than
     * logEventWithAsin.
     */
    public static void playButtonPressedNotConnectedToBluetooth(final String bookAsin) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewPlayButtonPressedNotConnectedToBluetoothException,
                        map
                );
    }

    /**
     * Bluetooth-switched-off failure of the play press, built the same way as the not-connected
     * variant.
     */
    public static void playButtonPressedBluetoothSwitchOff(final String bookAsin) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewPlayButtonPressedBluetoothSwitchOffException,
                        map
                );
    }

    /**
     * Communication failure of the play press, with the same ASIN-map form.
     */
    public static void playButtonPressedCommunicationException(final String bookAsin) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewPlayButtonPressedCommunicationException,
                        map
                );
    }

    /**
     * Plain pause press for bookAsin.
     */
    public static void pauseButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewPauseButtonPressed,
                        bookAsin
                );
    }

    /**
     * Pause audio failure; like the play variant, createAsinErrorMap puts the ASIN and
     * errorMessage into one map.
     */
    public static void pauseButtonPressedAudioException(final String bookAsin, final String errorMessage) {
        final Map<String, Object> map = MetricsUtils.createAsinErrorMap(bookAsin, errorMessage);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewPauseButtonPressedAudioException,
                        map
                );
    }

    /**
     * Chapters button press for bookAsin.
     */
    public static void chaptersButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewChaptersButtonPressed,
                        bookAsin
                );
    }

    /**
     * Narration speed button press; the chosen speed is logged separately by
     * narrationSpeedDialogNewSpeedSelected.
     */
    public static void narrationSpeedButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewNarrationSpeedButtonPressed,
                        bookAsin
                );
    }

    /**
     * Add-bookmark button press; bookmarkAlreadyExists records the duplicate case.
     */
    public static void addBookmarkButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewAddBookmarkButtonPressed,
                        bookAsin
                );
    }

    /**
     * Player-view switch-to-reading press, tagged with the ASIN.
     */
    public static void switchToReadingButtonPressed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewSwitchToReadingButtonPressed,
                        bookAsin
                );
    }

    /**
     * Scrubber drag for bookAsin; the failure variants below add position data.
     */
    public static void scrubberDragged(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewScrubberDragged,
                        bookAsin
                );
    }

    /**
     * Scrub to end of chapter for bookAsin.
     */
    public static void scrubToEndOfChapter(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewScrubToEndOfChapter,
                        bookAsin
                );
    }

    /**
     * Builds an ASIN map, adds the playback position and buffered value as boxed Integers, and
     * sends it through logEventInternal with 0; for example, position 120 and buffered value 90
     * add position=120 and buffered_time=90 to the map.
     */
    public static void scrubberDraggedAudioException(final String bookAsin, final int playbackPosition, final int bufferedValue) {
        // The map returned by createAsinMap is extended with put, so it has to be mutable.
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put(position, playbackPosition);
        map.put(bufferedTime, bufferedValue);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewScrubberDraggedAudioException,
                        0,
                        map
                );
    }

    /**
     * Same attribute layout as scrubberDraggedAudioException; only the event name differs.
     */
    public static void scrubberDraggedNoConnectionException(final String bookAsin, final int playbackPosition, final int bufferedValue) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put(position, playbackPosition);
        map.put(bufferedTime, bufferedValue);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewScrubberDraggedNoConnectionException,
                        0,
                        map
                );
    }

    /**
     * Same layout for the Bluetooth-switched-off scrub failure.
     */
    public static void scrubberDraggedBluetoothSwitchOffException(final String bookAsin, final int playbackPosition, final int bufferedValue) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put(position, playbackPosition);
        map.put(bufferedTime, bufferedValue);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewScrubberDraggedBluetoothSwitchOffException,
                        0,
                        map
                );
    }

    /**
     * Same layout for the communication scrub failure, so all four scrub failures share the keys
     * position and buffered_time.
     */
    public static void scrubberDraggedCommunicationException(final String bookAsin, final int playbackPosition, final int bufferedValue) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put(position, playbackPosition);
        map.put(bufferedTime, bufferedValue);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewScrubberDraggedCommunicationException,
                        0,
                        map
                );
    }

    /**
     * Fallback to the default cover art, tagged with bookAsin.
     */
    public static void usingDefaultCoverArt(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewUsingDefaultCoverArt,
                        bookAsin
                );
    }

    /**
     * Cover art creation failure, ASIN only; loadCoverArtFromFileException also records the
     * exception text.
     */
    public static void failedToCreateCoverArt(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewFailedToCreateCoverArt,
                        bookAsin
                );
    }

    /**
     * Duplicate bookmark attempt for bookAsin.
     */
    public static void bookmarkAlreadyExists(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewBookmarkAlreadyExists,
                        bookAsin
                );
    }

    /**
     * Stores the image index as a String through Integer.toString, whereas the other int
     * attributes in this class are boxed as Integer, so index 7 reaches the map as "7". The Arg
     * suffixes keep the parameters from shadowing the index constant.
     */
    public static void syncImageIoException(final String bookAsinArg, final int indexArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(index, Integer.toString(indexArg));

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerFailedToLoadSyncImageIOException,
                        0,
                        map
                );
    }

    /**
     * Same map shape as syncImageIoException for other exception types, with the index also stored
     * as text.
     */
    public static void syncImageGenericException(final String bookAsinArg, final int indexArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(index, Integer.toString(indexArg));

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerFailedToLoadSyncImageGenericException,
                        0,
                        map
                );
    }

    /**
     * Successful chapter selection, with only the ASIN.
     */
    public static void chaptersDialogNewChapterSelected(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewChaptersDialogNewChapterSelected,
                        bookAsin
                );
    }

    /**
     * Adds the chosen chapterIndexArg and the total chaptersCountArg to the ASIN map as Integers;
     * for example, index 12 with a count of 10 stores chapter_index=12 and chapters_count=10. The
     * Arg suffixes keep the parameters from shadowing the key constants.
     */
    public static void chaptersDialogProcessSelectionException(final String bookAsinArg, final int chapterIndexArg, final int chaptersCountArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(chapterIndex, chapterIndexArg);
        map.put(chaptersCount, chaptersCountArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerChaptersDialogProcessSelectionException,
                        0,
                        map
                );
    }

    /**
     * Same attributes for the audio failure during chapter selection.
     */
    public static void chaptersDialogProcessSelectionAudioException(final String bookAsinArg, final int chapterIndexArg, final int chaptersCountArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(chapterIndex, chapterIndexArg);
        map.put(chaptersCount, chaptersCountArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerChaptersDialogProcessSelectionAudioException,
                        0,
                        map
                );
    }

    /**
     * Same attributes for the no-connection failure during chapter selection.
     */
    public static void chaptersDialogProcessSelectionNoConnectionException(final String bookAsinArg, final int chapterIndexArg, final int chaptersCountArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(chapterIndex, chapterIndexArg);
        map.put(chaptersCount, chaptersCountArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerChaptersDialogProcessSelectionNoConnectionException,
                        0,
                        map
                );
    }

    /**
     * Same attributes for the Bluetooth-switched-off failure during chapter selection.
     */
    public static void chaptersDialogProcessSelectionBluetoothSwitchOffException(final String bookAsinArg, final int chapterIndexArg, final int chaptersCountArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(chapterIndex, chapterIndexArg);
        map.put(chaptersCount, chaptersCountArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerChaptersDialogProcessSelectionBluetoothSwitchOffException,
                        0,
                        map
                );
    }

    /**
     * Same attributes for the communication failure, so all five selection failures can be
     * compared by index and count.
     */
    public static void chaptersDialogProcessSelectionCommunicationException(final String bookAsinArg, final int chapterIndexArg, final int chaptersCountArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(chapterIndex, chapterIndexArg);
        map.put(chaptersCount, chaptersCountArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerChaptersDialogProcessSelectionCommunicationException,
                        0,
                        map
                );
    }

    /**
     * Appends String.valueOf(speed) straight to the base name with no separator, so 1.5f logs
     * BookletPlayerViewNarrationSpeedDialogNewSpeedSelected1.5 and 2f logs the name ending in 2.0;
     * each distinct speed string becomes its own event name.
     */
    public static void narrationSpeedDialogNewSpeedSelected(final String bookAsin, final float speed) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewNarrationSpeedDialogNewSpeedSelected + String.valueOf(speed),
                        bookAsin
                );
    }

    /**
     * Stores circleNumber under the literal key priority rather than a constant; for example,
     * circleNumber 3 adds priority=3 to the ASIN map before logEventInternal.
     */
    public static void downloadItemTappedItemExistsInTransferList(final String bookAsin, final int circleNumber) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put("priority", circleNumber);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewDownloadItemTappedItemExistsInTransferList,
                        0,
                        map
                );
    }

    /**
     * Same priority attribute for an item not in the transfer list.
     */
    public static void downloadItemTappedItemNotInTransferList(final String bookAsin, final int circleNumber) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put("priority", circleNumber);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewDownloadItemTappedItemDoesNotExistInTransferList,
                        0,
                        map
                );
    }

    /**
     * Same priority attribute when setting the download priority fails.
     */
    public static void downloadItemTappedFailedToSetDownloadPriority(final String bookAsin, final int circleNumber) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put("priority", circleNumber);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewDownloadItemTappedFailedToSetDownloadPriority,
                        0,
                        map
                );
    }

    /**
     * Same priority attribute when creating the download fails, so all four tap outcomes carry the
     * priority.
     */
    public static void downloadItemTappedFailedToCreateDownload(final String bookAsin, final int circleNumber) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsin);
        map.put("priority", circleNumber);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletPlayerViewDownloadItemTappedFailedToCreateDownload,
                        0,
                        map
                );
    }

    /**
     * Successful cancel from the player view, with only the ASIN.
     */
    public static void cancelDownloadTappedSucceeded(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewCancelDownloadTappedCancelDownloadSucceeded,
                        bookAsin
                );
    }

    /**
     * Failed cancel from the player view, with only the ASIN.
     */
    public static void cancelDownloadTappedFailed(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPlayerViewCancelDownloadTappedCancelDownloadFailed,
                        bookAsin
                );
    }

    /**
     * Starts from an empty HashMap instead of createAsinMap, adds the literal asin key and the
     * error key through putIfPresent, and logs through logEventWithMap.
     */
    public static void loadCoverArtFromFileException(final String bookAsin, final String exception) {
        final Map<String, Object> eventAttributes = new HashMap<String, Object>();
        MetricsUtils.putIfPresent(eventAttributes, "asin", bookAsin);
        MetricsUtils.putIfPresent(eventAttributes, error, exception);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewLoadCoverArtFromFileException,
                        eventAttributes
                );
    }

    /**
     * Bluetooth-lost dialog shown; the next three methods log how it closed.
     */
    public static void bluetoothConnectionLostDialog() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewShowBluetoothConnectionLostDialog
                );
    }

    /**
     * Bluetooth-lost dialog closed automatically.
     */
    public static void autoCloseBluetoothConnectionLostDialog() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewAutomaticallyCloseBluetoothConnectionLostDialog
                );
    }

    /**
     * Bluetooth-lost dialog closed with reconnect.
     */
    public static void bluetoothConnectionLostDialogReconnect() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewBluetoothConnectionLostDialogClosedWithReconnectOption
                );
    }

    /**
     * Bluetooth-lost dialog closed with cancel.
     */
    public static void bluetoothConnectionLostDialogCancel() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewBluetoothConnectionLostDialogClosedWithCancelOption
                );
    }

    /**
     * No-Wi-Fi dialog shown; the close variants below record the outcome.
     */
    public static void showNoWifiDialog() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewShowNoWifiDialog
                );
    }

    /**
     * No-Wi-Fi dialog closed automatically.
     */
    public static void autoCloseNoWifiDialog() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewAutomaticallyCloseNoWifiDialog
                );
    }

    /**
     * No-Wi-Fi dialog closed with the connect option.
     */
    public static void closeNoWifiDialogWithConnect() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewCloseNoWifiDialogWithConnectOption
                );
    }

    /**
     * Unlike the dialog events around it, this one carries the ASIN, built through createAsinMap
     * and sent with logEventWithMap.
     */
    public static void titleIsNull(final String bookAsin) {
        final Map<String, Object> eventAttributes = MetricsUtils.createAsinMap(bookAsin);

        MetricsUtils
                .getInstance()
                .logEventWithMap(
                        audibleBooklet,
                        bookletPlayerViewTitleIsNull,
                        eventAttributes
                );
    }

    /**
     * No-Wi-Fi dialog closed with cancel.
     */
    public static void closeNoWifiDialogWithCancel() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewCloseNoWifiDialogWithCancelOption
                );
    }

    /**
     * No-Wi-Fi dialog closed with the X close option.
     */
    public static void closeNoWifiDialogWithXClose() {
        MetricsUtils
                .getInstance()
                .logEvent(
                        audibleBooklet,
                        bookletPlayerViewCloseNoWifiDialogWithXCloseOption
                );
    }

    /**
     * Bookmark-row three-dots menu opened for bookAsin.
     */
    public static void bookmarkRowThreeDotsMenu(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkViewRowThreeDotsMenu,
                        bookAsin
                );
    }

    /**
     * Bookmark-row delete choice for bookAsin.
     */
    public static void bookmarkRowDeleteMenu(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkViewRowDeleteBookmarkMenu,
                        bookAsin
                );
    }

    /**
     * Bookmark-row add-note choice for bookAsin.
     */
    public static void bookmarkRowAddNoteMenu(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkViewRowAddNoteMenu,
                        bookAsin
                );
    }

    /**
     * Bookmark-row edit-note choice for bookAsin.
     */
    public static void bookmarkRowEditNoteMenu(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkViewRowEditNoteMenu,
                        bookAsin
                );
    }

    /**
     * Bookmark-row view-note choice for bookAsin.
     */
    public static void bookmarkRowViewNoteMenu(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkViewRowViewNoteMenu,
                        bookAsin
                );
    }

    /**
     * Successful jump to a bookmark, with only the ASIN; the failure variants below add the
     * position.
     */
    public static void gotoBookmark(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkViewGotoBookmark,
                        bookAsin
                );
    }

    /**
     * Bookmark view opened for bookAsin.
     */
    public static void bookmarkView(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletBookmarkView,
                        bookAsin
                );
    }

    /**
     * Adds the target position as an Integer under the position key; the Arg suffix keeps
     * positionArg apart from the position constant.
     */
    public static void gotoBookmarkException(final String bookAsinArg, final int positionArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(position, positionArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletBookmarkViewGotoBookmarkException,
                        0,
                        map
                );
    }

    /**
     * Same position attribute when the jump target is not yet downloaded.
     */
    public static void gotoBookmarkNotYetDownloaded(final String bookAsinArg, final int positionArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(position, positionArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletBookmarkViewGotoBookmarkNotYetDownloaded,
                        0,
                        map
                );
    }

    /**
     * Stores the exception text under the name key, so it sits beside the ASIN entries from
     * createAsinMap.
     */
    public static void bookmarkViewNumberFormatException(final String bookAsinArg, final String exceptionStringArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(name, exceptionStringArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletBookmarkViewNumberFormatException,
                        0,
                        map
                );
    }

    /**
     * Same map shape as bookmarkViewNumberFormatException for any other exception.
     */
    public static void bookmarkViewGenericException(final String bookAsinArg, final String exceptionStringArg) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(bookAsinArg);
        map.put(name, exceptionStringArg);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bookletBookmarkViewGenericException,
                        0,
                        map
                );
    }

    /**
     * Add-note dialog shown for bookAsin.
     */
    public static void showAddBookmarkNoteDialog(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletShowAddBookmarkNoteDialog,
                        bookAsin
                );
    }

    /**
     * Playback paused before the add-note dialog, logged under its own name.
     */
    public static void pausePlaybackBeforeAddBookmarkNoteDialog(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletPausePlaybackBeforeShowAddBookmarkNoteDialog,
                        bookAsin
                );
    }

    /**
     * Edit-note dialog shown for bookAsin.
     */
    public static void showEditBookmarkNoteDialog(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletShowEditBookmarkNoteDialog,
                        bookAsin
                );
    }

    /**
     * Edit dialog closed with the note text unchanged; editBookmarkNoteTextChanged logs the other
     * outcome.
     */
    public static void editBookmarkNoteTextNotChanged(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletShowEditBookmarkNoteDialogNoteTextNotChanged,
                        bookAsin
                );
    }

    /**
     * Edit dialog closed with the note text changed.
     */
    public static void editBookmarkNoteTextChanged(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletShowEditBookmarkNoteDialogNoteTextChanged,
                        bookAsin
                );
    }

    /**
     * Add or edit dialog cancelled, with one name shared by both dialogs.
     */
    public static void addOrEditBookmarkNoteDialogCancelled(final String bookAsin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        bookletShowAddOrEditBookmarkNoteDialogWasCancelled,
                        bookAsin
                );
    }

    /**
     * Starts from the audiobook ASIN map, adds the eBook ASIN under the literal key easin through
     * putIfNotEmpty rather than putIfPresent, and logs through logEventInternal with 0.
     */
    public static void eBookLaunchFailed(final String audiobookAsin, final String eBookAsin) {
        final Map<String, Object> map = MetricsUtils.createAsinMap(audiobookAsin);
        MetricsUtils.putIfNotEmpty(map, "easin", eBookAsin);

        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        failedToLaunchEBookBooklet,
                        0,
                        map
                );
    }

    /**
     * ASIN not found in the user's library, logged with that ASIN.
     */
    public static void asinNotFoundInUsersLibraryEvent(final String asin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        asinNotFoundInUsersLibrary,
                        asin
                );
    }

    /**
     * Device-not-registered event, logged with the ASIN.
     */
    public static void deviceNotRegisteredEvent(final String asin) {
        MetricsUtils
                .getInstance()
                .logEventWithAsin(
                        audibleBooklet,
                        deviceNotRegistered,
                        asin
                );
    }

    /**
     * Unlike the bare no-argument events earlier, this method and the ones after it pass a null
     * attribute map to logEventInternal instead of calling logEvent.
     */
    public static void cannotDownloadAudiobookCloudLockedEvent() {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        cannotDownloadAudiobookCloudLocked,
                        0,
                        null
                );
    }

    /**
     * eBook counterpart of the cloud-locked download event, in the same null-map form.
     */
    public static void cannotDownloadEbookCloudLockedEvent() {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        cannotDownloadEbookCloudLocked,
                        0,
                        null
                );
    }

    /**
     * Do-not-cancel choice after the cancel-download press; cancelDownloadPressedCancel records
     * the other choice.
     */
    public static void cancelDownloadPressedDoNotCancel() {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        cancelDownloadButtonPressedDoNotCancelDownload,
                        0,
                        null
                );
    }

    /**
     * Cancel choice after the cancel-download press.
     */
    public static void cancelDownloadPressedCancel() {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        cancelDownloadButtonPressedCancelDownload,
                        0,
                        null
                );
    }

    /**
     * Bluetooth button press, with no ASIN.
     */
    public static void bluetoothButtonPressedEvent() {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        bluetoothButtonPressed,
                        0,
                        null
                );
    }

    /**
     * Download pressed while still not connected to Wi-Fi, kept apart from the first not-connected
     * press.
     */
    public static void downloadPressedStillNotConnectedToWifi () {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        downloadButtonPressedStillNotConnectedToWifi,
                        0,
                        null
                );
    }

    /**
     * Download pressed without Wi-Fi.
     */
    public static void downloadPressedNotConnectedToWifi () {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        downloadButtonPressedNotConnectedToWifi,
                        0,
                        null
                );
    }

    /**
     * Download pressed with Wi-Fi connected, the last of the null-map events.
     */
    public static void downloadPressedConnectedToWifi () {
        MetricsUtils
                .getInstance()
                .logEventInternal(
                        audibleBooklet,
                        downloadButtonPressedConnectedToWifi,
                        0,
                        null
                );
    }

}
