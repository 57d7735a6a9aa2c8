/*
 * Handles to-do items for audiobook content (download, remove, cancel) and follows each download's
 * transfer until the catalog lists the item. handleItem parses the payload and routes to
 * startDownload, handleRemoveItem or cancelTransfer. startDownload builds the URL, headers and
 * metadata, starts the sidecar job and hands a request to the transfer service with this object as
 * listener. onTransferStatus then drives the progressive-playback checks, the metrics and, on
 * status 8, postProcessDownload, which acknowledges the transfer and leaves it tracked until
 * catalogChanged releases it. One instance keeps the state of its current download in plain
 * fields, while pending removals and in-progress transfer keys live in static maps shared by all
 * instances.
 */
package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.platform.sdk.metadata.service.AudibleMetadataService;
import com.amazon.audible.sdk.annotations.AnnotationsUpdater;
import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.annotations.sidecar.AnnotationsUpdaterException;
import com.amazon.audible.sdk.audiblefile.AudibleProgressiveDownloadFile;
import com.amazon.audible.sdk.metrics.DownloadMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.SystemServices;
import com.amazon.ebook.pl.service.URLBuilder;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.file.FileNameUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.ebook.util.text.LString;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.apps.util.FileUtils;
import com.amazon.kindle.apps.util.HouseholdUtils;
import com.amazon.kindle.booklet.ChromeException;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.content.catalog.CatalogChangeEvent;
import com.amazon.kindle.content.catalog.CatalogChangeListener;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.CollationCriteria;
import com.amazon.kindle.content.catalog.Credit;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.device.UserStoreEvent;
import com.amazon.kindle.device.UserStoreListener;
import com.amazon.kindle.device.UserStoreService;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferDownloadRequestDesc;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.restricted.webservices.coverart.CoverArtService;
import com.amazon.kindle.restricted.webservices.todo.ToDo;
import com.amazon.kindle.restricted.webservices.todo.ToDoHandler;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.DCMUtils;
import com.amazon.kindle.util.lipc.LipcException;
import com.amazon.kindle.util.lipc.helper.ScannerTarget;
import com.amazon.kindle.util.osgi.ServiceAccessor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One object receives to-do items, transfer status callbacks, catalog changes, user store events
 * and lph notifications for the download it tracks. The per-download state (currentItem, mCDEKey,
 * currentTransfer and the progressive fields) is held in ordinary fields, so a second
 * startDownload on the same instance replaces what the callbacks of the first one read.
 */
public class AudibleToDoHandler implements NotificationListener, CatalogChangeListener,
        UserStoreListener, ContentDownloadHandler, TransferListener, ToDoHandler {
    /**
     * Separator for multi-valued parameter values.
     */
    public static final String COMMA_SEPARATOR = ",";

    /**
     * Key read from a transfer's client-data JSON by getStatusDownloadFormat to tag the recorded
     * metrics with a format.
     */
    private final String DOWNLOAD_FORMAT_KEY = "downloadFormat";

    /**
     * b always returns PRIORITY_LOW (200); c returns DEFAULT_PRIORITY (1150) for AUDI and
     * PRIORITY_HIGH (1400) for AUSP.
     */
    public static final int PRIORITY_LOW = 200;
    public static final int DEFAULT_PRIORITY = 1150;
    public static final int PRIORITY_HIGH = 1400;
    public static final int PRIORITY_MIN = 200;

    public static final int WAIT_TIMEOUT_MS = 120000;  //two minutes.

    private static final String RB_NAME = "com.amazon.audible.sdk.todo.resources.ToDoHandlerResources";
    private static final String APP_ID = "KINDLEAPP:com.lab126.audible";

    /**
     * Bound for ackRetries in postProcessDownload: the post-increment test ackRetries++ < 4 allows
     * a retry while the counter reads 0, 1, 2 and 3, so the fifth failed attempt gives up.
     */
    private static final int MAX_ACK_RETRIES = 4;

    /**
     * The constructor crosses ACTIONS with CDE_TYPES to build validTopics, 3 x 2 = 6 topics; c
     * also depends on CDE_TYPES order, reading index 0 and index 1.
     */
    private static final String[] ACTIONS = new String[] {"DOWNLOAD",
                                                          "REMOVE",
                                                          "CANCEL"};
    private static final String[] CDE_TYPES = new String[] {"AUDI",
                                                            "AUSP"};

    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    private static final String KEY_CDE_KEY = "key";
    private static final String KEY_CDE_TYPE = "type";
    private static final String KEY_URL = "url";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "#text";
    private static final String KEY_FORCED = "forced";
    private static final String KEY_ACTION = "action";
    private static final String ACTION_DOWNLOAD = "DOWNLOAD";
    private static final String ACTION_REMOVE = "REMOVE";
    private static final String ACTION_CANCEL = "CANCEL";

    /**
     * Payload key holding a comma-separated list of transports to exclude; handleItem matches each
     * token against WIFI and WAN.
     */
    private static final String KEY_EXCLUDED_TRANSPORT_METHODS = "excluded_transport_methods";
    private static final String TRANSPORT_WIFI = "WIFI";
    private static final String TRANSPORT_WAN = "WAN";

    /**
     * Starts every key built by buildTransferKey; that key is compared with dbX() of live
     * transfers and indexes both inProgressTransfers and itemsToRemove.
     */
    private static final String TRANSFER_KEY_PREFIX = "ContentTransfer:";
    private static final String AAX_EXTENSION = "aax";

    /**
     * A cdeType equal to this makes buildLocalFilePath add SAMPLE_SUFFIX, so a sample and the full
     * title with the same key get different files.
     */
    private static final String CDE_TYPE_SAMPLE = "AUSP";
    private static final String SAMPLE_SUFFIX = "_sample";

    /**
     * Boolean entry in the transfer's client-data JSON that setReadyToPlay writes; it is rewritten
     * only when the requested value differs.
     */
    private static final String KEY_READY_TO_PLAY = "readyToPlay";

    /**
     * Query parameter handled by appendMembershipValidation for child profiles; its
     * comma-separated value must end up containing MEMBERSHIP_VALUE.
     */
    private static final String RIGHTS_VALIDATIONS_PARAM = "rights_validations";

    private static final String MEMBERSHIP_VALUE = "Membership";

    /**
     * Status text sent with status 2 whenever startDownload finds the content already present,
     * already transferring or present on disk.
     */
    private static final String DUPLICATE_REQUEST_REASON = "duplicateRequest";

    /**
     * Last known listening position in milliseconds, written by the sidecar job and by onEvent and
     * read by the progressive parse job; -1 means none yet, and computeReadyToPlayState returns -1
     * for any negative value.
     */
    private final AtomicLong lphMillis = new AtomicLong(-1);
    /**
     * Set on transfer status 8, cleared on status 3 and by startDownload; while true, the
     * ready-to-play flag is no longer written into the transfer's client data.
     */
    private final AtomicBoolean downloadFinished = new AtomicBoolean(false);
    /**
     * Tri-state used by computeReadyToPlayState and checkAndResetReadyToPlay: -1 unknown (set
     * again by startDownload), 1 after the buffered time passed the listening position, 0 after it
     * fell behind.
     */
    private final AtomicInteger readyToPlayState = new AtomicInteger(-1);

    private static final String CHROME_TITLE = "Audible ToDoHandler";
    /**
     * Display time in milliseconds (5000) passed with every header-bar message by
     * showChromeMessage.
     */
    private static final int CHROME_TIMEOUT_MS = 5 * 1000;

    /**
     * Used when the payload has no priority key and when startDownload receives a negative
     * priority.
     */
    private static final int FALLBACK_PRIORITY = 1150;

    /**
     * Passed with every download request built in startDownload.
     */
    private static final int TRANSFER_RETRY_COUNT = 5;

    /**
     * reportToDoStatus makes at most this many attempts and sleeps RETRY_DELAY_MS after each
     * failure, so a report that never succeeds spends about 10 x 500 = 5000 ms sleeping.
     */
    private static final int WAIT_MAX_ATTEMPTS = 10;
    private static final long RETRY_DELAY_MS = 500;

    // Logging Constants
    private static final Log LOG = Log.getLogger(AudibleToDoHandler.class.getName());
    private static final LogMessage INIT_FAILED_MESSAGE = new LogMessage("HandleAudibleToDoInitFailed", new String[] {"reason"});
    private static final LogMessage HANDLE_TODO_MESSAGE = new LogMessage("HandleAudibleToDo", new String[] {"status", "id", "topic"});
    private static final LogMessage HANDLE_TODO_FAILED_MESSAGE = new LogMessage("HandleAudibleToDoFailed", new String[] {"reason", "id", "topic"});
    private static final LogMessage CONTENT_REMOVAL_FAILED_MESSAGE = new LogMessage(
                                    "HandleContentRemovalFailed", new String[]{ "reason", "id", "cdeKey", "cdeType" });

    private static final LogMessage NULL_ITEM_MESSAGE = new LogMessage("NullItem", null);
    private static final LogMessage UNHANDLED_TOPIC_MESSAGE = new LogMessage("UnhandledTopic", new String[] {"id", "topic" });
    private static final LogMessage UNKNOWN_EXTENSION_MESSAGE = new LogMessage("UnknownExtension", new String[] {"mimeType"});
    private static final LogMessage REPORT_STATUS_ERROR_MESSAGE = new LogMessage("ReportStatusError", null);
    private static final LogMessage CONTENT_EXISTS_MESSAGE = new LogMessage("AudibleContentAlreadyExists", new String[] {"CDEKey", "CDEType"});
    private static final LogMessage SIDECAR_FAILED_MESSAGE = new LogMessage("SidecarDownloadException", new String[] {"format"});
    private static final LogMessage SIDECAR_GENERIC_FAILED_MESSAGE = new LogMessage("SidecarDownloadGenericException", new String[] {"format"});

    /**
     * Created lazily by getDownloadMetrics on first use and then reused for every metric this
     * handler records.
     */
    private DownloadMetrics downloadMetrics;

    // Member Variables
    private static List<String> validTopics;

    /**
     * Keys of transfers that finished downloading and still wait for their catalog entry:
     * postProcessDownload adds the key, releaseTransfer removes it, and startDownload treats a
     * present key as a duplicate request. Only the keys matter; every value put is null.
     */
    private static final Map<String, String> inProgressTransfers =
            Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Pending REMOVE items by transfer key, shared by all instances. handleRemoveItem stores an
     * item when no catalog entry exists yet; startDownload, postProcessDownload and catalogChanged
     * then delete the file instead of keeping it, and handleFileRemoval takes the entry out when
     * it reports success.
     */
    private static final Map<String, ToDoItem> itemsToRemove =
            Collections.synchronizedMap(new HashMap<String, ToDoItem>());

    /**
     * Static and assigned by each constructor; the static reportToDoStatus uses it, so no status
     * can be reported before a handler has been built.
     */
    private static ToDo toDoService;

    /**
     * Item whose status later callbacks report; it is null for downloads started by a(CatalogItem,
     * int) and after a failed transfer, and then those reports are skipped.
     */
    private ToDoItem currentItem;
    private String mCDEKey;
    private String mCDEType;
    private String mTitle;
    private String itemId;
    private String itemTopic;

    /**
     * Whether the current download was requested as forced; forced downloads refresh the cover art.
     */
    private boolean forced = false;

    /**
     * Transfer returned by the latest startDownload; postProcessDownload, releaseTransfer and
     * catalogChanged dereference it, so they need a transfer to have been started on this
     * instance.
     */
    private Transfer currentTransfer;

    private final ServiceAccessor serviceAccessor;
    private final TransferService transferService;
    private final CatalogService catalogService;
    private final HouseholdService mHouseholdService;
    private final ApplicationRegistry applicationRegistry;
    private final UserStoreService mUss;

    /**
     * One counter shared by the three acknowledge and cancel retry paths in postProcessDownload;
     * see MAX_ACK_RETRIES.
     */
    private int ackRetries = 0;

    /**
     * startDownload sets downloadStartTime and clears firstByteTime, status 4 sets firstByteTime,
     * and a value of 0 or less makes the duration derived from it 0 in logDownloadMetrics.
     */
    private long downloadStartTime;
    private long firstByteTime;
    /**
     * Serializes the metric jobs on the thread pool so two recordings of this handler never run at
     * once.
     */
    private final Object metricsLock = new Object();
    /**
     * Length of an existing non-empty file at localFilePath as seen by the sidecar job, 0
     * otherwise; the metric jobs send it along.
     */
    private long sidecarSize;

    /**
     * Guards progressiveFile and its cached values so the parse job, closeProgressiveFile and the
     * ready-to-play reset never interleave.
     */
    private final Object readyLock = new Object();
    /**
     * Lets at most one progressive parse job be queued or running; statuses arriving meanwhile are
     * dropped, not queued.
     */
    private final AtomicBoolean progressiveInProgress = new AtomicBoolean(false);
    private AudibleProgressiveDownloadFile progressiveFile;
    private AudibleNotificationService notificationService;
    /**
     * Keeps registerNotifications and unregisterNotifications from adding or removing the listener
     * twice.
     */
    private boolean listeningToNotifications;
    /**
     * Coalesces lph notifications: while one lph read is queued or running, onEvent drops further
     * events.
     */
    private final AtomicBoolean lphUpdatePending = new AtomicBoolean(false);

    private String progressiveFormat;
    private String progressiveEncoding;
    private String localFilePath;
    private String downloadFormat;
    /**
     * Total duration taken from the progressive file; startDownload resets it to -1 and the parse
     * job fills it once. updateListeningProgress needs it positive to compute a percent.
     */
    private int totalDurationMs;
    /**
     * catalogChanged starts updateListeningProgress only when this is false and sets it true in
     * the same step; a successful catalog update sets it back to false.
     */
    private final AtomicBoolean listeningProgressUpdated = new AtomicBoolean(false);
    /**
     * Set while a sidecar job is queued or running, so downloadSidecar starts only one at a time.
     */
    private final AtomicBoolean sidecarDownloading = new AtomicBoolean(false);
    private long progressiveDuration;

    /**
     * Checked with integer division in processProgressiveDownload: with MV() = 29 and Nd() = 1000,
     * 2900 / 1000 = 2 is below 3, so the file is not parsed yet.
     */
    private static final long MIN_BUFFERED_PERCENT = 3;

    /**
     * Helper class store the outcome from  buildRequesterData.
     */
    static class RequesterData {
        /**
         * URL to download from and the auth method name for the transfer request: "tokenAuth" goes
         * with the fallback URL, an empty string with a CDS URL.
         */
        private final String url;
        private final String auth;

        RequesterData(String url, String auth) {
            this.url = url;
            this.auth = auth;
        }

        String getUrl() {
            return url;
        }

        String getAuth() {
            return auth;
        }

        @Override
        public String toString() {
            return "RequesterData{" +
                    "url='" + url + '\'' +
                    ", auth='" + auth + '\'' +
                    '}';
        }
    }

    /**
     * Instantiates a new toDo handler and looks up the services it needs.
     * @param serviceAccessor Service accessor to use for handling ToDo items.
     */
    public AudibleToDoHandler(final ServiceAccessor serviceAccessor) {
        // Each required service is looked up in turn; the first one missing is logged with its
        // reason and ends construction with a RuntimeException, so a built handler holds all
        // seven.
        this.serviceAccessor = serviceAccessor;
        toDoService = (ToDo)this.serviceAccessor.getService(ToDo.class);
        if (toDoService == null) {
            final String errorMsg = "ToDo not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "toDoNotLoaded" }, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        //Get a transfer service for requests.
        transferService = (TransferService)this.serviceAccessor.getService(TransferService.class);
        if (transferService == null) {
            final String errorMsg = "TransferService not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "transferServiceNotLoaded" }, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        catalogService = (CatalogService)this.serviceAccessor.getService(CatalogService.class);
        if (catalogService == null) {
            final String errorMsg = "CatalogService not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "catalogServiceNotLoaded" }, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        mHouseholdService = (HouseholdService)this.serviceAccessor.getService(HouseholdService.class);
        if (mHouseholdService == null) {
            final String errorMsg = "HouseholdService not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "householdServiceNotLoaded" }, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        applicationRegistry = (ApplicationRegistry)this.serviceAccessor.getService(ApplicationRegistry.class);
        if (applicationRegistry == null) {
            final String errorMsg = "ApplicationRegistry not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "applicationRegistryNotLoaded" }, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        mUss = (UserStoreService)this.serviceAccessor.getService(UserStoreService.class);
        if (mUss == null) {
            final String errorMsg = "User store service not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "userStoreServiceNotLoaded" }, errorMsg);
            throw new RuntimeException("UserStoreService not loaded");
        }

        notificationService =
                (AudibleNotificationService)this.serviceAccessor.getService(AudibleNotificationService.class);
        if (notificationService == null) {
            final String errorMsg = "AudibleNotificationService not loaded";
            LOG.error(INIT_FAILED_MESSAGE, new String[]{ "AudibleNotificationServiceNotLoaded" }, errorMsg);
            throw new RuntimeException(errorMsg);
        }

        // validTopics is static, so every new handler rebuilds the shared list; it ends up with
        // six lower-cased topics such as legacy.download.audi and legacy.cancel.ausp, which
        // handleItem compares after lower-casing the incoming topic.
        validTopics = new LinkedList<String>();
        StringBuilder topic = new StringBuilder();

        /**
         * Add all the valid topics based on the ACTIONS and CDE_TYPES defined.
         */
        for (String action : ACTIONS) {
            for (String cdeType : CDE_TYPES) {
                topic.append("legacy.").append(action).append('.').append(cdeType);
                validTopics.add(topic.toString().toLowerCase(Locale.US));
                // Clearing the builder lets it be reused; without this each topic would carry the
                // previous ones as a prefix.
                topic.setLength(0);
            }
        }
    }

    /**
     * Reports status of a ToDo item to the server.
     * @param todoItem ToDo to report status.
     * @param statusCode integer returned for reporting the status of the ToDo item.
     * @param statusClientText return text of the ToDo Item.
     * @return true if the status was reported correctly, false otherwise.
     */
    private static boolean reportToDoStatus(ToDoItem todoItem, int statusCode, String statusClientText) {
        // A null item is never reported and yields false; startDownload relies on this where it
        // reports for an item that may be null.
        if (todoItem == null) {
            return false;
        }
        boolean success = false;
        int attempts = WAIT_MAX_ATTEMPTS;

        while (!success && attempts > 0) {
            success = toDoService.a(todoItem, statusCode, statusClientText);

            if (!success) {
                attempts--;

                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ex) {
                    LOG.error(REPORT_STATUS_ERROR_MESSAGE, null, ex.getMessage());
                }
            }
        }

        return success;
    }

    /**
     * Helper method to build local file path from the CDE Data
     * @param title Title for the content
     * @param cdeKey CDE key
     * @param cdeType CDE Type
     * @param extension file extension
     * @return local file Path
     */
    private static String buildLocalFilePath(String title, String cdeKey, String cdeType, String extension) {
        // All four inputs must be non-empty: an empty string throws NullPointerException just as
        // null does.
        if ( StringUtil.isNullOrEmpty(title)
                || StringUtil.isNullOrEmpty(cdeKey)
                || StringUtil.isNullOrEmpty(extension)
                || StringUtil.isNullOrEmpty(cdeType) ) {
            throw new NullPointerException("No parameters may be null");
        }
        // Worked example: title "My Book, Vol; 1", key K1 and type AUDI give
        // "My_Book__Vol__1_K1.aax" before sanitizeFileName, placed under the directory from
        // getAudibleDirectory; type AUSP gives "My_Book__Vol__1_K1_sample.aax".
        String fileTitle = title.replace(' ', '_').replace(',', '_').replace(';', '_');
        StringBuilder bareFileName = new StringBuilder(fileTitle);
        bareFileName.append('_').append(cdeKey);

        //If type is for sample, add a suffix
        if (cdeType.equals(CDE_TYPE_SAMPLE)) {
            bareFileName.append(SAMPLE_SUFFIX);
        }

        bareFileName.append('.').append(extension);

        StringBuilder localPath = new StringBuilder(AudibleSdkUtil.getAudibleDirectory());
        localPath.append(File.separatorChar);
        localPath.append(FileNameUtil.sanitizeFileName(bareFileName.toString()));
        return localPath.toString();
    }

    /**
     * Helper method to remove the file for CDE Data
     * @param file File to be deleted
     * @param title title of the content
     * @param cdeKey CDE key
     * @param cdeType CDE type
     * @param transferKey transfer key
     * @param todoItem ToDoItem
     * @return true if remove success other wise false
     */
    private static boolean handleFileRemoval(File file, String title, String cdeKey, String cdeType, String transferKey,
                                          ToDoItem todoItem) {
        // A null file skips deletion and goes straight to the success path; a file that cannot be
        // deleted, including one that no longer exists, takes the failure path.
        boolean result = true;
        //If there was an aax file try to remove it
        if (file != null && !file.delete()) {
            LOG.error(CONTENT_REMOVAL_FAILED_MESSAGE, new String[]{ "CannotDeleteFile",
                    todoItem != null ? todoItem.getId() : null, cdeKey, cdeType }, "Failed to delete File during REMOVE request.");

            //Attempt to get the polling todo item
            ToDoItem pollingItem = itemsToRemove.get(transferKey);
            // On failure a pending REMOVE item for the key takes precedence over the passed item,
            // so status 201 goes to only one of them; the pending entry stays in itemsToRemove.
            if(pollingItem != null) {
                //If we were successful getting that item, report failure.
                reportToDoStatus(pollingItem, 201,
                        "unableToDeleteContent");
            }
            else if(todoItem != null) {
                //If we were able to get the passed in item, report that failed to the server, once.
                reportToDoStatus(todoItem, 201,
                        "unableToDeleteContent");
            }
            else {
                LOG.error(CONTENT_REMOVAL_FAILED_MESSAGE, new String[]{ "KeyNotFound",
                        null, cdeKey, cdeType }, "No ToDoItem to report failure to delete file to server.");
            }
            result = false;
        }
        else {
            //Attempt to remove the polling item from the items map and report success to the server
            ToDoItem removedItem = itemsToRemove.remove(transferKey);
            // On success the pending entry leaves the map, so later downloads of the key are no
            // longer diverted to removal. Status 1 goes to the removed pending item if there was
            // one, otherwise to the passed item; with neither, the result is false.
            if(removedItem == null) {
                if(todoItem != null) {
                    //If we weren't able to remove from the map but we have a ToDoItem, report success
                    LOG.warning(CONTENT_REMOVAL_FAILED_MESSAGE, new String[]{ "KeyNotFound",
                            todoItem.getId(), cdeKey, cdeType },
                                "Entry removal from ITEMS_TO_REMOVE map failed even though Key was " +
                                "found with containsKey");
                    reportToDoStatus(todoItem, 1, "contentRemovedSuccess");
                }
                else {
                    LOG.error(CONTENT_REMOVAL_FAILED_MESSAGE,
                            new String[]{ "KeyNotFound", null, cdeKey, cdeType },
                                "Entry removal from ITEMS_TO_REMOVE map failed, cannot report " +
                                "successful removal back to server");
                    result = false;
                }
            }
            else {
                //If we were successful getting that item, report success.
                LOG.info(HANDLE_TODO_MESSAGE, new String[] {"success", removedItem.getId(), removedItem.getTopic()},
                        "Successfully removed content from device");
                reportToDoStatus(removedItem, 1, "contentRemovedSuccess");
            }
        }
        return result;
    }

    @Override
    /**
     * ToDoHandler implementation.
     */
    public boolean handleItem(ToDoItem todo) {
        // currentItem is replaced before the null check, so a null item also clears it.
        currentItem = todo;

        if (todo == null) {
            LOG.error(NULL_ITEM_MESSAGE, null, "Null ToDo item");
            return false;
        }

        itemId = todo.getId();
        itemTopic = todo.getTopic();

        // The topic's lower-cased form must be one of the six validTopics; any other topic is
        // answered with status 103.
        if (!validTopics.contains(itemTopic.toLowerCase(Locale.US))) {
            LOG.error(UNHANDLED_TOPIC_MESSAGE, new String[] {itemId, itemTopic}, null);
            reportToDoStatus(todo, 103,
                    "UnhandledTopic");
            return false;
        }
        if (Log.isDebugEnabled()) {
            LOG.info(HANDLE_TODO_MESSAGE, new String[] {"starting", itemId, itemTopic}, null);
        }
        JSONObject payload = null;
        // A missing payload, and text for which JSONValue.parse returns null, both end with status
        // 101 and NullPayload.
        if (todo.getPayload() != null) {
            payload = (JSONObject)JSONValue.parse(todo.getPayload());
        }
        if (payload == null) {
            final String reason = "NullPayload";
            LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] { reason, itemId, itemTopic }, "Null playload");
            reportToDoStatus(todo, 101, reason);
            return false;
        }

        mCDEKey = (String) payload.get(KEY_CDE_KEY);
        mCDEType = (String) payload.get(KEY_CDE_TYPE);

        String action = (String) payload.get(KEY_ACTION);
        // Matching uses contains on the upper-cased action and tests DOWNLOAD first, so
        // "download_audi" and "Download" both start a download; a value holding none of the three
        // words gets status 101 with unknownAction.
        if (action != null) {

            // Just represent the valid actions as constants and convert the incoming
            // action to uppercase:
            // Note: The following lines of code make the assumption that REMOVE will not be contained
            // in "CANCEL", and vice-versa
            action = action.toUpperCase(Locale.US);
            if (action.contains(ACTION_DOWNLOAD)) {
                String url = (String) payload.get(KEY_URL);
                int priority = FALLBACK_PRIORITY;
                if (payload.containsKey(KEY_PRIORITY)) {
                    // The priority must be a decimal string; anything else makes parseInt throw
                    // NumberFormatException out of handleItem before any status is reported.
                    priority = Integer.parseInt((String) payload.get(KEY_PRIORITY));
                }
                mTitle = (String) payload.get(KEY_TITLE);
                if (mTitle == null) {
                    mTitle = (String) payload.get(KEY_TEXT);  // Use the TEXT value as the title
                    if (mTitle == null) {
                        mTitle = (String) ResourceBundle.getBundle(RB_NAME).getObject("todo.default.title");
                    }
                }

                // Boolean.valueOf is true only for "true" in any case, so a missing key gives
                // false. The field is set, not only passed on, because postProcessDownload reads
                // it after the transfer.
                forced = Boolean.valueOf((String) payload.get(KEY_FORCED));

                /**
                 * Transports that must not be used for this item's download request.
                 */
                List<Integer> excludedTransportMethods = null;
                final String excludeTransports = (String) payload.get(KEY_EXCLUDED_TRANSPORT_METHODS);

                // Worked example: "wan,wifi" gives [1, 2]; tokens other than WAN or WIFI, compared
                // case-insensitively, are ignored, and startDownload adds 1 anyway.
                if (excludeTransports != null) {
                    String[] excludedMethods = StringUtil.split(excludeTransports, ',');
                    if (excludedMethods.length > 0) {
                        excludedTransportMethods = new ArrayList<Integer>();
                    }
                    for (String method : excludedMethods) {
                        if (method.equalsIgnoreCase(TRANSPORT_WAN)) {
                            excludedTransportMethods.add(
                                    Integer.valueOf(1));
                        } else if (method.equalsIgnoreCase(TRANSPORT_WIFI)) {
                            excludedTransportMethods.add(
                                    Integer.valueOf(2));
                        }
                    }
                }

                // archived is false and immediate true here, so a URL that startDownload has to
                // build carries the catalog version when one exists.
                return startDownload(todo, mCDEKey, mCDEType,  url, priority, mTitle,
                                     false, forced, true, excludedTransportMethods);
            }
            else if (action.contains(ACTION_REMOVE)) {
                return handleRemoveItem(todo, mCDEKey, mCDEType);
            } else if (action.contains(ACTION_CANCEL)) {
                return cancelTransfer(todo, mCDEKey, mCDEType, true);
            }
            else {
                final String reason = "unknownAction";
                LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] {reason, itemId, itemTopic}, null);

                reportToDoStatus(todo, 101, reason);
                return false;
            }
        }
        else {
            final String reason = "nullAction";
            LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] {reason, itemId, itemTopic}, null);

            reportToDoStatus(todo, 101, reason);
            return false;
        }
    }


    /**
     * @return Physical download format from metadata service
     */
    private String getDownloadFormat(final String cdeKey) {

        // Returns null when the metadata service is missing; startDownload then stops without
        // reporting any status.
        AudibleMetadataService audibleMetadataService = (AudibleMetadataService)
                serviceAccessor.getService(AudibleMetadataService.class);

        if (audibleMetadataService == null) {
            LOG.error("AudibleMetadataService is null");
            return null;
        }

        return audibleMetadataService.selectPreferredDownloadFormat(audibleMetadataService.getPersistentProduct(cdeKey));
    }


    /**
     * Downloads the sidecar file
     */
    private void downloadSidecar(final String mDownloadFormat) {

        // only need to make a single call to check and download
        if(sidecarDownloading.getAndSet(true)) {
            return;
        }

        // Reached only by the call that set sidecarDownloading from false to true; the job clears
        // the flag at its end.
        ThreadPool.getInstance().submit(() -> {
            final long downloadStartFileTime = System.currentTimeMillis();

            boolean isNewFileDownload = false;
            String exception = null;

            // mCDEKey, mCDEType and localFilePath are read when the job runs, so startDownload
            // must assign them before calling this method.
            File f = new File(localFilePath);
            // An existing non-empty file is taken as present, skips the download and supplies
            // sidecarSize.
            if (f.exists() && f.length() != 0) {
                sidecarSize = f.length();
            } else {
                sidecarSize = 0;

                try {

                    AnnotationsUpdater sidecarDownloader = new AnnotationsUpdater();
                    // Either kind of failure is logged and its message kept for the metrics; the
                    // job still goes on to read the lph.
                    sidecarDownloader.updateAnnotations(mCDEKey, mCDEType, mDownloadFormat,
                    		AudibleSdkUtil.getDefaultVersion(), true);
                    isNewFileDownload = true;

                } catch (AnnotationsUpdaterException ex) {
                    LOG.warning(SIDECAR_FAILED_MESSAGE, new String[] { mDownloadFormat },
                            "Cannot download sidecar", ex);
                    exception = ex.getMessage();
                } catch (Exception ex) {
                    LOG.warning(SIDECAR_GENERIC_FAILED_MESSAGE, new String[] { mDownloadFormat },
                            "Cannot download sidecar", ex);
                    exception = ex.getMessage();
                }
            }

            // The position read after the sidecar step is stored in lphMillis for the
            // ready-to-play check in the parse job.
            final long lph = AudibleSdkUtil.getLphPosition(mCDEKey);

            lphMillis.set(lph);

            LOG.info("Download of " + mCDEKey + ": lph after downloading sidecar - " + lph);

            if (sidecarSize > 0) {
                final long elapsedTime = System.currentTimeMillis() - downloadStartFileTime;
                getDownloadMetrics().recordSidecarDownload(mCDEKey, isNewFileDownload, elapsedTime, exception, lph);
            }

            sidecarDownloading.set(false);

        }, "checkAndDownloadSidecar");
    }


    /**
     * Registers for the two lph event types at most once; the flag makes repeated calls do
     * nothing.
     */
    private void registerNotifications() {
        if (listeningToNotifications) {
            return;
        }

        notificationService.addListener(this, EventType.REMOTE_LPH_AVAILABLE, EventType.LOCAL_LPH_CHANGED);
        listeningToNotifications = true;
    }

    private void unregisterNotifications() {
        if (!listeningToNotifications) {
            return;
        }

        notificationService.removeListener(this, EventType.REMOTE_LPH_AVAILABLE, EventType.LOCAL_LPH_CHANGED);
        listeningToNotifications = false;
    }


    /**
     * Download path shared by handleItem and a(CatalogItem, int). In order it diverts to removal
     * if a REMOVE is pending, stops on duplicates, lets the scanner find an uncataloged file,
     * builds URL and headers, selects the format, resolves URL and auth, starts the sidecar job,
     * resets ready-to-play state and listeners, and hands the request to the transfer service.
     * Returns true when a transfer starts or the content counts as present.
     */
    private boolean startDownload(ToDoItem item, String cdeKey, String cdeType, String url,
                                int priority, String title, boolean archived, boolean forced,
                                boolean immediate,
                                List<Integer> forcedTransportMethods) {

        if (item == null) {
            currentItem = null;
            itemId = cdeKey;
            itemTopic = "download";
        }

        mCDEKey = cdeKey;
        mCDEType = cdeType;
        mTitle = title;
        // Only a non-archived entry counts as existing content; the archived entry is fetched
        // later just for metadata.
        CatalogEntry existing = findCatalogEntry(cdeKey, cdeType, false/*isArchived*/);

        String transferKey = buildTransferKey(cdeKey, cdeType);

        // A pending REMOVE for this key wins over the download: the cataloged file, if any, is
        // deleted and the pending item answered instead.
        if (itemsToRemove.containsKey(transferKey)) {
            File file = null;
            if (existing != null) {
                if (existing.getLocation() != null) {
                    file = new File(existing.getLocation());
                }
            }
            return handleFileRemoval(file, mTitle, cdeKey, cdeType, transferKey, item);
        }

        /* If the content is already available, then don't start anoher
         * download unless required by forced flag.
         */
        if (!forced && (existing != null || hasActiveTransfer(transferKey) ||
                                            inProgressTransfers.containsKey(transferKey))) {
            // Unless forced, a catalog entry, a live transfer with the same key or a key still in
            // inProgressTransfers makes this a duplicate; it returns true and reports status 2
            // when an item exists, except when the catalog entry points to a file that is gone.
            String statusText = DUPLICATE_REQUEST_REASON;

            //If the transfer exists, just report success
            if (existing != null && existing.getLocation() != null) {
                File existingFile = new File(existing.getLocation());
                if (existingFile.exists()) {
                    if (item != null) {
                        reportToDoStatus(item, 2, statusText);
                    }
                }
            } else if (item != null) {
                reportToDoStatus(item, 2, statusText);
            }
            LOG.info(HANDLE_TODO_MESSAGE, new String[] {statusText, itemId, itemTopic}, null);
            return true;
        }
        else if (existing == null && !forced) {

            // If the content file already exists but is not in the catalog,
            // trigger the scanner to discover it.
            String audioBookPath = DCMUtils.getContentPathIfExists(cdeKey, cdeType);
            // Reached only when the catalog has no entry and the request is not forced; a file
            // already at the content path is handed to the scanner instead of being downloaded
            // again.
            if (StringUtil.wG(audioBookPath) && FileUtils.fileExists(audioBookPath)) {
                LOG.info(CONTENT_EXISTS_MESSAGE, new String[] { cdeKey, cdeType },
                                                "Audible Content already exists, trigger scanner");
                triggerScanner(audioBookPath);

                // item may be null here; reportToDoStatus then returns false and nothing is sent.
                reportToDoStatus(item, 2, DUPLICATE_REQUEST_REASON);
                return true;
            }
        }

        // SystemServices is used without a null check; only a missing URL builder is handled, with
        // status 201.
        SystemServices systemServices = (SystemServices) serviceAccessor.getService(SystemServices.class);
        URLBuilder builder = systemServices.getURLBuilder();

        if (builder == null) {
            final String error = "urlBuilderNotLoaded";
            LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[]{ error, itemId, itemTopic }, "URLBuilder not loaded");
            reportToDoStatus(item, 201, error);
            return false;
        }

        // The metric clocks restart here, before the transfer exists, so totalDownloadTime also
        // covers the format and CDS lookups below.
        firstByteTime = 0;
        downloadStartTime = System.currentTimeMillis();


        // Without a payload URL one is built from key, type, archived flag and, for immediate
        // requests, the catalog version; a given URL only gets the global parameters appended.
        if (url == null) {
            String version = null;
            if (existing != null && existing instanceof CatalogItem) {
                version = ((CatalogItem)existing).getVersion();
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("key", cdeKey);
            params.put("type", cdeType);
            params.put("version", immediate && version != null ? version : null);
            params.put("is_archived_items", archived ? "1" : "0");
            params.put("todoItemReferenceId", null);
            url = builder.getUrl("cmd.get.content", params).toString();
        }
        else {
            url = builder.appendGlobalParamsToUrl(url);
        }

        LOG.info(new LogMessage("HandleAudibleToDo", new String[] {"status", "id", "topic", "url"}),
                 new String[] { "cdeUrlGenerated", itemId, itemTopic, url }, null);

        Map<String, String> headerMap = builder.getAllAmazonHeaders();
        if (null == headerMap) {
            headerMap = new HashMap<String, String>();
        }

        // Ensure priority is valid before handing off to transferService
        if (priority < 0) {
            priority = FALLBACK_PRIORITY;
        }

        //Setup the file Path from the title
        localFilePath = buildLocalFilePath(mTitle, mCDEKey, mCDEType, AAX_EXTENSION);

        // Invalidate total duration
        totalDurationMs = -1;
        // Together with the duration reset above, this lets the next catalogChanged run
        // updateListeningProgress for this download without values left from an earlier one.
        listeningProgressUpdated.set(false);

        // The same app id goes into every request header and into the CDS lookup in
        // buildRequesterData.
        headerMap.put("x-kn-appID", APP_ID);
        String localeString = null;
        String locale = null;
        String author = null;
        String publicationDate = null;

        // Collation title, language, first credit name and publication date come from the archived
        // catalog entry when there is one; otherwise they stay null and buildMetadataJson stores
        // them that way.
        CatalogEntry archivedItem = findCatalogEntry(cdeKey, cdeType, true/*isArchived*/);

        //If archived Item is setup with data use it.
        if (archivedItem != null) {
            LString[] titles = archivedItem.getTitles();
            if (titles != null && titles.length > 0 && titles[0] != null) {
                localeString = titles[0].biz();
                locale = titles[0].getLanguage();
            }

            Credit[] credits = archivedItem.getCredits();
            if (credits != null && credits.length > 0 && credits[0] != null && credits[0].getName() != null) {
                author = credits[0].getName().biy();
            }

            // A missing publication date becomes an empty string rather than null.
            publicationDate = Optional.ofNullable(((CatalogItem)archivedItem).getPublicationDate()).map(Date::toString).orElse("");

            LOG.info(new LogMessage("HandleAudibleToDo", new String[] {"status", "id", "topic", "archivedEntry"}),
                     new String[] { "archivedEntry", itemId, itemTopic, archivedItem.toString() }, null);
        }

        // Kept in a field because buildRequesterData and logReadyToPlayMetrics read it; it must be
        // set before buildRequesterData runs.
        downloadFormat = getDownloadFormat(cdeKey);

        if (downloadFormat == null) {
            final String reason = "Unable to retrieve valid getDownloadFormat";
            LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] { "unableToCreateTransfer",
                    itemId, itemTopic }, reason);

            /*
             * No status is reported back to the server in this case.
             */
            return false;
        }

        /*
         * Replaces the url with the CDS url when one is available.
         * If the CDS url is empty, fall back to the original url with the tokenAuth auth method.
         */
        RequesterData requesterData = buildRequesterData(url, headerMap, cdeKey);
        String validUrl = requesterData.getUrl();
        String auth = requesterData.getAuth();
        LOG.info(new LogMessage("HandleAudibleToDo", new String[] {"status", "id", "topic", "RequesterData"}),
                new String[] { "urlGenerated", itemId, itemTopic, requesterData.toString() }, null);

        // Runs in the background and does not delay the transfer; its job reads localFilePath,
        // assigned above, and its lph feeds the ready-to-play check once available.
        downloadSidecar(downloadFormat);

        // Unregistering before registering leaves exactly one registration whatever state the
        // previous download left.
        readyToPlayState.set(-1);
        unregisterNotifications();
        registerNotifications();

        /**
         * Downloads via WAN are always excluded, in addition to any transports
         * already excluded in forcedTransportMethods.
         */
        if (forcedTransportMethods == null) {
            forcedTransportMethods = new ArrayList<Integer>();
        }

        // Value 1 is what handleItem maps WAN to, so every request excludes WAN; a list that
        // already has 1 gets no duplicate. The caller's list object itself is changed.
        if(!forcedTransportMethods.contains(Integer.valueOf(1))) {
            forcedTransportMethods.add(Integer.valueOf(1));
        }

        // Cleared before the transfer starts so early status callbacks may write the ready-to-play
        // flag.
        downloadFinished.set(false);

        String metadataString = null;

        // A thumbnail location is included only from an archived entry that is a CatalogItem.
        final String thumbnailLocation = archivedItem instanceof CatalogItem ? archivedItem.getThumbnailLocation() : null;
        //Build the info for metadata Json string to build a CatalogItem
        metadataString = buildMetadataJson(cdeKey, cdeType, mTitle,
                                           localeString, locale, author, publicationDate, downloadFormat,
                                           thumbnailLocation);

        // This handler is passed as the listener, so onTransferStatus receives this transfer's
        // statuses; the transfer key and metadata JSON travel with the request.
        TransferDownloadRequestDesc request =
                new TransferDownloadRequestDesc(validUrl, auth, localFilePath,
                                                priority, null, headerMap,
                                                forcedTransportMethods, transferKey, metadataString,
                                                TRANSFER_RETRY_COUNT, this, 0, null, true, true);
        currentTransfer = transferService.startTransfer(request);

        // A null transfer reports status 200 when an item exists and records a create-failure
        // metric; on success the started message appears only while Wi-Fi is connected.
        if (currentTransfer == null) {
            final String failedReason = "unableToCreateTransfer";
            LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] { failedReason, itemId, itemTopic },
                                    "Download transfer request failed");

            if (item != null) {
                reportToDoStatus(item, 200, failedReason);
            }

            logCreateTransferFailed(downloadFormat, priority);

            return false;
        } else {
            notifyDownloadStarted();
        }

        LOG.info(HANDLE_TODO_MESSAGE, new String[] {"downloading", itemId, itemTopic}, null);

        logDownloadStarted(downloadFormat, priority);

        return true;
    }

    private void triggerScanner(String filePath) {
        if (StringUtil.wG(filePath)) {
            try {
                // Setting the reScanFile property on a ScannerTarget is how the scan of this one
                // path is triggered; a LipcException is logged with its error code and otherwise
                // ignored.
                ScannerTarget st = new ScannerTarget();
                st.setProperty("reScanFile", filePath);
            } catch (LipcException le) {
                LOG.warning(Log.fMT, new String[]{Integer.toString(le.getErrorCode())}, "Invoke scanner failed.", le);
            }
        }
    }

    /**
     * Builds the url and auth method to use for the download request.
     */
    RequesterData buildRequesterData(String url, Map<String, String> headerMap, String cdeKey) {
        // Reads the downloadFormat field, so startDownload assigns it first. After trimming, a
        // null CDS URL and one of only whitespace both count as empty.
        final CdsUrlHelper cdsUrlHelper = new CdsUrlHelper(getDownloadMetrics());

        //Gets the CDS content url for this item
        String cdsUrl = cdsUrlHelper.getCdsUrl(APP_ID, headerMap, cdeKey, downloadFormat);

        cdsUrl = Optional.ofNullable(cdsUrl).map(String::trim).orElse("");

        if (StringUtil.isNullOrEmpty(cdsUrl)) {
            LOG.warning(new LogMessage("GetRequesterData", new String[]{"status", "id", "topic", "cdeKey"}),
                    new String[]{"cdsUrlIsEmpty", itemId, itemTopic, cdeKey},
                    "CDS url is empty");
            return new RequesterData(url, "tokenAuth");
        }

        LOG.info(new LogMessage("GetRequesterData", new String[]{"status", "id", "topic", "cdsUrl"}),
                new String[]{"cdsUrlIsValid", itemId, itemTopic, cdsUrl},
                "CDS url is valid");

        // Only a child profile gets the membership parameter; every other profile uses the CDS URL
        // unchanged with an empty auth.
        if (!HouseholdUtils.isChildProfile(mHouseholdService.getActiveProfile())) {
            LOG.info(new LogMessage("GetRequesterData", new String[]{"status", "id", "topic"}),
                    new String[]{"childProfileCheck", itemId, itemTopic},
                    "Profile is not of a child");
            return new RequesterData(cdsUrl, "");
        }

        /*
         * Appends "rights_validations"="Membership" query param value.
         * If url doesn't have this key, it will be added.
         * If url is having this query param, then its value will be checked for "Membership".
         * If key has not "Membership" it will be appended.
         * Else nothing will be executed.
         */
        final String rightsValidationUrl = appendMembershipValidation(cdsUrl);

        LOG.info(new LogMessage("GetRequesterData", new String[]{"status", "id", "topic", "urlWithMembershipValidation"}),
                new String[]{"cdsUrlWithValidationsIsValid", itemId, itemTopic, rightsValidationUrl},
                "CDS url is valid");

        /*
         * Child profiles use the url with membership validation and no auth method.
         */
        return new RequesterData(rightsValidationUrl, "");
    }

    /**
     * Appends "rights_validations"="Membership" query param value to the cdsUrl given.
     * If cdsUrl doesn't have this key, it will be added.
     * If cdsUrl is having this query param, then its value will be checked for "Membership".
     * If key has not "Membership" it will be appended.
     * Else nothing will be executed.
     * @param cdsUrl url to update
     * @return updated URL
     */
    static String appendMembershipValidation(String cdsUrl) {

        // Rejects null or empty input; URI.create also throws IllegalArgumentException for text
        // that is not a valid URI.
        if (StringUtils.isNullOrEmpty(cdsUrl)) {
            throw new IllegalArgumentException("Url cannot be null or empty");
        }

        final URI uri = URI.create(cdsUrl);
        final Map<String, String> queryParamValuePairs = URIUtility.getQueryParameters(uri);
        final String rightsValidations = queryParamValuePairs.get(RIGHTS_VALIDATIONS_PARAM);

        final String validationParamEqualTo = RIGHTS_VALIDATIONS_PARAM + '=';

        final String urlToBeUsed;

        if (rightsValidations != null) {
            //if a given key RIGHTS_VALIDATIONS_PARAM already exists in query param, its value is checked for Membership
            LOG.info(new LogMessage("HandleAudibleToDo", new String[]{"status", "urlWithRightsValidation"}),
                    new String[]{"cdsUrlWithRightsValidationsIsValid", cdsUrl},
                    "CDS url contains rights_validations");
            // Values are split on commas and matched exactly, so "membership" in lower case does
            // not count.
            final List<String> listValidations = Arrays.asList(rightsValidations.split(COMMA_SEPARATOR));
            if (listValidations.contains(MEMBERSHIP_VALUE)) {
                urlToBeUsed = cdsUrl;
            } else {
                // The replace inserts Membership right after every occurrence of
                // rights_validations=, so ?rights_validations=Device becomes
                // ?rights_validations=Membership,Device; if the parsed value is empty, no comma is
                // added.
                urlToBeUsed = cdsUrl.replace(validationParamEqualTo, validationParamEqualTo + MEMBERSHIP_VALUE + (StringUtils.isNullOrEmpty(rightsValidations) ? "" : COMMA_SEPARATOR) );
            }
        } else {
            //if a given key RIGHTS_VALIDATIONS_PARAM does not exist in query param, it will be appended.
            LOG.info(new LogMessage("HandleAudibleToDo", new String[]{"status", "urlWithoutRightsValidation"}),
                    new String[]{"cdsUrlWithoutRightsValidationsIsValid", cdsUrl},
                    "CDS url does not contain rights_validations");
            final StringBuilder cdsUrlBuilder = new StringBuilder(cdsUrl);
            if (queryParamValuePairs.size() <= 0) {
                cdsUrlBuilder.append(cdsUrl.indexOf('?') < 0 ? '?' : "");
            } else {
                cdsUrlBuilder.append('&');
            }
            cdsUrlBuilder.append(validationParamEqualTo).append(MEMBERSHIP_VALUE);
            urlToBeUsed = cdsUrlBuilder.toString();
        }
        return urlToBeUsed;
    }

    private Wireless getWireless() {
        // Looks the service up on every call; a missing service throws RuntimeException, which
        // propagates through notifyDownloadStarted to its caller.
        Wireless wireless = null;
        if (wireless == null) {
            wireless = (Wireless)Framework.getService(Wireless.class);
            if (wireless == null) {
                final String errorMsg = "Cannot get Wireless";
                LOG.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }
        }
        return wireless;
    }

    private boolean handleRemoveItem(ToDoItem todoItem, String cdeKey, String cdeType) {
        // Any running transfer for the key is cancelled first with forCancel false, so no status
        // is reported for that step, though the delete message is still shown.
        cancelTransfer(todoItem, cdeKey, cdeType, false);

        // While the user store is unavailable the removal waits: this handler is passed to mUss.a,
        // and a(UserStoreEvent) reruns removal with currentItem and the key fields once the event
        // state is 0. The item counts as handled.
        if (!mUss.isAvailable()) {
            LOG.info(HANDLE_TODO_MESSAGE, new String[] { "pendingRemoval", itemId, itemTopic },
                    "user store not available");
            mUss.a(this);
            return true;
        }

        CatalogEntry removeEntry = findCatalogEntry(cdeKey, cdeType, false /*isArchived*/);

        String transferKey = buildTransferKey(cdeKey, cdeType);

        //If content does not exist, keep the item in the removal map and report success
        //if an item was already waiting there
        if (removeEntry == null) {
            // With no catalog entry the item is parked under its transfer key; status 1 with
            // contentNotFoundSuccess is sent only when put replaced an earlier item for that key,
            // and the earlier item gets no status here.
            if(itemsToRemove.put(transferKey, todoItem) != null) {
                LOG.info(HANDLE_TODO_MESSAGE, new String[] {"success", itemId, itemTopic},
                        "Handling successful, no content to remove");
                reportToDoStatus(todoItem, 1, "contentNotFoundSuccess");
            }
            return true;
        }

        // The catalog entry and annotations are removed in the background, with the removal metric
        // recorded in the callback, alongside the file deletion below.
        AudibleSdkUtil.removeItemAndAnnotationsAsync(cdeKey, () -> {
            LOG.info("handleRemoveItem: Done");

            getDownloadMetrics().reportRemoveAudiobook(cdeKey);
        });

        //If content exists, remove its file.
        File aaxFile = new File(removeEntry.getLocation());
        // A missing file is only logged here; File.delete then fails and handleFileRemoval reports
        // status 201.
        if (aaxFile == null || !aaxFile.exists()) {
            LOG.error(CONTENT_REMOVAL_FAILED_MESSAGE, new String[]{ "CannotFindFile",
                    (currentItem != null ? currentItem.getId() : null), mCDEKey, mCDEType }, "Failed to delete File during REMOVE request.");
        }

        // The key fields, set from the same payload by handleItem or kept for the user-store
        // retry, name the item in logs and reports.
        return handleFileRemoval(aaxFile, mTitle, mCDEKey, mCDEType, transferKey, todoItem);
    }

    private boolean cancelTransfer(ToDoItem todoItem, String cdeKey, String cdeType, boolean forCancel) {
        String transferKey = buildTransferKey(cdeKey, cdeType);
        // Only the first transfer whose dbX() equals the key is cancelled; when none matches, the
        // method still shows DELETE_SUCCESS and, for a CANCEL item, reports status 1.
        Collection<Transfer> transfers = (Collection<Transfer>) (Collection) transferService.getTransfers().values();
        Iterator<Transfer> outer = transfers.iterator();
        while (outer.hasNext()) {
            Transfer transfer = (Transfer)outer.next();
            if (transfer != null) {
                if (transferKey.equals(transfer.dbX())) {
                    // A failed cancel returns false at once and skips the message; status 201 is
                    // sent only for a CANCEL item, not when called from handleRemoveItem.
                    if(!transferService.cancelTransfer(transfer)) {
                        LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] { "unableToDeleteContent",
                                itemId, itemTopic }, "Unable to cancel transfer");
                        if(forCancel) {
                            reportToDoStatus(todoItem, 201, "unableToDeleteContent");
                        }
                        return false;
                    }
                    break;
                }
            }
        }

        ResourceBundle bundle = ResourceBundle.getBundle(RB_NAME);
        showChromeMessage((String)bundle.getObject("DELETE_SUCCESS"));

        LOG.info(HANDLE_TODO_MESSAGE, new String[] {"success", itemId, itemTopic},
                "Successfully canceled content transfer");

        // Cancel requests are reported as successful.
        if(forCancel) {
            reportToDoStatus(todoItem, 1, "contentRemovedSuccess");
        }

        return true;
    }

    private DownloadMetrics getDownloadMetrics() {
        if (downloadMetrics == null) {
            downloadMetrics = new DownloadMetrics(MetricsUtils.getInstance());
        }
        return downloadMetrics;
    }

    private String getStatusDownloadFormat(final TransferStatus status) {
        String format = null;

        // Returns null for empty client data, a missing key, or any parse or cast error, which is
        // logged.
        final String clientDataString = status.getClientData();
        if (!StringUtils.isNullOrEmpty(clientDataString)) {

            try {

                final JSONObject clientData = (JSONObject)JSONValue.parse(clientDataString);
                if (clientData.containsKey(DOWNLOAD_FORMAT_KEY)) {
                    format = (String)clientData.get(DOWNLOAD_FORMAT_KEY);
                }

            } catch (final Exception ex) {
                LOG.error("logDownloadSucceeded: client data - " + clientDataString, ex);
            }
        }

        return format;
    }

    private String getCompanionEbookAsin(final String audibleAsin) {
        String asin = null;

        // Every failure, including a missing CompanionMappingService, is caught and logged, so
        // callers get null instead of an exception.
        try {

            final CompanionMappingService companionMappingService =
                    (CompanionMappingService)Framework.getService(CompanionMappingService.class);

            if (companionMappingService == null) {

                final String errorMsg = "Cannot get CompanionMappingService";
                LOG.error(errorMsg);
                throw new RuntimeException(errorMsg);

            }

            asin = companionMappingService.findEbookAsin(audibleAsin);

        } catch (final Exception ex) {
            LOG.error("getCompanionEbookAsin", ex);
        }

        return asin;
    }

    private void logDownloadDeferredMetrics(final TransferStatus status) {
        // Format, key and sidecarSize are captured on the calling thread so a later download
        // changing the fields cannot alter this record; the companion lookup runs inside the job.
        final String format = getStatusDownloadFormat(status);

        final String cdeKey = mCDEKey;
        final long sidecarSize = this.sidecarSize;

        ThreadPool.getInstance().submit(() -> {
            synchronized (metricsLock) {
                try {
                    getDownloadMetrics().recordDeferred(cdeKey, getCompanionEbookAsin(cdeKey), format,
                            sidecarSize, status.MX());
                } catch (final Exception ex) {
                    LOG.error("logDownloadDeferredMetrics", ex);
                }
            }
        }, "logDownloadDeferredMetrics");
    }

    private void logDownloadMetrics(final TransferStatus status) {
        // Worked example: a start at t=1000, first byte at t=3000 and this call at t=9000 give
        // totalDownloadTime 8000 and downloadTimeToFirstByte 6000; an unset start or first-byte
        // time gives 0.
        final long downloadTimeToFirstByte = firstByteTime <= 0 ?
                                                0 : System.currentTimeMillis() - firstByteTime;
        final long totalDownloadTime = downloadStartTime <= 0 ?
                                           0 : System.currentTimeMillis() - downloadStartTime;

        final long totalBytesWritten = status.Nc();
        final long etag = status.Nd();

        final String format = getStatusDownloadFormat(status);
        final int transferStatusCode = status.getStatus();

        final String cdeKey = mCDEKey;
        final long sidecarSize = this.sidecarSize;

        ThreadPool.getInstance().submit(() -> {
            synchronized (metricsLock) {
                try {

                    int errorCode = -1;
                    String errorMsg = null;
                    String downliadUrl = null;

                    // Error code, message and Na() are collected only for statuses 0 and 9; other
                    // statuses are recorded with -1 and nulls.
                    switch (transferStatusCode) {
                        case 0:
                        case 9: {
                            errorCode = status.getErrorCode();
                            errorMsg = status.getErrorMessage();
                            downliadUrl = status.Na();
                        }
                    }

                    getDownloadMetrics().recordDownloadResult(transferStatusCode,
                            cdeKey, getCompanionEbookAsin(cdeKey), status.getResponseCode(),
                            status.Nb(), format, sidecarSize,
                            totalDownloadTime, downloadTimeToFirstByte,
                            etag, totalBytesWritten, errorCode, errorMsg, downliadUrl);

                } catch (final Exception ex) {
                    LOG.error("logDownloadMetrics", ex);
                }

            }
        }, "logDownloadMetrics");
    }

    private void logReadyToPlayMetrics(final long lph) {
        // Skipped when no start time was set. Unlike the other metric jobs, downloadFormat,
        // sidecarSize and downloadStartTime are read when the job runs, and the elapsed time is
        // measured then.
        if (downloadStartTime <= 0) {
            return;
        }

        final String cdeKey = mCDEKey;

        ThreadPool.getInstance().submit(() -> {
            synchronized (metricsLock) {
                try {
                    getDownloadMetrics().recordReadyToPlay(cdeKey, getCompanionEbookAsin(cdeKey), downloadFormat,
                            sidecarSize, lph, System.currentTimeMillis() - downloadStartTime);
                } catch (final Exception ex) {
                    LOG.error("logDownloadReadyToPlayMetrics", ex);
                }
            }
        }, "logDownloadReadyToPlayMetrics");
    }

    private void logDownloadStarted(final String format, final int priority) {
        // Only the key is captured; sidecarSize is read when the job runs, so it includes the
        // sidecar job's result if that finished first.
        final String cdeKey = mCDEKey;

        ThreadPool.getInstance().submit(() -> {
            synchronized (metricsLock) {
                try {
                    getDownloadMetrics().recordDownloadStarted(cdeKey, getCompanionEbookAsin(cdeKey), format,
                            priority, sidecarSize);
                } catch (final Exception ex) {
                    LOG.error("logDownloadStartedMetrics", ex);
                }
            }
        }, "logDownloadStartedMetrics");
    }

    private void logCreateTransferFailed(final String format, final int priority) {

        // Captures only the key, like logDownloadStarted; priority and format come in as final
        // parameters.
        final String cdeKey = mCDEKey;

        ThreadPool.getInstance().submit(() -> {
            synchronized (metricsLock) {
                try {
                    getDownloadMetrics().recordCreateTransferRequestFailed(cdeKey, format, priority, sidecarSize);
                } catch (final Exception ex) {
                    LOG.error("logDownloadCreateTransferRequestFailedMetrics", ex);
                }
            }
        }, "logDownloadStartedMetrics");
    }

    /**
     * {@link TransferListener} callback.
     */
    public void onTransferStatus(final TransferStatus transferStatus) {

        if (Log.isDebugEnabled()) {
            LOG.info(HANDLE_TODO_MESSAGE, new String[] {"onProgress", String.valueOf(transferStatus.getId()),
                                                           transferStatus.toString() }, null);
        }

        // The status code decides which of progressive parsing, metrics, post-processing and
        // status reporting happen for this callback.
        switch (transferStatus.getStatus()) {

            // Status 3 clears downloadFinished, allowing ready-to-play writes again, and shows the
            // started message again while on Wi-Fi.
            case 3:
                downloadFinished.set(false);
                notifyDownloadStarted();
                break;

            case 4:
                // Status 4 stamps the first-byte time and closes any open progressive file, so the
                // parse job reopens the file for this transfer.
                firstByteTime = System.currentTimeMillis();

                closeProgressiveFile();

                processProgressiveDownload(transferStatus, false /*shouldCloseAaxFile*/);
                break;

            case 5:
                processProgressiveDownload(transferStatus, false /*shouldCloseAaxFile*/);
                break;

            case 8:
                // downloadFinished is set before the final parse, so that parse skips the
                // ready-to-play write, still dispatches its event and then closes the file.
                // Post-processing runs on its own thread.
                downloadFinished.set(true);

                logDownloadMetrics(transferStatus);
                processProgressiveDownload(transferStatus, true /*shouldCloseAaxFile*/);

                final PostProcessingThread thread = new PostProcessingThread();
                thread.setName("AudibleTransferPostProcessingThread");
                thread.start();
                break;

            case 0:
            case 9:
                // Statuses 0 and 9 close the file and record metrics; error code 10 stops right
                // after that, with no report and no cancel.
                LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] {
                    transferStatus.getErrorMessage(), itemId, itemTopic }, "Download transfer failed");

                closeProgressiveFile();
                logDownloadMetrics(transferStatus);

                // Transfers ending with error code 10 are not reported to the server.
                if(transferStatus.getErrorCode() == 10) {
                    break;
                }

                if (currentItem != null) {
                    reportToDoStatus(currentItem, 201,
                            transferStatus.getErrorMessage());
                }

                // currentItem is cleared after the 201 report so later callbacks for this download
                // report nothing more; the failed transfer is then cancelled.
                currentItem = null;
                if (!transferService.cancelTransfer(currentTransfer)) {
                    LOG.error(HANDLE_TODO_FAILED_MESSAGE, new String[] {
                            transferStatus.getErrorMessage(), itemId, itemTopic }, "Failure to obliterate the failed item");
                }
                break;

            case 6:
                closeProgressiveFile();

                logDownloadDeferredMetrics(transferStatus);

                // Status 6 reports 202 only when MX() is 2 or 3 and an item exists; any other
                // value only records the deferred metric.
                boolean shouldReinitiate = transferStatus.MX() == 2 ||
                                           transferStatus.MX() == 3;
                if (shouldReinitiate && (currentItem != null)) {
                    reportToDoStatus(currentItem, 202,
                            transferStatus.getErrorMessage());
                }
                break;

            case 1000:
                // Status 1000 removes the item and annotations in the background, closes the file,
                // records metrics and reports status 3 with the transfer's error message.
                if (!StringUtils.isNullOrEmpty(mCDEKey)) {
                    AudibleSdkUtil.removeItemAndAnnotationsAsync(mCDEKey, () -> {});
                }

                closeProgressiveFile();
                logDownloadMetrics(transferStatus);

                if (currentItem != null) {
                    reportToDoStatus(currentItem, 3, transferStatus.getErrorMessage());
                }
                break;

            default:
                // Every other status still feeds the progressive check without closing the file.
                processProgressiveDownload(transferStatus, false /*shouldCloseAaxFile*/);
        }

    }

    private boolean hasActiveTransfer(String transferKey) {

        // Scans transfers until the first whose dbX() equals the key; a null key gives false
        // without scanning.
        boolean transferActive = false;

        if (transferKey != null) {
            Collection<Transfer> transfers = (Collection<Transfer>) (Collection) transferService.getTransfers().values();
            Iterator<Transfer> outer = transfers.iterator();
            while (outer.hasNext() && !transferActive) {
                Transfer transfer = (Transfer)outer.next();
                if (transferKey.equals(transfer.dbX())) {
                    transferActive = true;
                }
            }
        }

        return transferActive;
    }

    //Update the listening progress of the content in the catalog from the local and remote lph.
    private void updateListeningProgress() {

        // The job reads mCDEKey, totalDurationMs and localFilePath when it runs. Without any local
        // or remote lph it only marks the progress as updated.
        ThreadPool.getInstance().submit(() -> {
            try {

                AudibleLPH rLph = AudibleAnnotationsRepository.getInstance().getLph(mCDEKey,
                        AnnotationType.REMOTE_LPH);
                AudibleLPH lLph = AudibleAnnotationsRepository.getInstance().getLph(mCDEKey,
                        AnnotationType.LOCAL_LPH);
                long lphPosition = -1;

                if (rLph == null && lLph == null) {
                    listeningProgressUpdated.set(true);
                    return;
                } else {
                    lphPosition = AudibleSdkUtil.resolveStartPosition(mCDEKey, lLph, rLph);
                }

                // The catalog is updated only when the resolved position lies in [0,
                // totalDurationMs): 1,800,000 ms of a 3,600,000 ms title passes, while any
                // position with the duration still -1 fails and only sets the flag.
                if ( lphPosition >= 0 && totalDurationMs > 0 && lphPosition < totalDurationMs) {
                    // Setting false after a real update lets the next qualifying catalog change
                    // run the update again.
                    listeningProgressUpdated.set(false);
                    final int lphPercent =
                            AudibleSdkUtil.calculatePercent(lphPosition, totalDurationMs);
                    final AudibleCatalogUtils catalogUtils = new AudibleCatalogUtils(catalogService);
                    catalogUtils.updateContentCatalog(localFilePath, mCDEKey, lphPercent,
                            new Date());
                } else {
                    listeningProgressUpdated.set(true);
                }
            } catch (Exception ex) {
                LOG.error("updateListeningProgressInContentCatalog", ex);
            }

        }, "updateListeningProgressInContentCatalog");
    }


    private boolean postProcessDownload() {
        // Runs on PostProcessingThread after status 8 and needs currentTransfer. A REMOVE that
        // arrived during the download wins and the downloaded file is deleted; otherwise the key
        // goes into inProgressTransfers before acknowledging, so startDownload treats the content
        // as in flight until catalogChanged calls releaseTransfer.
        LOG.info(HANDLE_TODO_MESSAGE, new String[] { "postProcessing", itemId, itemTopic }, null);

        //Check the itemsToRemove map to see if we need to delete the file
        if (itemsToRemove.containsKey(currentTransfer.dbX())) {

            //In here, we are going to be removing any traces of the item from the device.
            File aaxFile = new File(currentTransfer.getPath());
            if (aaxFile == null || !aaxFile.exists()) {
                LOG.error(CONTENT_REMOVAL_FAILED_MESSAGE, new String[]{ "CannotFindFile",
                        (currentItem != null ? currentItem.getId() : null), mCDEKey, mCDEType }, "Failed to delete File during REMOVE request.");
            }

            return handleFileRemoval(aaxFile, mTitle, mCDEKey, mCDEType,
                              currentTransfer.dbX(), currentItem);
        }
        else {
            // Track the transfer while it is post processed.
            inProgressTransfers.put(currentTransfer.dbX(), null);

            // Listen for catalog changes to see when the content is added.
            catalogService.a(this);
        }

        // Only 200 and 206 reach the content-type check; every other response code takes the
        // not-modified path at the end.
        if (currentTransfer.getResponseCode() == HttpURLConnection.HTTP_OK
                || currentTransfer.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
            // Get content type
            Map headers = currentTransfer.aEI();
            String contentType = getHeaderValue(headers, CONTENT_TYPE_HEADER);
            // A 200 or 206 response without a Content-Type header, checked in exact and lower
            // case, is treated as invalid content and cancelled below.
            if (contentType != null) {
                String ext = applicationRegistry.getExtension(contentType);
                if (ext == null || ext.length() == 0) {
                    LOG.error(UNKNOWN_EXTENSION_MESSAGE, new String[] { contentType },
                                             "Unable to determine content extension");
                    ext = "aax";
                }
                // Acknowledge transfer
                if(!transferService.completeTransfer(currentTransfer)) {
                    // A failed acknowledge is retried while ackRetries allows; releaseTransfer
                    // then drops the in-progress key. After the last attempt status 201 is
                    // reported.
                    if (ackRetries++ < MAX_ACK_RETRIES) {
                        transferService.retryTransfer(currentTransfer);

                        //Release the transfer to remove it from inProgressTransfers
                        releaseTransfer();

                        // Leave transfer running for the retry
                        return false;
                    }
                    else {
                        LOG.info(HANDLE_TODO_FAILED_MESSAGE, new String[] {"acknowledgeTransferFailed", itemId, itemTopic},
                                    null);
                        if (currentItem != null) {
                            reportToDoStatus(currentItem, 201, "acknowledgeTransferFailed");
                        }

                        //Release the current transfer to remove it from inProgressTransfers
                        releaseTransfer();

                        return false;
                    }
                }
                // For forced requests, refresh the cover art.
                if (forced) {
                    // Reads the forced field set in handleItem, not the parameter of
                    // startDownload.
                    final CoverArtService coverArtService =
                            (CoverArtService)serviceAccessor.getService(CoverArtService.class);
                    if (coverArtService != null) {
                        coverArtService.a(mCDEKey, mCDEType, null, true, false);
                    } else {
                        LOG.warning(INIT_FAILED_MESSAGE, new String[] {"coverArtServiceNotLoaded"},
                                "CoverArtService not loaded");
                    }
                }

                // Notify user of download completion
                ResourceBundle bundle = ResourceBundle.getBundle(RB_NAME);
                showChromeMessage((String)bundle.getObject("DOWNLOAD_SUCCESS"));
                // On success the key stays in inProgressTransfers; catalogChanged releases it once
                // the catalog lists the item.
                if (currentItem != null) {
                    reportToDoStatus(currentItem, 1, "success");
                }

                LOG.info(HANDLE_TODO_MESSAGE, new String[] {"success", itemId, itemTopic},
                        "Successfully downloaded content to device");
                return true;
            }
            else {
                // The cancel uses the transfer fetched again by id and is retried like an
                // acknowledge; after the last attempt status 201 is sent and cleanup still runs,
                // while a successful cancel reports status 2. Any partial file then goes through
                // handleFileRemoval, which answers a pending REMOVE or reports to currentItem
                // under its own rules.
                LOG.info(HANDLE_TODO_FAILED_MESSAGE, new String[] { "failedWith200ok",
                        itemId, itemTopic }, "Failed with 200 OK");

                // Cancel transfer with invalid content
                if(!transferService.cancelTransfer(transferService.getTransfer(currentTransfer.getId()))) {
                    if (ackRetries++ < MAX_ACK_RETRIES) {
                        transferService.retryTransfer(currentTransfer);
                        // Leave transfer running for the retry

                        //Release the transfer to remove it from inProgressTransfers
                        releaseTransfer();

                        return false;
                    }
                    else {
                        LOG.info(HANDLE_TODO_FAILED_MESSAGE, new String[] { "cancelTransferFailed", itemId, itemTopic }, null);
                        if (currentItem != null) {
                            reportToDoStatus(currentItem, 201,
                                    "acknowledgeTransferFailed");
                        }
                    }
                } else {
                    if (currentItem != null) {
                        reportToDoStatus(currentItem, 2, "contentNotModified");
                    }
                }

                //Attempt to remove any partial file if this transfer is cancelled.
                handleFileRemoval(new File(currentTransfer.getPath()), mTitle, mCDEKey, mCDEType,
                        currentTransfer.dbX(), currentItem);

                //Release the current transfer to remove it from inProgressTransfers
                releaseTransfer();
                return false;
            }
        }
        else {
            // Any response code other than 200 or 206 counts as not modified: the transfer is
            // acknowledged under the same retry rule, status 2 is reported, and tracking is
            // released here rather than by catalogChanged.
            LOG.info(HANDLE_TODO_MESSAGE, new String[] {"success", itemId, itemTopic}, "Content not modified");

            // Acknowledge the unchanged download
            if(!transferService.completeTransfer(transferService.getTransfer(currentTransfer.getId()))) {
                if (ackRetries++ < MAX_ACK_RETRIES) {
                    transferService.retryTransfer(currentTransfer);

                    //Release the current transfer to remove it from inProgressTransfers
                    releaseTransfer();

                    // Leave transfer running for the retry
                    return false;
                }
                else {
                    LOG.info(HANDLE_TODO_FAILED_MESSAGE, new String[] {"acknowledgeTransferFailed", itemId, itemTopic},
                                null);
                    if (currentItem != null) {
                        reportToDoStatus(currentItem, 201, "acknowledgeTransferFailed");
                    }

                    //Release the current transfer to remove it from inProgressTransfers
                    releaseTransfer();

                    return false;
                }
            }
            if (currentItem != null) {
                reportToDoStatus(currentItem, 2, "contentNotModified");
            }
            //Release the current transfer to remove it from inProgressTransfers
            releaseTransfer();
            return true;
        }
    }

    /*
     * CatalogChangeListener interface
     * When the content is available in the catalog, stop tracking the transfer,
     * publish the download complete event and remove the content if a removal is pending.
     */
    public void catalogChanged(CatalogChangeEvent event) {
        // Changes of kind gVq are ignored; any other change looks up the current key and type, and
        // nothing happens until that entry exists.
        if (event.bBc() == CatalogChangeEvent.Change.gVq) {
            return;
        }
        CatalogEntry item = findCatalogEntry(mCDEKey, mCDEType, false /*isArchived*/);
        // releaseTransfer drops the in-progress key first; from then on startDownload sees the
        // catalog entry itself as the duplicate.
        if (item != null) {
            // Stop listening for catalogService change
            releaseTransfer();

            notificationService.dispatchEvent(new NotificationEvent(EventType.AUDIOBOOK_DOWNLOAD_COMPLETE,
                    new AudiobookDownloadEvent(mCDEKey, getCompanionEbookAsin(mCDEKey))));

            // getAndSet lets only the first qualifying change start a progress update.
            if(!listeningProgressUpdated.getAndSet(true)) {
                updateListeningProgress();
            }

            //Check the itemsToRemove map to see if we need to delete the file
            if (itemsToRemove.containsKey(currentTransfer.dbX())) {
                //In here, we are going to be removing any traces of the item from the device.
                File aaxFile = new File(item.getLocation());
                // A REMOVE that arrived after post-processing but before the entry appeared is
                // carried out here against the cataloged file; a missing file is only logged
                // before handleFileRemoval reports the failure.
                if (aaxFile == null || !aaxFile.exists()) {
                    LOG.error(CONTENT_REMOVAL_FAILED_MESSAGE, new String[]{ "CannotFindFile",
                            (currentItem != null ? currentItem.getId() : null), mCDEKey,
                            mCDEType }, "Failed to delete File during REMOVE request.");
                }

                handleFileRemoval(aaxFile, mTitle, mCDEKey, mCDEType,
                        currentTransfer.dbX(), currentItem);
            }
        }
    }

    /**
     * Helper method to remove the transfer from tracking and to remove the catalogService listener
     * Should be used to release the resources for the current transfer
     */
    private void releaseTransfer() {
        // Stop tracking transfer
        inProgressTransfers.remove(currentTransfer.dbX());

        // Stop listening for changes
        catalogService.b(this);
    }


    /**
     * Builds a transferKey using the cde type and key.
     * @param cdeKey CDE key.
     * @param cdeType CDE Type.
     * @return transferKey using the cde type and key.
     */
    private String buildTransferKey(String cdeKey, String cdeType) {
        // Example: key K1 with type AUDI gives ContentTransfer:K1_AUDI, and AUSP gives
        // ContentTransfer:K1_AUSP, so a sample and the full title are tracked apart.
        return new StringBuffer(TRANSFER_KEY_PREFIX).append(cdeKey).append("_").append(cdeType).toString();
    }

    /**
     * Build additional information for metadata Json string to build
     * the CatalogItem.
     * @param cdeKey CDE key.
     * @param cdeType CDE Type.
     * @param title Content title.
     * @return metadata Json String for a CatalogItem.
     */
    private String buildMetadataJson(String cdeKey, String cdeType, String title,
                                     String localizedString, String locale, String author,
                                     String publicationDate, String downloadFormat, String thumbnailLocation) {
        // Only key, type and title are required; other null values still go into the JSON, and
        // thumbnailLocation is left out when null.
        if (cdeKey == null || cdeType == null || title == null) {
            throw new IllegalArgumentException("CDE key, type, or title may not be null");
        }
        JSONObject metadata = new JSONObject();
        metadata.put("cdeKey", cdeKey);
        metadata.put("cdeType", cdeType);
        metadata.put("title", title);
        metadata.put("collationTitle", localizedString);
        metadata.put("language", locale);
        metadata.put("credit", author);
        metadata.put("publicationDate", publicationDate);
        metadata.put("downloadFormat", downloadFormat);

        if (thumbnailLocation != null) {
            metadata.put("thumbnailLocation", thumbnailLocation);
        }

        return metadata.toString();
    }

    /**
     * Finds a catalog entry using identifying information.
     * @param cdeKey CDE key.
     * @param cdeType CDE type.
     * @param isArchived whether to look for an archived entry.
     * @return The first matching catalog entry.
     */
    private CatalogEntry findCatalogEntry(String cdeKey, String cdeType, boolean isArchived) {

        // The three predicates are combined with and: key, type, and either archived or not
        // archived, so the archived and non-archived lookups never return the same entry. Only the
        // first element of the result is used; a null or empty result gives null.
        final CollationCriteria collationOptions = CollationCriteria.gYo;
        Predicate predicates[] = new Predicate[3];
        predicates[0] = PredicateFactory.f("cdeKey", new String[] { cdeKey });
        predicates[1] = PredicateFactory.f("cdeType", new String[] { cdeType });
        if (!isArchived) {
            predicates[2] = PredicateFactory.not(PredicateFactory.isTrue("isArchived"));
        } else {
            predicates[2] = PredicateFactory.isTrue("isArchived");
        }
        final CatalogEntry[] entries = catalogService.a(PredicateFactory.and(predicates),
                                                        collationOptions, 1, 0);
        CatalogEntry item = null;
        if (entries != null && entries.length > 0) {
            item = entries[0];
        }
        return item;
    }

    /**
     * Gets the String value for a key header from the incoming HTTP response headers.
     * @param headers Response headers
     * @param key Key for value to get
     * @return Value, or null if key is absent
     */
    private String getHeaderValue(Map headers, String key) {
        if (headers == null || key == null) {
            return null;
        }

        // Tries the exact key, then its US-locale lower-case form, for example Content-Type then
        // content-type; other spellings are not matched.
        String value = (String) headers.get(key);
        if (value == null) {
            value = (String) headers.get(key.toLowerCase(Locale.US));
        }
        return value;
    }

    /**
     * Downloads the given catalog item at the user's request with the given priority.
     *
     * @param item - The item to download.
     * @param priority - The download priority.
     * @return true if the the download transfer request was initiated successfully
     * @throws NullPointerException if item is null
     */
    public boolean a(CatalogItem item, int priority) {
        if (item == null) {
            throw new NullPointerException("Item may not be null");
        }
        return startDownload(null /*todoItem*/, item.getCdeKey(),
                             item.getCdeType(), null /*url*/, priority, item.getTitles()[0].biy(),
                             true /*archived*/, false, true, null);
    }

    @Override
    /**
     * Default download priority for catalog items.
     */
    public int b(CatalogItem item) {
        // Returns 200 whatever the item.
        return PRIORITY_LOW;
    }

    @SuppressWarnings("unused")
    /**
     * Download priority for the CDE type of the given item.
     */
    public int c(CatalogItem item) {
        // Null items and unknown types get 1150; AUDI stays at 1150 and AUSP gets 1400.
        int priority = DEFAULT_PRIORITY;

        if (item == null) {
            return priority;
        }
        if (item.getCdeType().equals(CDE_TYPES[0])) {
            priority = DEFAULT_PRIORITY;
        }
        else if (item.getCdeType().equals(CDE_TYPES[1])) {
            priority = PRIORITY_HIGH;
        }
        return priority;
    }

    /**
     * Runs postProcessDownload on a new thread so onTransferStatus returns without waiting for
     * acknowledgement and retries; the result is discarded.
     */
    private class PostProcessingThread extends Thread {
        @Override
        public void run() {
            // Acknowledge download
            postProcessDownload();
        }
    }

    @Override
    public void onEvent(NotificationEvent event) {
        // Handles only the two lph event types, whose data is the key, and only for the key of the
        // download this handler tracks.
        if (event.getType() != EventType.REMOTE_LPH_AVAILABLE
                && event.getType() != EventType.LOCAL_LPH_CHANGED) {
            return;
        }
        final String cdeKey = (String)event.getData();
        if (StringUtils.isNullOrEmpty(cdeKey) || !cdeKey.equals(mCDEKey)
                || lphUpdatePending.getAndSet(true)) {
            return;
        }
        // The fresh position goes into lphMillis for the next parse job to compare with the
        // buffered time; the finally clause releases the pending flag even when the read fails.
        ThreadPool.getInstance().submit(() -> {
            try {
                final long lphMs = AudibleSdkUtil.getLphPosition(cdeKey);
                LOG.info("Download of " + mCDEKey + ": onEvent: local or remote lph updated: new lph - " + lphMs);
                lphMillis.set(lphMs);
            } catch (Exception ex) {
                LOG.error("get_lph", ex);
            } finally {
                lphUpdatePending.set(false);
            }
        }, "get_lph");
    }

    /*
     * UserStoreListener interface
     */
    public void a(UserStoreEvent event) {
        // Acts only on state 0: this handler is passed to mUss.b and the removal postponed by
        // handleRemoveItem is retried with currentItem and the current key and type.
        if(event.getState() == 0) {
            mUss.b(this);
            handleRemoveItem(currentItem, mCDEKey, mCDEType);
        }
    }

    /**
     * Shows a message in the chrome header bar.
     */
    private void showChromeMessage(String message) {

        // A missing header bar or a ChromeException is only logged; callers carry on as though the
        // message was shown.
        ChromeHeaderBar chromeBar = (ChromeHeaderBar) serviceAccessor.getService(ChromeHeaderBar.class);
        if (chromeBar == null) {
            LOG.error(Log.fMP, new String[] {"ChromeTitleBar"}, "ChromeBar is null");
        }
        else {
            try {
                chromeBar.a(CHROME_TITLE, CHROME_TIMEOUT_MS, 0, message);
            }
            catch (ChromeException ce) {
                LOG.error(Log.fMN, null, ce.getMessage());
            }
        }
    }

    private int computeReadyToPlayState( final long lph, final long bufferedDuration) {
        // Returns the new state only when it changes, otherwise -1. Example: lph 60,000 ms with
        // 90,000 ms buffered moves the state to 1 and returns 1; the same input again returns -1;
        // a later buffer of 50,000 ms moves it to 0. Equal values change nothing.
        if (lph < 0) {
            return -1;
        }

        if (bufferedDuration > lph && readyToPlayState.get() != 1) {

            readyToPlayState.set(1);
            return 1;
        }

        if (bufferedDuration < lph && readyToPlayState.get() != 0) {

            readyToPlayState.set(0);
            return 0;
        }
        return -1;
    }

    private boolean setReadyToPlay(final TransferStatus transferStatus, final boolean ready) {
        // Updates currentTransfer, keeping its priority and other values, with the status's client
        // data plus the new readyToPlay value, for example {"a":"x"} with ready true becomes
        // {"a":"x","readyToPlay":true}. Returns false for empty client data, an unchanged value or
        // any failure.
        final String clientDataString = transferStatus.getClientData();
        if (!StringUtils.isNullOrEmpty(clientDataString)) {

            try {

                final JSONObject clientData = (JSONObject)JSONValue.parse(clientDataString);
                if (clientData.containsKey(KEY_READY_TO_PLAY)) {

                    final Boolean rtp = (Boolean) clientData.get(KEY_READY_TO_PLAY);
                    if (rtp.booleanValue() == ready) {

                        LOG.info("setReadyToPlay: readyToPlay - " + ready + " already set");
                        return false;
                    }
                }

                clientData.put(KEY_READY_TO_PLAY, new Boolean(ready));
                transferService.updateTransfer(currentTransfer, currentTransfer.getPriority(),
                                  currentTransfer.dca(), currentTransfer.cuK(),
                                  currentTransfer.dcb(), clientData.toString());
                LOG.info("setReadyToPlay: flag " + ready + " set");

                return true;

            } catch (final Exception ex) {
                LOG.error("setReadyToPlay: client data - " + clientDataString, ex);
            }
        }

        return false;
    }

    private void checkAndResetReadyToPlay(final TransferStatus transferStatus) {

        // The state is forced to 0 either way, but a job to clear the flag is queued only when the
        // previous state was not 1; that job skips the write once downloadFinished is set.
        if (readyToPlayState.getAndSet(0) != 1) {

            ThreadPool.getInstance().submit(() -> {

                try {

                    if (!downloadFinished.get()) {
                        synchronized (readyLock) {
                            setReadyToPlay(transferStatus, false);
                        }
                    }

                } catch (final Exception ex) {
                    if (Log.isDebugEnabled()) {
                        LOG.error("checkAndResetReadyToPlay", ex);
                    }
                }

            }, "checkAndResetReadyToPlay");
        }
    }

    /**
     * Process the Progressively Downloaded Title to determine if ready to be played.
     */
    private void processProgressiveDownload(final TransferStatus transferStatus,
                                            final boolean shouldCloseAaxFile) {

        // Nothing is done before the transfer has a path. While Nd() is 0 or less, or the buffered
        // share is under MIN_BUFFERED_PERCENT, the file is not parsed and an unfinished download
        // has its flag reset.
        if (currentTransfer == null || StringUtils.isNullOrEmpty(currentTransfer.getPath())) {
            return;
        }

        if (transferStatus.Nd() <= 0) {
            if (!shouldCloseAaxFile && !downloadFinished.get()) {
                checkAndResetReadyToPlay(transferStatus);
            }
            return;
        }

        if (((transferStatus.MV() * 100) / transferStatus.Nd()) < MIN_BUFFERED_PERCENT) {
            if (!shouldCloseAaxFile && !downloadFinished.get()) {
                checkAndResetReadyToPlay(transferStatus);
            }
            return;
        }

        // At most one parse job runs at a time; a status arriving while one is queued or running
        // is skipped.
        if (progressiveInProgress.getAndSet(true)) {
            return;
        }

        ThreadPool.getInstance().submit(() -> {

            // Runs under readyLock so closeProgressiveFile cannot close the file mid-parse; path
            // and existence are checked again because the transfer may have changed since the job
            // was queued.
            synchronized (readyLock) {
                try {

                    if (currentTransfer == null || StringUtils.isNullOrEmpty(currentTransfer.getPath())) {
                        return;
                    }

                    final File f = new File(currentTransfer.getPath());
                    if (!f.exists()) {
                        return;
                    }

                    // The parser object stays open across jobs and is reopened only after
                    // closeProgressiveFile.
                    if (progressiveFile == null) {
                        progressiveFile = new AudibleProgressiveDownloadFile();
                    }

                    if (!progressiveFile.isOpen()
                            && !progressiveFile.open(f.getAbsolutePath())) {
                        return;
                    }

                    if (totalDurationMs <= 0) {
                        totalDurationMs = (int)progressiveFile.getDuration();
                    }

                    // The current file length, not the status value, is passed to getBufferedTime
                    // and sent in the event.
                    final long etag = f.length();
                    final long bufferedDuration = progressiveFile.getBufferedTime(etag);

                    // Format, encoding and duration are read once per open file and cleared by
                    // closeProgressiveFile.
                    if (StringUtils.isNullOrEmpty(progressiveFormat)) {
                        progressiveFormat = progressiveFile.getVersion();
                    }

                    if (StringUtils.isNullOrEmpty(progressiveEncoding)) {
                        progressiveEncoding = progressiveFile.getAcr();
                    }

                    if (progressiveDuration <= 0) {
                        progressiveDuration = progressiveFile.getDuration();
                    }

                    final long lph = lphMillis.get();

                    final int readyToPlay = computeReadyToPlayState(lph, bufferedDuration);

                    if (readyToPlay != -1) {

                        // On a state change the flag is written only for an unfinished download
                        // that is not being closed; a successful write also records the
                        // ready-to-play metric.
                        if (shouldCloseAaxFile || downloadFinished.get()
                                || !setReadyToPlay(transferStatus, readyToPlay > 0)) {
                            LOG.info("Download of " + mCDEKey +
                                                ": Skipping setting Ready-to-play flag: bufferedDuration - " +
                                                bufferedDuration  + "; lph - " + lph +
                                                "; shouldCloseAaxFile - " + shouldCloseAaxFile +
                                                "; this.downloadFinished - " + downloadFinished.get());
                        } else {
                            LOG.info("Download of " + mCDEKey + ": Ready-to-play flag is set: bufferedDuration - " +
                                                 bufferedDuration + "; lph - " + lph);

                            logReadyToPlayMetrics(lph);
                        }
                    }

                    // The progressive event is dispatched on every parse that reaches this point,
                    // whether or not the state changed.
                    notificationService.dispatchEvent(new NotificationEvent(EventType.PROGRESSIVE_DOWNLOAD,
                            new ProgressiveFileDownloadEvent(mCDEKey, f.getAbsolutePath(),
                                    progressiveFormat, progressiveEncoding, bufferedDuration,
                                    progressiveDuration, etag, transferStatus.Nd())));

                } catch (final Exception ex) {
                    if (Log.isDebugEnabled()) {
                        LOG.error("processProgressivelyDownloadedTitle", ex);
                    }
                } finally {
                    // Freeing the guard here, even after an early return or failure, lets the next
                    // status start a parse; the final status also closes the file.
                    progressiveInProgress.set(false);
                    if (shouldCloseAaxFile) {
                        closeProgressiveFile();
                    }
                }
            }

        }, "processProgressivelyDownloadedTitle");
    }


    private void closeProgressiveFile() {

        // Taking readyLock makes this wait for a running parse job. The parser is dropped only if
        // it was open; the cached format, encoding and duration are cleared in any case, while
        // totalDurationMs is kept.
        synchronized (readyLock) {
            if (progressiveFile == null) {
                return;
            }

            if (progressiveFile.isOpen()) {
                progressiveFile.close();
                progressiveFile = null;
            }

            progressiveFormat = null;
            progressiveEncoding = null;
            progressiveDuration = 0;
        }
    }


    private void notifyDownloadStarted() {
        // The started message appears only while Wi-Fi is connected; getWireless throws if the
        // service is missing.
        if (AudibleSdkUtil.isWifiConnected(getWireless())) {
            final ResourceBundle bundle = ResourceBundle.getBundle(RB_NAME);
            showChromeMessage((String)bundle.getObject("DOWNLOAD_STARTED"));
        }
    }
}
