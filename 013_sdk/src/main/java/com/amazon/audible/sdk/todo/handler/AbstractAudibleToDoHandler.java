package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.todo.util.ToDoHelper;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.apps.util.ReaderUtils;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.device.UserStoreService;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.webservices.todo.ToDo;
import com.amazon.kindle.restricted.webservices.todo.ToDoHandler;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.osgi.ServiceAccessor;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * All Audible related To-do handlers should extend this class. This class provides helper method
 * that should be required by all To-Do handlers
 */
public abstract class AbstractAudibleToDoHandler implements ToDoHandler {
    private static final Log LOG = Log.getLogger(AbstractAudibleToDoHandler.class.getSimpleName());

    /**
     * Used only by the constructor, with the reason as its single field, when a required service
     * lookup returns null.
     */
    private static final LogMessage serviceNotLoadedMessage =
        new LogMessage("HandleAudibleToDoInitFailed", new String[] {"reason"});

    private static final LogMessage nullItemMessage =
        new LogMessage("NullItem", null);

    protected static final LogMessage handleToDoMessage =
            new LogMessage("HandleAudibleToDo", new String[] {"status", "id", "topic"});

    protected static final LogMessage handleToDoFailedMessage =
            new LogMessage("HandleAudibleToDoFailed", new String[] {"reason", "id", "topic"});

    protected static final LogMessage whispersyncSettingOffMessage =
            new LogMessage("WispersyncSettingOff", new String[]{"cdeKey", "cdeType"});

    protected static final LogMessage catalogEntryMissingMessage =
            new LogMessage("CatalogEntryDoesNotExist", new String[]{"cdeKey", "cdeType"});

    protected static final LogMessage whisperSyncOffMessage =
            new LogMessage("WhisperSyncOff", new String[]{"cdeKey"});

    /**
     * Payload key names: parsePayload reads key and type from the JSON payload, and recordMetric
     * uses action as the dimension name for the action it records.
     */
    protected static final String actionParam = "action";

    protected static final String keyParam = "key";
    protected static final String typeParam = "type";

    protected final ServiceAccessor serviceAccessor;
    protected final ToDo toDo;
    protected final TransferService transferService;
    protected final CatalogService catalogService;
    protected final ApplicationRegistry applicationRegistry;
    protected final UserStoreService userStoreService;
    protected final AudibleNotificationService audibleNotificationService;
    protected final AmazonRegistrationService amazonRegistrationService;
    protected final ToDoHelper toDoHelper;
    protected final MetricsUtils metricsUtils;

    /**
     * Set by parsePayload and read by the later helpers; they stay null until the first parse. A
     * rejection before the payload is read leaves the previous item's values in place.
     */
    protected String cdeKey;
    protected String cdeType;

    /**
     * Looks up the services that are used by all Audible To-do handlers. A RuntimeException is
     * thrown when any of them is not loaded.
     * @param serviceAccessor use it to access the fw services
     * @param toDoHelper to use ToDoHelper methods
     * @param metricsUtils to record the metrics
     */
    public AbstractAudibleToDoHandler(ServiceAccessor serviceAccessor,
                                      final ToDoHelper toDoHelper,
                                      final MetricsUtils metricsUtils) {
        // metricsUtils is assigned before any lookup because reportMissingService uses it when a
        // lookup fails.
        this.serviceAccessor = serviceAccessor;
        this.toDoHelper = toDoHelper;
        this.metricsUtils = metricsUtils;
        // Lookups run in a fixed order. The first one that returns null logs, records a
        // RequiredServiceNotLoaded metric with the service name and throws, so the services after
        // it are never fetched.
        this.toDo = (ToDo) serviceAccessor.getService(ToDo.class);
        if (this.toDo == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"toDoNotLoaded"},
                    "ToDo not loaded");
            reportMissingService("ToDo");
            throw new RuntimeException("ToDo not loaded");
        }
        this.transferService = (TransferService) serviceAccessor.getService(TransferService.class);
        if (this.transferService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"transferServiceNotLoaded"},
                    "TransferService not loaded");
            reportMissingService("TransferService");
            throw new RuntimeException("TransferService not loaded");
        }
        this.catalogService = (CatalogService) serviceAccessor.getService(CatalogService.class);
        if (this.catalogService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"catalogServiceNotLoaded"},
                    "CatalogService not loaded");
            reportMissingService("CatalogService");
            throw new RuntimeException("CatalogService not loaded");
        }

        this.applicationRegistry = (ApplicationRegistry) serviceAccessor.getService(ApplicationRegistry.class);
        if (this.applicationRegistry == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"applicationRegistryNotLoaded"},
                    "ApplicationRegistry not loaded");
            reportMissingService("ApplicationRegistry");
            throw  new RuntimeException("ApplicationRegistry not loaded");
        }

        this.userStoreService = (UserStoreService) serviceAccessor.getService(UserStoreService.class);
        if (this.userStoreService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"userStoreServiceNotLoaded"},
                    "User store service not loaded");
            reportMissingService("UserStoreService");
            throw  new RuntimeException("UserStoreService not loaded");
        }

        this.audibleNotificationService =
            (AudibleNotificationService) serviceAccessor.getService(AudibleNotificationService.class);
        if (this.audibleNotificationService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"audibleNotificationServiceNotLoaded"},
                    "Audible Notification Service not loaded");
            reportMissingService("AudibleNotificationService");
            throw  new RuntimeException("AudibleNotificationService not loaded");
        }

        this.amazonRegistrationService =
            (AmazonRegistrationService) serviceAccessor.getService(AmazonRegistrationService.class);
        if(this.amazonRegistrationService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"AmazonRegistrationServiceNotLoaded"},
                    "AmazonRegistrationService not loaded");
            reportMissingService("AmazonRegistrationService");
            throw  new RuntimeException("AmazonRegistrationService not loaded");
        }

    }

    /**
     * Some topics needs to check if the Whisper sync setting is enabled or not. This method does the
     * check
     * @param item item containing the todo information
     * @param topic name of the topic for metrics
     * @return true if the whisper sync setting is enabled; false otherwise
     */
    protected boolean checkWhispersyncEnabled(final ToDoItem item, final String topic) {
        // Relies on cdeKey having been set by parsePayload. When the setting is off, the item is
        // submitted as a warning with reason WhisperSyncSettingOff before the metric and the info
        // log, and the caller gets false so it can stop handling.
        if (!isWhispersyncEnabled()) {
            reportWarning(item, whispersyncSettingOffMessage, "WhisperSyncSettingOff");
            metricsUtils.logEventWithAsin(topic, "WshipersyncOff", cdeKey);
            AudibleSdkUtil.logInfo(LOG, whisperSyncOffMessage, new String[]{cdeKey},
                    "Whispersync setting is off");
            return false;
        }
        return true;
    }

    /**
     * To-Do handlers should implement this to register the supported topics.
     * @return list of supported topics
     */
    protected abstract List<String> getSupportedTopics();

    /**
     * Parse the payload of the to do item and return the payload object along with rejecting all the
     * requests that does not meet pre condition required to process the request
     * @param toDoItem to parse the payload
     * @return the parsed payload object
     */
    protected JSONObject parsePayload(final ToDoItem toDoItem) {
        // Checks run in order. Every rejection except a null item submits the item through
        // reportFailure with its reason, so a caller that receives null has nothing left to
        // report.
        if (toDoItem == null) {
            LOG.logError(nullItemMessage, null, "Null ToDo item");
            metricsUtils.logEvent("ToDo", "ToDoItemNull");
            return null;
        }

        // A null topic is rejected here too, and the UnsupportedTopic metric then carries a null
        // topic dimension.
        if (null == toDoItem.getTopic() ||
            !getSupportedTopics().contains(toDoItem.getTopic())) {
            reportFailure(toDoItem, "unsupportedTopic");
            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("topic", toDoItem.getTopic());
            metricsUtils.logEventWithMap("ToDo", "UnsupportedTopic", dimensions);
            return null;
        }

        JSONObject payload = null;
        if (toDoItem.getPayload() != null) {
            // json-simple returns null for text it cannot parse, so unparseable text lands in the
            // nullPayload branch below together with a missing payload.
            payload = (JSONObject) JSONValue.parse(toDoItem.getPayload());
        }

        if (payload == null) {
            reportFailure(toDoItem, "nullPayload");
            metricsUtils.logEvent("ToDo", "PayloadNull");
            return null;
        }
        // Both fields are stored before the type check, so an item rejected for an empty type
        // still leaves its key and type in them. The key may be null or empty here; only the type
        // is required.
        cdeKey = (String) payload.get(keyParam);
        cdeType = (String) payload.get(typeParam);

        if (StringUtils.isNullOrEmpty(cdeType)) {
            reportFailure(toDoItem, "emptyCDEType");
            metricsUtils.logEvent("ToDo", "CDETypeNull");
            return null;
        }

        return payload;
    }

    /**
     * Searches the TransferService's current transfers for one whose client data parses to the
     * same key (ignoring case) with type AUDI. Null entries, non-Transfer entries and entries
     * without client data are skipped. An exception on one entry is logged and the loop moves on,
     * so one bad entry cannot end the search.
     */
    private boolean isInTransferList() {
        if (StringUtils.isNullOrEmpty(cdeKey)) {
            LOG.error("isInTransferList: cdeKey is null or empty");
            return false;
        }

        Collection<?> transfers = transferService.getTransfers().values();

        for (Object o : transfers) {
            try {
                if (o == null || !(o instanceof Transfer)) {
                    continue;
                }

                Transfer transfer = (Transfer) o;
                String clientData = transfer.getClientData();
                if (StringUtils.isNullOrEmpty(clientData)) {
                    continue;
                }

                TransferClientData tcd = TransferClientData.parse(clientData);
                if (tcd != null &&
                        cdeKey.equalsIgnoreCase(tcd.getCdeKey()) &&
                        "AUDI".equalsIgnoreCase(tcd.getCdeType())) {
                    LOG.info("isInTransferList: item " + cdeKey + " is in transfer list");
                    return true;
                }
            } catch (Exception e) {
                LOG.error("isInTransferList: Exception when iterating through downloads", e);
            }
        }

        LOG.info("isInTransferList: item " + cdeKey + " is not in transfer list");
        return false;
    }

    /**
     * Allows annotation processing for the parsed key when the catalog has an active Audible entry
     * for it, or otherwise when an AUDI transfer for it is listed. An empty key, or neither match,
     * yields false.
     */
    protected boolean shouldProcessAnnotations() {
        if (StringUtils.isNullOrEmpty(cdeKey)) {
            LOG.error("shouldProcessAnnotations: cdeKey is null or empty");
            return false;
        }

        // get active entry
        AudibleCatalogUtils catalogUtils = new AudibleCatalogUtils(this.catalogService);
        // The catalog check comes first, so the transfer scan runs only when no active entry is
        // found.
        if (catalogUtils.findActiveAudibleEntry(cdeKey) != null) {
            LOG.info("shouldProcessAnnotations: item " + cdeKey
                    + " has non-archived cca entry");
            return true;
        }

        // check transfer list
        return isInTransferList();
    }

    /**
     * Shortcut to submit the failure to ToDoHelper
     * @param toDoItem toDoItem that failed
     * @param reason reason string
     */
    protected void reportFailure(final ToDoItem toDoItem, final String reason) {
        // Logs the item's own id and topic rather than cdeKey, so it also works for rejections
        // made before parsePayload stores a key. The item is submitted with status 101 and the
        // reason.
        LOG.logError(handleToDoFailedMessage, new String[] {reason, toDoItem.getId(), toDoItem.getTopic()}, null);
        toDoHelper.submitWithRetry(toDo, toDoItem, 101, reason);
    }

    /**
     * Shortcut to submit the error to ToDoHelper
     * @param toDoItem item that failed
     * @param logMessage message for logging
     * @param reason reason string
     */
    protected void reportError(final ToDoItem toDoItem, final LogMessage logMessage, final String reason) {
        // Unlike reportFailure, logs the stored cdeKey and cdeType, so it describes the last
        // parsed item. The item is submitted with status 200.
        LOG.logError(logMessage, new String[] {cdeKey, cdeType}, reason);
        toDoHelper.submitWithRetry(toDo, toDoItem, 200, reason);
    }

    /**
     * Shortcut to submit the warning to ToDoHelper
     * @param toDoItem item that has warning
     * @param logMessage message for logging
     * @param reason reason string
     */
    protected void reportWarning(final ToDoItem toDoItem, final LogMessage logMessage, final String reason) {
        // Same shape as reportError but logged as a warning and submitted with status 2;
        // checkWhispersyncEnabled uses it when the setting is off.
        LOG.logWarning(logMessage, new String[] {cdeKey, cdeType}, reason);
        toDoHelper.submitWithRetry(toDo, toDoItem, 2, reason);
    }

    /**
     * Builds the dimensions from the action and, once a key has been parsed, an asin entry holding
     * it. For example, action open with key A1 gives {action=open, asin=A1}; with no key, only
     * {action=open}.
     */
    protected void recordMetric(final String metricsCategory, String metricName, String action) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put(actionParam, action);
        if (this.cdeKey != null) {
            dimensions.put("asin", this.cdeKey);
        }
        this.metricsUtils.logEventWithMap(metricsCategory, metricName, dimensions);
    }

    /**
     * Records which service was missing; it is called only from the constructor, after
     * metricsUtils has been set.
     */
    private void reportMissingService(String serviceName) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("serviceName", serviceName);
        metricsUtils.logEventWithMap("ToDo", "RequiredServiceNotLoaded", dimensions);
    }

    /**
     * Package-private so that the whisper sync setting check can be overridden
     */
    boolean isWhispersyncEnabled() {
        // Takes no item data, so the result is the same for every item handled while the setting
        // stays unchanged.
        return ReaderUtils.isJournalUploadEnabled();
    }
}
