package com.amazon.audible.sdk.hushpuppy.metrics;

/**
 * Contains Metrics related strings for Hushpuppy.
 */
public class HushpuppyMetrics {

    /**
     * Namespace for Hushpuppy WSFV DART Metrics and QoS
     */
    public static final String WHISPER_SYNC_FOR_VOICE = "WhisperSyncForVoice";

    /**
     * Hush Puppy PFM metrics
     */

    /**
     * Metrics Name for PFM download failure because max limit reached.
     */
    public static final String PFM_DOWNLOAD_MAX_LIMIT_REACHED = "PfmDownloadMaxLimitReached";

    /**
     * Metrics Name for PFM duplicate download
     */
    public static final String PFM_DUPLICATE_DOWNLOAD_REQUEST = "PfmDuplicateDownloadRequest";

    /**
     * Abstracted metrics name for PFM download failure error.
     */
    public static final String PFM_DOWNLOAD_FAILED_WITH = "PfmDownloadFailedWith";

    /**
     * Metrics name for PFM download success.
     */
    public static final String PFM_DOWNLOAD_SUCCESS = "PfmDownloadSuccess";

    /**
     * Metric name for PFM download time.
     */
    public static final String PFM_DOWNLOAD_TIME = "PfmDownloadTime";


    /**
     * Metric name for PFM download transfer is null.
     */
    public static final String PFM_DOWNLOAD_TRANSFER_IS_NULL = "PfmDownloadTransferIsNull";

    /**
     * Metric name for PFM download empty response received.
     */
    public static final String PFM_EMPTY_RESPONSE_RECEIVED = "PfmEmptyResponseReceived";

    /**
     * Metric name for PFM unable to parse response with IO exception.
     */
    public static final String PFM_UNABLE_TO_PARSE_RESPONSE_IO_EXCEPTION =
            "PfmUnableToParseResponseIOException";

    /**
     * Metric name for PFM unable to parse response with XMLPullParser exception.
     */
    public static final String PFM_UNABLE_TO_PARSE_RESPONSE_XML_PULL_PARSER_EXCEPTION =
            "PfmUnableToParseResponseXmlPullParserException";

    /**
     * Metric name for PFM download max retry reached
     */
    public static final String PFM_DOWNLOAD_MAX_RETRY_REACHED = "PfmDownloadMaxRetryReached";


    /**
     * Hush Puppy Companion mapping Service metrics
     */

    /**
     * CM Service metric for a manual sync call from the app.
     */
    public static final String COMPANION_MAPPING_MANUAL_SYNC_REQUEST =
            "CompanionMappingManualSyncRequest";

    /**
     * CM Service metric for a partial CM call.
     */
    public static final String COMPANION_MAPPING_PARTIAL_REQUEST =
            "CompanionMappingPartialRequest";


    /**
     * CM Service metric for a full CM call.
     */
    public static final String COMPANION_MAPPING_FULL_REQUEST =
            "CompanionMappingFullRequest";

    /**
     * CM Service metric for CM request failure
     */
    public static final String COMPANION_MAPPING_REQUEST_FAILED =
            "CompanionMappingRequestFailed";

    /**
     * Metric name to track failures with missing serverTime while parsing CM json response
     */
    public static final String COMPANION_MAPPING_PARSING_SERVER_TIME_MISSING =
            "CompanionMappingParsingServerTimeMissing";

    /**
     * Metric Name to track parsing failures with unexpected stack of json during CM
     * parsing.
     */
    public static final String COMPANION_MAPPING_PARSING_UNEXPECTED_END_OF_JSON =
            "CompanionMappingParsingUnexpectedEndOfJson";

    /**
     * Metrics to track invalid relationship parsed during CM.
     */
    public static final String COMPANION_MAPPING_PARSING_INVALID_RELATIONSHIP =
            "CompanionMappingParsingInvalidRelationship";

    /**
     * Metrics to track if a new CM request is received while another Request is on-going.
     */
    public static final String COMPANION_MAPPING_REQUEST_IN_PROGRESS =
            "CompanionMappingRequestInProgress";

    /**
     * Metric to track stopping a companion mapping that is in process.
     */
    public static final String COMPANION_MAPPING_STOP_IN_PROCESS =
            "CompanionMappingStopInProcess";

    /**
     * Metrics to track if an empty response is received.
     */
    public static final String COMPANION_MAPPING_EMPTY_RESPONSE_RECEIVED =
            "CompanionMappingEmptyResponseReceived";

    /**
     * Metrics for failure to clear the CM DB on sign-out.
     */
    public static final String COMPANION_MAPPING_CLEAR_DB_ON_SIGNOUT_FAILED =
            "CompanionMappingClearDBOnSignoutFailed";

    /**
     * Metrics to track if a full CM request is ignored in case the device is in freetime mode.
     */
    public static final String COMPANION_MAPPING_SKIP_FULL_REQUEST_IN_FREE_TIME =
            "CompanionMappingSkipFullRequestInFreeTime";

    /**
     * Metrics to track CM-PFM errors.
     */
    public static final String COMPANION_MAPPING_PFM_ERROR = "CompanionMappingPfmError";


    /**
     * Metrics name for CompanionMapping download time.
     */
    public static final String COMPANION_MAPPING_DOWNLOAD_TIME =
            "CompanionMappingDownloadTime";

    /**
     * Content Catalog Metrics
     */

    /**
     * Metrics to track failures of the content ready for update check.
     */
    public static final String CONTENT_READY_FOR_UPDATE_CHECK_FAILED =
            "ContentReadyForUpdateCheckFailed";

    /**
     * Metrics to track an empty Content Catalog update queue.
     */
    public static final String CONTENT_CATALOG_UPDATE_QUEUE_EMPTY =
            "ContentCatalogUpdateQueueEmpty";

    /**
     * Metrics to track failures when Content Catalog update has failed and it is not able to retrieve a
     * CatalogCompanionPair
     */
    public static final String CONTENT_CATALOG_UPDATE_FAILED_ON_GETTING_CATALOG_PAIR =
            "ContentCatalogUpdateFailedOnGettingCatalogPair";

    /**
     * Hush Puppy Companion mapping Service metrics.
     */

    /**
     * CM Service metric for content catalog update failure.
     */
    public static final String COMPANION_MAPPING_CONTENT_CATALOG_UPDATE_FAILED =
            "CompanionMappingContentCatalogUpdateFailed";

    /**
     * CM Service metric for content catalog update success.
     */
    public static final String COMPANION_MAPPING_CONTENT_CATALOG_UPDATE_SUCCESSFUL =
            "CompanionMappingContentCatalogUpdateSuccessful";

    /**
     * This metric is used to denote the case where a KFT mode recency update
     * in the Content-Catalog DB is cancelled.
     */
    public static final String KFT_MODE_RECENCY_UPDATE_IN_CC_DB_CANCELLED
            = "KFTModeRecencyUpdateInCCDbCancelled";

    /**
     * Metrics to track successful completion of a profile switch to adult
     */
    public static final String PROFILE_SWITCH_COMPLETED_TO_ADULT =
            "ProfileSwitchCompletedToAdult";

    /**
     * Sync File Metrics.
     */
    /**
     * Metrics to track syncFile download failures.
     */
    public static final String SYNC_FILE_DOWNLOAD_FAILED = "SyncFileDownloadFailed";

    /**
     * Metrics name for success on download sync file.
     */
    public static final String SYNC_FILE_DOWNLOAD_SUCCESS = "SyncFileDownloadSuccess";

    /**
     * Metric name for SyncFile did not exist on server.
     */
    public static final String SYNC_FILE_NOT_FOUND_ON_SERVER = "SyncFileNotFoundOnServer";

    /**
     * Metric name for client error when downloading sync file.
     */
    public static final String SYNC_FILE_DOWNLOAD_CLIENT_ERROR_WITH =
            "SyncFileDownloadClientErrorWith";

    /**
     * Metric name for server error when downloading sync file.
     */
    public static final String SYNC_FILE_DOWNLOAD_SERVER_ERROR_WITH =
            "SyncFileDownloadServerErrorWith";

    /**
     * Metrics name for reTrigger download sync file.
     */
    public static final String SYNC_FILE_DOWNLOAD_RE_TRIGGER = "SyncFileDownloadReTrigger";

    /**
     * Metric Name for the side loaded book scenario when handling a syncFile.
     */
    public static final String SYNC_FILE_HANDLE_SIDE_LOADED_BOOK_SCENARIO =
            "SyncFileHandleSideLoadedBookScenario";

    /*
     * Metrics name for a successful result of handling a side loaded book.
     */
    public static final String SYNC_FILE_HANDLE_SIDE_LOADED_BOOK_RESULT_SUCCESS
            = "SyncFileHandleSideLoadedBookResultSuccess";

    /**
     * Metrics name for a failed result of handling a side loaded book.
     */
    public static final String SYNC_FILE_HANDLE_SIDE_LOADED_BOOK_RESULT_FAIL
            = "SyncFileHandleSideLoadedBookResultFail";

    /**
     * Metric name for download time for syncFile.
     */
    public static final String SYNC_FILE_DOWNLOAD_TIME = "SyncFileDownloadTime";

    /**
     * ACR Mapping Metrics.
     */

    /**
     * Metric name for ACR fetch success.
     */
    public static final String SYNC_ACR_FETCH_SUCCESS = "SyncAcrFetchSuccess";

    /**
     * Metrics name for ACR not found.
     */
    public static final String SYNC_ACR_NOT_FOUND = "SyncAcrNotFound";

    /**
     * Metric name for client error while fetching for acr.
     */
    public static final String SYNC_ACR_CLIENT_ERROR_WITH = "SyncAcrClientErrorWith";

    /**
     * Metrics name for server error while fetching acr.
     */
    public static final String SYNC_ACR_SERVER_ERROR_WITH = "SyncAcrServerErrorWith";


    /**
     * Metric name for time take to fetch ACR.
     */
    public static final String SYNC_ACR_FETCH_TIME = "SyncAcrFetchTime";

    //WHISPERSYNC FOR VOICE - RECEIVER SIDE MEDIA SWITCH

    /**
     * User tapping the 'Switch To Listening' item from the overflow menu.
     */
    public static final String SWITCH_TO_LISTENING_OVERFLOW_MENU_TAP =
            "SwitchToListeningOverflowMenuTap";

    /**
     * User tapping on the headset icon that is visible in the action bar that indicates
     * Switch to Listening
     */
    public static final String SWITCH_TO_LISTENING_HEADSET_ICON_TAP =
            "SwitchToListeningHeadsetIconTap";

    /**
     * Page navigation found no companion for the current page.
     */
    public static final String PAGE_NAVIGATION_NO_COMPANION_FOUND =
            "PageNavigationNoCompanionFound";

    /**
     * The opened ebook is a sample.
     */
    public static final String EBOOK_OPENED_IS_SAMPLE = "EbookOpenedIsSample";

    /**
     * The opened ebook has full WFV companion audio.
     */
    public static final String EBOOK_OPENED_HAS_FULL_WFV_COMPANION_AUDIO
            = "EbookOpenedHasFullWfvCompanionAudio";

    /**
     * CatalogEntry is not found, so CompanionResolution failure
     */
    public static final String CATALOG_ENTRY_NOT_FOUND = "CatlogEntryNotFound";

    /**
     * Metric name for a Hushpuppy sync integration failure.
     */
    public static final String HUSHPUPPY_SYNC_INTEGRATION_FAILED = "HushpuppySyncIntegrationFailed";
}
