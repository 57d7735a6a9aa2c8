/*
 * Downloads the companion-mapping JSON through the transfer service, tracks the in-flight
 * transfer, and hands the saved file to the parser, whose registered listener (StorageController
 * by default) stores the results. A request builds one client-data key, which serves as dedup key,
 * file name and key into pendingTransfers. onTransferStatus later uses that key to find the
 * wrapper and either cancel it or complete it and parse the file. requestInProgress allows one
 * transfer at a time and stopRequested blocks new ones until reset. An empty response is retried a
 * limited number of times, and the retry keeps the request's full or incremental kind.
 */
package com.amazon.audible.sdk.hushpuppy.services.cm;

import com.amazon.audible.sdk.hushpuppy.domain.CompanionMappingCallType;
import com.amazon.audible.sdk.hushpuppy.domain.TransferDownloadRequestDescBuilder;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.ICMNetworkClient;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICMParserListener;
import com.amazon.audible.sdk.hushpuppy.parser.cm.ICompanionMappingParser;
import com.amazon.audible.sdk.hushpuppy.parser.cm.impl.CompanionMappingParser;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IMarketplaceEndpoints;
import com.amazon.audible.sdk.hushpuppy.repository.impl.StorageController;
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
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferRequestDesc;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Companion Mapping Network client, which requests and parses the companion mapping response,
 * sending the data to interested subscribers.
 *
 */
public final class CMNetworkClient implements ICMNetworkClient, TransferListener
{

    private static final Log LOG = Log.getLogger(CMNetworkClient.class.getName());

    /**
     * Each template names its fields. Every log call passes its values in the same order, for
     * example requestDetailLog takes the full-request flag and then the modification time.
     */
    private static final LogMessage requestLog = new LogMessage("CMRequest",
            new String[]{"Message"});
    private static final LogMessage requestDetailLog = new LogMessage("CMRequest",
            new String[]{"isCMUpdateFull", "lastfetchservertime"});
    private static final LogMessage requestFailedLog = new LogMessage("CMRequestFailed",
            new String[]{"isCMUpdateFull", "reason"});
    private static final LogMessage responseParsingLog = new LogMessage("CMResponseParsing",
            new String[]{"Message", "ErrorCode"});
    private static final LogMessage responseHeadersLog = new LogMessage("CMResponseHeaders",
            new String[]{"Key", "Value"});
    private static final LogMessage transferFailedLog = new LogMessage("CMTransferFailed",
            new String[]{"errorCode", "responseCode"});
    private static final LogMessage parseFailedLog = new LogMessage("CMParseFailed",
            new String[]{"errorMessage"});

    /**
     * Caps consecutive empty-response retries: three retries follow the first empty file, and the
     * fourth empty file in a row ends the retries.
     */
    private static final int MAX_EMPTY_RETRIES = 3;

    /**
     * Represents the local time of the last full request to the server.  This is used to prevent too
     * many requests in a small window of time
     */
    private long lastFetchTime = TimeUnit.MINUTES.toMillis(0);

    /**
     * Sixty seconds in milliseconds. This is the throttle window measured from the last full
     * request placed.
     */
    private static final long recentFetchWindow = TimeUnit.MINUTES.toMillis(1);

    private static final String contentEncodingHeader = "Content-Encoding";
    private static final String GZIP = "gzip";
    /**
     * Prefix of every client-data key. It contains no underscore, so the first underscore in a key
     * always separates the timestamp from the call type.
     */
    private static final String classSimpleName = CMNetworkClient.class.getSimpleName();
    private static final String serviceName = "CompanionMappingService";

    /**
     * All four flags are true. They fill the %b placeholders of the endpoint URL templates and of
     * the exclude parameters. flagThree appears only in a log line.
     */
    private static final boolean flagOne = true;
    private static final boolean flagTwo = true;
    private static final boolean flagThree = true;
    private static final boolean flagFour = true;

    /**
     * Appended to full-request URLs. With the flags above, they render as
     * "&excludeFullDelete=true" and "&excludeUpsell=true".
     */
    private static final String excludeFullDeleteParam = "&excludeFullDelete=%b";
    private static final String excludeUpsellParam = "&excludeUpsell=%b";

    private static final String UNDERSCORE = "_";

    private final String parsingThreadName = "CompanionMappingParsingThread";

    /**
     * Set only after a transfer has been started and cached. It is cleared when onTransferStatus
     * sees a terminal status, and while it is set further requests are dropped.
     */
    private final AtomicBoolean requestInProgress = new AtomicBoolean(false);
    /**
     * Records when the latest request began. It is used as the start time of the download-time
     * metric in handleSuccess.
     */
    private final AtomicLong lastRequestTime = new AtomicLong(0);
    private final TransferService transferService;
    private final WSMarketplaceService marketplaceService;
    private final ICompanionMappingParser companionParser;
    // Map of the Transfer responses being processed.
    private final Map<String, CMTransferWrapper> pendingTransfers = new HashMap<String, CMTransferWrapper>();
    private final DynamicConfigService dynamicConfigService;
    private final RegistrationHelper registrationHelper;
    private final HouseholdService householdService;
    private final MetricsUtils metricsUtils;

    /**
     * Set by cancelPendingRequests and cleared only by reset. While it is set, every request is
     * dropped.
     */
    private boolean stopRequested = false;
    private boolean forceFullRequest = false;
    /**
     * Counts consecutive empty responses. Any non-empty response resets it, and so does reaching
     * the cap.
     */
    private int emptyResponseRetries;

    /**
     * Production wiring: framework services, the parser instance, and StorageController as the
     * parser listener that receives parse results.
     */
    public CMNetworkClient() {
        this((TransferService) Framework.getService(TransferService.class),
                (WSMarketplaceService) Framework.getService(WSMarketplaceService.class),
                CompanionMappingParser.getInstance(),
                StorageController.getInstance(),
                ((SystemServices) Framework.getService(SystemServices.class)).getDynamicConfigService(),
                new RegistrationHelper((AmazonRegistrationService) Framework.getService(AmazonRegistrationService.class)),
                MetricsUtils.getInstance(), (HouseholdService) Framework.getService(HouseholdService.class)
        );
    }

    CMNetworkClient(TransferService transferService, WSMarketplaceService wsMarketplaceService,
        ICompanionMappingParser parser, ICMParserListener cmParserListener,
        DynamicConfigService dynamicConfigService, RegistrationHelper registrationHelper, MetricsUtils metricsUtils,
        HouseholdService householdService)
    {
        this.transferService = transferService;
        this.marketplaceService = wsMarketplaceService;
        this.companionParser = parser;
        // The listener is registered while the client is being built, so parse results flow to it
        // for every file this client hands to the parser.
        this.companionParser.addListener(cmParserListener);
        this.dynamicConfigService = dynamicConfigService;
        this.registrationHelper = registrationHelper;
        this.householdService = householdService;
        this.metricsUtils = metricsUtils;
    }

    /**
     * See {@link ICMNetworkClient#requestCompanionMappingChanges(long)}
     */
    @Override
    public synchronized void requestCompanionMappingChanges(long tLatestModificationTime) {
        // A non-zero time makes the private method issue an INCREMENTAL request from that
        // modification time.
        requestCompanionMapping(tLatestModificationTime);
        this.metricsUtils.logEvent("WhisperSyncForVoice",
                "CompanionMappingPartialRequest");
    }

    @Override
    public synchronized  void requestCompanionMapping() {
        this.forceFullRequest = false;
        LOG.logInfo(requestDetailLog, new String[]{flagThree + "", getLastFetchTime() + ""},
                "Making companion mapping full request");
        // Zero is the marker for a FULL request in the private method.
        requestCompanionMapping(0);
        this.metricsUtils.logEvent("WhisperSyncForVoice",
                "CompanionMappingFullRequest");
    }

    @Override
    public long getLastFetchTime() {
        // Read from dynamic config. StorageController.onParseComplete writes this value, and
        // cancelPendingRequests resets it to 0.
        return CompanionMappingServiceHelper.getLastResponseTime(this.dynamicConfigService);
    }

    /**
     * Cancels any pending requests, also prevent any new requests being sent out
     */
    @Override
    public void cancelPendingRequests() {
        // Clear out the last response time
        LOG.logInfo(requestLog, new String[]{"Resetting Last Fetch Server Time"}, "StopAllRequests");
        // Zeroing the stored server time means a caller who passes getLastFetchTime to a request
        // afterwards gets a FULL request.
        CompanionMappingServiceHelper.setLastResponseTime(this.dynamicConfigService, 0);
        stopRequested = true;
        // Stops the transfers already in flight. The flag above blocks new ones until reset.
        cancelAllTransfers();
    }

    private void requestCompanionMapping(long tLatestModificationTime) {
        Profile profile = this.householdService.getActiveProfile();
        // No active profile, or any role other than CHILD, lets the request proceed.
        if (profile != null && profile.getHouseholdRole() == Profile.HouseholdRole.CHILD) {
            LOG.info("Skipping companion request since a child profile is currently active.");
            this.metricsUtils.logEvent("WhisperSyncForVoice", "CompanionMappingSkipFullRequestInFreeTime");
            // No companion request during free time active.
            return;
        }

        // A modification time of 0 means FULL and anything else means INCREMENTAL. For example, 0
        // becomes FULL and 5000 becomes INCREMENTAL.
        boolean isFullRequest = (tLatestModificationTime == 0);
        // Recorded before the in-progress and stop checks, so it is updated even when the request
        // is dropped below.
        this.lastRequestTime.set(System.currentTimeMillis());
        AudibleSdkUtil.logInfo(LOG, requestDetailLog, new String[]{isFullRequest + "", tLatestModificationTime + ""},
                "Companion mapping request.");

        final CompanionMappingCallType callType = (isFullRequest) ? CompanionMappingCallType.FULL
                : CompanionMappingCallType.INCREMENTAL;

        // Only one transfer may be in flight, and a request made meanwhile is dropped, not queued.
        if(requestInProgress.get()) {
            LOG.logInfo(requestDetailLog, new String[]{isFullRequest + "", tLatestModificationTime + ""},
                    "Companion mapping request is currently in progress. Dropping this request.");
            this.metricsUtils.logEvent("WhisperSyncForVoice",
                    "CompanionMappingRequestInProgress");
            return;
        }

        if(stopRequested) {
            LOG.logInfo(requestDetailLog, new String[]{isFullRequest + "", tLatestModificationTime + ""},
                    "Stop Companion mapping request is places. Dropping this request.");
            this.metricsUtils.logEvent("WhisperSyncForVoice",
                    "CompanionMappingStopInProcess");
            return;
        }

        // The URL comes from the current marketplace's endpoints. It is null when that marketplace
        // has none.
        final String requestUrl = buildRequestUrl(tLatestModificationTime);
        // One key ties everything together, for example "CMNetworkClient12345_FULL". It is the
        // client data, the dedup key, the file name and the pendingTransfers key.
        final String clientData = buildClientData(callType);
        // The response is downloaded to this path, and handleSuccess rebuilds the same path from
        // the returned client data.
        final String filePath = buildFilePath(clientData);

        final TransferDownloadRequestDescBuilder builder = new TransferDownloadRequestDescBuilder(requestUrl, filePath);

        builder.setClientData(clientData);
        builder.setDeduplicationKey(clientData);
        builder.setExcludedTransports(null); // No excluded transports
        // Registering this client as the listener routes every status of the transfer to
        // onTransferStatus.
        final TransferRequestDesc requestDesc = builder.setTransferListener(this).build();

        // Make a request to the server.
        LOG.logInfo(requestDetailLog, new String[]{isFullRequest + "", tLatestModificationTime + ""},
                "Making companion mapping request");

        final Transfer transfer = transferService.startTransfer(requestDesc);

        // Leaving early here does not set requestInProgress, so a later request is not blocked by
        // this failure.
        if (transfer == null) {
            LOG.logInfo(requestFailedLog, new String[] {isFullRequest + "",
                    "Unable to create Transfer Object"}, String.valueOf(transfer));
            return;
        }

        // The transfer service reported this key as a duplicate, so no wrapper is cached and the
        // flag stays clear.
        if (transfer.isDuplicate()) {
            LOG.logInfo(requestFailedLog, new String[]{isFullRequest + "",
                    "Duplicate Transfer Object"}, transfer.toString());
            return;
        }

        LOG.logInfo(requestDetailLog, new String[] { isFullRequest + "",
                tLatestModificationTime + ""}, "Placing CM Request in local cache");

        // Cached under the client data so the status callback can find this transfer and learn
        // whether it was full.
        putWrapper(clientData, new CMTransferWrapper(transfer, isFullRequest));

        // Only placed FULL requests start the throttle window that isThrottled checks.
        if (callType == CompanionMappingCallType.FULL) {
            updateLastFetchTime();
        }

        forceFullRequest = false;
        // Request in progress - drop any new companion mapping requests
        requestInProgress.set(true);
    }

    public void onTransferStatus(TransferStatus status) {
        // Status 0, 9, 15, 19 and 1000 go through handleFailure, 8 goes through handleSuccess, and
        // every other value is only logged. Every branch that calls a handler clears
        // requestInProgress first, so the handler's retry or any new request is not dropped as in
        // progress.
        switch (status.getStatus()) {
        // Failure states
        case 0:
        case 9:
        case 15:
        case 19:
            LOG.logInfo(responseParsingLog, new String[]{"Transfer Failed Internal Error",
                    status.getErrorCode() + ""}, null);
            requestInProgress.set(false);
            handleFailure(status);
            break;
        // Progress and unknown statuses leave requestInProgress set, so requests stay blocked
        // until a terminal status arrives.
        case 5:
            LOG.logInfo(responseParsingLog, new String[]{"Transfer in Progress",
                    status.getErrorCode() + ""}, null);
            break;
        case 8:
            LOG.logInfo(responseParsingLog, new String[]{"Transfer Completed",
                    status.getErrorCode() + ""}, null);
            logResponseHeaders(status.getHeaders());
            requestInProgress.set(false);
            handleSuccess(status);
            break;
        case 1000:
            LOG.logInfo(responseParsingLog, new String[]{"Transfer Cancelled",
                    status.getErrorCode() + ""}, null);
            requestInProgress.set(false);
            handleFailure(status);
            break;
        default:
            LOG.logInfo(responseParsingLog, new String[]{"Transfer Default:" + status.getStatus(),
                    status.getErrorCode() + ""}, null);
            break;
        }
    }

    @Override
    public boolean isThrottled() {
        // True for sixty seconds after a full request was placed. For example, a request placed at
        // time T is throttled until T+60000 ms. The initial value and reset both use 0, so the
        // client is not throttled at those points.
        return new Date().getTime() - lastFetchTime < recentFetchWindow;
    }

    // Remove the pending transfer for this call and cancel it
    private void handleFailure(TransferStatus status) {
        final String uniqueKey = status.getClientData();
        // The wrapper is found by the client data that came back with the status. An unknown key
        // is only logged, and nothing is cancelled.
        final CMTransferWrapper wrapper = getWrapper(uniqueKey);
        Transfer transfer = (wrapper != null) ? wrapper.getTransfer() : null;

        if (transfer == null) {
            LOG.logInfo(requestLog, new String[]{"Got a Null transfer back for the uniqueKey"},
                    "Unable to removePending Transfer");
            return;
        }

        removeWrapper(uniqueKey);
        // The wrapper is removed before the cancel, so the cache no longer holds this transfer.
        transferService.cancelTransfer(transfer);
        this.metricsUtils.logEvent("WhisperSyncForVoice",
                "CompanionMappingRequestFailed");
        LOG.logError(transferFailedLog, new String[] {
                String.valueOf(status.getStatus()), String.valueOf(status.getResponseCode())}, null);

    }

    private void handleSuccess(TransferStatus status) {
        String uniqueKey = status.getClientData();
        String filePath = buildFilePath(uniqueKey);
        // The call type is the text after the first underscore of the key. For example,
        // "CMNetworkClient12345_FULL" yields FULL.
        CompanionMappingCallType callType = CompanionMappingCallType.valueOf(uniqueKey.substring(uniqueKey.indexOf(UNDERSCORE) + 1));

        LOG.info("Acknowledging transfer, callType: "+ callType.toString());

        final CMTransferWrapper wrapper = getWrapper(uniqueKey);
        Transfer transfer = (wrapper != null) ? wrapper.getTransfer() : null;

        if (transfer == null) {
            LOG.logInfo(requestLog, new String[]{"Got a Null transfer back for the uniqueKey"},
                    "Unable to acknowldge Transfer");
            return;
        }

        // Measures the time from the latest request start to this completion.
        this.metricsUtils.logTimedEvent("WhisperSyncForVoice",
                "CompanionMappingDownloadTime", this.lastRequestTime.get());

        // The transfer is acknowledged and removed from the cache before the file is read, so a
        // later parse failure leaves nothing pending.
        transferService.completeTransfer(transfer);
        removeWrapper(uniqueKey);
        LOG.logInfo(requestLog, new String[]{"Acknowledge Transfer and Removed from Cache"}, null);

        try {
            File file = new File(filePath);
            if (AudibleSdkUtil.isFileEmpty(filePath)) {
                LOG.logWarning(responseParsingLog, new String []
                        {" Empty file received"}, null);
                this.metricsUtils.logEvent("WhisperSyncForVoice",
                        "CompanionMappingEmptyResponseReceived");
                // With the cap of 3, empty responses one to three each trigger a retry, using
                // counts 1, 2 and 3. A fourth consecutive empty response resets the count and
                // gives up.
                if (emptyResponseRetries < MAX_EMPTY_RETRIES) {
                    //Retry up to 3 times on empty Json
                    ++emptyResponseRetries;
                    AudibleSdkUtil.logDebug(LOG, "Empty Json received, retrying attempt: "
                            + emptyResponseRetries);
                    // The empty file is deleted before the retry, which writes to a new path
                    // because its key carries a new timestamp. If the delete throws, the catch
                    // below logs it and no retry is issued.
                    Files.delete(Paths.get(filePath));
                    retryRequest(wrapper);
                } else {
                    emptyResponseRetries = 0;
                    LOG.logWarning(responseParsingLog, new String[]{" Retry count reached ",
                            "Only empty files are received"}, null);
                }
            } else {
                emptyResponseRetries = 0;
                // Parsing runs on the thread pool, so this callback returns without waiting for
                // the parser.
                parseResponseFile(file, callType);
            }
        } catch (IOException e) {
            LOG.logWarning(responseParsingLog, new String[]{ " Error while reading or deleting the" +
                    " response file ", e.getMessage()}, null);
        }
    }

    /**
     * These helpers lock on this, the same monitor as the public request methods, so cache access
     * from the request methods and from the status callbacks is serialized.
     */
    private synchronized void putWrapper(final String uniqueKey, final CMTransferWrapper wrapper) {
        // A null key or wrapper is ignored, and nothing is stored.
        if (uniqueKey != null && wrapper != null) {
            this.pendingTransfers.put(uniqueKey, wrapper);
        }
    }

    private synchronized CMTransferWrapper getWrapper(final String uniqueKey) {
        return (uniqueKey == null) ? null : this.pendingTransfers.get(uniqueKey);
    }

    private synchronized void removeWrapper(final String uniqueKey) {
        if (uniqueKey == null) return;
        this.pendingTransfers.remove(uniqueKey);
    }

    // Cancel every pending transfer.
    private synchronized void cancelAllTransfers() {
        // Cancels every cached transfer but leaves its entry in the map. handleFailure removes an
        // entry when a failure or cancelled status for that key arrives.
        for(Map.Entry<String, CMTransferWrapper> entry : this.pendingTransfers.entrySet()) {
            this.transferService.cancelTransfer(entry.getValue().getTransfer());
        }
    }

    private void retryRequest(final CMTransferWrapper wrapper) {
        // The retry runs on the thread pool, not inside the status callback. A full wrapper goes
        // through the private method and an incremental one through
        // requestCompanionMappingChanges. In both cases the value from getLastFetchTime decides
        // FULL (zero) or INCREMENTAL.
        ThreadPool.getInstance().execute(
                () -> {
                    if (wrapper.isFull()) {
                        requestCompanionMapping(getLastFetchTime());
                    } else {
                        requestCompanionMappingChanges(getLastFetchTime());
                    }
                },
                "retryThreadPool");
    }

    private void parseResponseFile(final File jsonFile, final CompanionMappingCallType callType) {
        ThreadPool.getInstance().execute(() -> {
            try {
                // An IllegalArgumentException from the parser is logged, and nothing further is
                // done with the file.
                companionParser.parse(jsonFile, callType, true);
            } catch (IllegalArgumentException e) {
                LOG.logWarning(parseFailedLog, new String[] {e.getMessage()}, null);
            }
        }, parsingThreadName);
    }


    private String buildClientData(CompanionMappingCallType callType) {
        // Builds the class name, the current millis, an underscore and the call type, for example
        // "CMNetworkClient12345_INCREMENTAL". Two requests made in the same millisecond with the
        // same type would get the same key.
        final StringBuilder buffer = new StringBuilder();
        buffer.append(CMNetworkClient.classSimpleName);
        buffer.append(System.currentTimeMillis());
        buffer.append(UNDERSCORE);
        buffer.append(callType.toString());
        return buffer.toString();
    }

    private String buildFilePath(final String fileName) {
        // Produces "<audible directory>/<key>.json", and the same input always yields the same
        // path.
        return String.format("%s/%s.json", AudibleSdkUtil.getAudibleDirectory(), fileName);
    }

    private String buildRequestUrl(long latestModificationTime) {
        final IMarketplaceEndpoints endpoints = this.marketplaceService.getEndpoints(
                this.registrationHelper.getCurrentMarketplace());
        if (endpoints == null) {
            return null;
        }

        final StringBuilder urlBuilder = new StringBuilder();
        // Zero or negative times select the full URL, and positive times select the partial URL.
        if (latestModificationTime <= 0)
        {
            // Initial "Full" call
            urlBuilder.append(String.format(endpoints.getFullCompanionMappingUrl().toString(), flagOne));
            //Add query parameters
            urlBuilder.append(String.format(excludeFullDeleteParam, flagFour));
            // The full URL is the template formatted with flagOne, followed by both exclude
            // parameters, for example "...&excludeFullDelete=true&excludeUpsell=true".
            urlBuilder.append(String.format(excludeUpsellParam, flagFour));

        }
        else
        {
            // The partial template gets the flag and the modification time, in that order.
            urlBuilder.append(String.format(endpoints.getPartialCompanionMappingUrl().toString(),
                    flagTwo, latestModificationTime));
        }
        AudibleSdkUtil.logDebug(LOG, "CM URL string: " + urlBuilder.toString());

        return urlBuilder.toString();
    }

    private void logResponseHeaders(Map<String, String> responseHeaders)
    {
        // log all the headers
        for(Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            // Each header becomes one log entry of key and value.
            AudibleSdkUtil.logInfo(LOG, responseHeadersLog, new String[]{ entry.getKey(), entry.getValue()},
                    "CM Response Headers");
        }
    }

    @Override
    public void reset() {
        // The only place that clears stopRequested, which re-enables requests. It also clears the
        // retry count and the throttle window.
        this.emptyResponseRetries = 0;
        this.stopRequested = false;
        this.lastFetchTime = 0;
    }


    private void updateLastFetchTime() {
        // Create the timestamp for rate-limiting purposes
        Date newDate = new Date();
        // Full requests stamp the wall-clock time here, which starts the window checked by
        // isThrottled.
        lastFetchTime = newDate.getTime();
    }
}
