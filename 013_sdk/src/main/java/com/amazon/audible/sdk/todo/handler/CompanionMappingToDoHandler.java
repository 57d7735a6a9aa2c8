package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationshipManager;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.RelationshipManager;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceService;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.todo.util.ToDoHelper;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.webservices.todo.ToDoItem;
import com.amazon.kindle.util.osgi.ServiceAccessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Takes action on an update companion mappings to-do item
 */
public class CompanionMappingToDoHandler extends AbstractAudibleToDoHandler {
    private static final Log LOG = Log.getLogger(CompanionMappingToDoHandler.class.getSimpleName());

    private static final LogMessage relationshipErrorMessage = new LogMessage("exceptionFromRelationshipManager");
    private static final LogMessage initFailedMessage = new LogMessage("HandlerInitFailed", new String[]{"reason"});
    private static final LogMessage marketplaceNotSupportedMessage = new LogMessage("CurrentMarketplaceNotSupported",
            new String[]{"marketplace", "todoTopic"});
    private static final LogMessage mappingsRequestedMessage = new LogMessage("CompanionMappingsRequested", new String[]{"marketplace"});
    private static final LogMessage mappingHandledMessage = new LogMessage("CompanionMappingToDoHandled", new String[]{"marketplace"});

    private static final String downloadAction = "DOWNLOAD";

    /**
     * The only topic this handler registers for, returned as-is by getSupportedTopics; a singleton
     * list is immutable, so callers cannot add topics to it.
     */
    private static final List<String> legacyTopics = Collections.singletonList("legacy.DOWNLOAD.AUCM");

    /**
     * Delay in milliseconds before the relationship fetch time is reset, so one second.
     */
    private static final long sleepMillis = 1000l;

    private final IRelationshipManager relationshipManager;
    private final WSMarketplaceService marketplaceService;
    private final RegistrationHelper registrationHelper;

    /**
     * Constructor for CompanionMappingToDoHandler
     * 
     * @param serviceAccessor
     */
    public CompanionMappingToDoHandler(final ServiceAccessor serviceAccessor) {
        super(serviceAccessor, new ToDoHelper(), MetricsUtils.getInstance());

        marketplaceService = (WSMarketplaceService) this.serviceAccessor.getService(WSMarketplaceService.class);
        // Construction fails outright when the marketplace service is missing, because handleItem
        // calls it on every download action without a null check.
        if (marketplaceService == null) {
            LOG.error(initFailedMessage, new String[]{"WSMarketplaceServiceNotLoaded"}, "WSMarketplaceService not loaded");
            throw new RuntimeException("WSMarketplaceService not loaded");
        }

        relationshipManager = RelationshipManager.getInstance();
        registrationHelper = new RegistrationHelper(amazonRegistrationService);
    }

    /**
     * Takes every collaborator from the caller instead of building defaults, and it does not
     * null-check marketplaceService the way the public constructor does.
     */
    CompanionMappingToDoHandler(final ServiceAccessor serviceAccessor, final ToDoHelper toDoHelper,
            final IRelationshipManager relationshipManager, final WSMarketplaceService marketplaceService,
            final RegistrationHelper registrationHelper, final MetricsUtils metricsUtils) {
        super(serviceAccessor, toDoHelper, metricsUtils);

        this.relationshipManager = relationshipManager;
        this.marketplaceService = marketplaceService;
        this.registrationHelper = registrationHelper;
    }

    @Override
    protected List<String> getSupportedTopics() {
        return legacyTopics;
    }

    public boolean handleItem(ToDoItem toDoItem) {
        final JSONObject payload = parsePayload(toDoItem);
        
        //errors already reported if null
        if (payload == null) {
            return false;
        }
        
        AudibleSdkUtil.logInfo(LOG, handleToDoMessage, new String[] { "starting", toDoItem.getId(), toDoItem.getTopic()}, null);

        String action = (String) payload.get("action");

        // Upper-casing with Locale.US makes the match case-insensitive without depending on the
        // device locale, so "download" becomes "DOWNLOAD". A null action falls through to the
        // unsupported branch.
        if (action != null && downloadAction.equals(action.toUpperCase(Locale.US))) {
            final String currentMarketplaceId = registrationHelper.getCurrentMarketplace();
            if (!marketplaceService.isMarketplaceSupported(currentMarketplaceId)) { // fail if unsupported
                LOG.warning(marketplaceNotSupportedMessage, new String[] {currentMarketplaceId, toDoItem.getTopic()},
                        "CurrentMarketplaceNotSupported");
                // An item for an unsupported marketplace is still submitted back, with its own
                // reason string, before handling returns false.
                toDoHelper.submitWithRetry(toDo, toDoItem, 2, "CurrentMarketplaceNotSupported");

                Map<String, String> metricParams = new HashMap<String, String>();
                metricParams.put("marketplace", currentMarketplaceId);
                metricsUtils.logEventWithMap("CompanionMappingToDo", "MarketplaceNotSupported", metricParams);
                return false;
            }

            // wait a second before requesting the companion mappings
            try {
                // If the sleep is interrupted, the error is only logged and processing continues
                // without the full wait.
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e) {
                LOG.error("Exception while sleep" + e.getMessage());
            }

            // Any exception from the reset, not only checked ones, is reported and ends handling
            // with false. In that case neither the success metric nor the submission runs.
            try {
                relationshipManager.resetFetchTime();
                AudibleSdkUtil.logInfo(LOG, mappingsRequestedMessage, new String[] { currentMarketplaceId}, "Companion mappings requested");
            }
            catch (Exception e) {
                reportError(toDoItem, relationshipErrorMessage, "exceptionFromRelationshipManager");
                metricsUtils.logEvent("CompanionMappingToDo", "CompanionMappingUpdateError");
                return false;
            }
            metricsUtils.logEvent("CompanionMappingToDo", "ToDoSuccess");
            toDoHelper.submitWithRetry(toDo, toDoItem, 1, "CMDownloadStarted");
            AudibleSdkUtil.logInfo(LOG, mappingHandledMessage, new String[] { currentMarketplaceId}, "Companion Mapping ToDo handled");
            return true;
        }
        else {
            // reportFailure handles the rejection, and the raw action, which may be null, is
            // recorded in the metric.
            reportFailure(toDoItem, "unsupportedAction");
            recordMetric("CompanionMappingToDo", "UnsupportedAction", action);
            return false;
        }
    }
}
