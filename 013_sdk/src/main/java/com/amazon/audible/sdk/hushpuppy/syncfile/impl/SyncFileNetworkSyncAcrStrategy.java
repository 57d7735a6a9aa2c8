package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.download.AudibleDownloadRequest;
import com.amazon.audible.sdk.download.RequestAlreadyExistsException;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadStringListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileStrategyStateChangeListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadStrategy;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileState;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Helper to carry out the work of retrieval of a single syncFile for a pair of ebook and audiobook titles.
 * Has a handle to {@link ISyncFileStrategyStateChangeListener} so that it can notify about certain states i.e. success/failure/etc
 *
 */
public class SyncFileNetworkSyncAcrStrategy extends SyncFileDownloadStrategy {
    private static final Log LOG = Log.getLogger(SyncFileNetworkSyncAcrStrategy.class.getName());

    /**
     * Appended to the base URL from BusinessTranslations. The slots take the event's ebook ACR,
     * file name and customer id, in that order. String.format inserts them exactly as given.
     */
    public static final String SYNC_ACR_URL_FORMAT = "?eBookAsin=%s&eBookGuid=%s&audioBookACR=%s";

    /**
     * Constructor
     *
     * @param event
     *            the event for which the sync file download has been requested
     * @param stateListener
     *            the listener to handle the state changes from sync download strategy
     * @param downloadManager
     *            the download manager to enqueue the request
     * @throws IllegalArgumentException
     *             in case any required field is missing
     */
    public SyncFileNetworkSyncAcrStrategy(final SyncFileDownloadEvent event,
                                          final ISyncFileStrategyStateChangeListener stateListener, final AudibleDownloadManager downloadManager)
            throws IllegalArgumentException {
        this(event, stateListener, downloadManager, MetricsUtils.getInstance());
    }

    /**
     * Constructor
     *
     * @param event
     *            the event for which the sync file download has been requested
     * @param stateListener
     *            the listener to handle the state changes from sync download strategy
     * @param downloadManager
     *            the download manager to enqueue the request
     * @param metricsUtils
     *            the metrics logger class
     * @throws IllegalArgumentException
     *             in case any required field is missing
     */
    public SyncFileNetworkSyncAcrStrategy(final SyncFileDownloadEvent event,
                                          final ISyncFileStrategyStateChangeListener stateListener, final AudibleDownloadManager downloadManager,
                                          final MetricsUtils metricsUtils) throws IllegalArgumentException {
        super(event, stateListener, downloadManager, metricsUtils);
    }

    @Override
    public void start() {
        AudibleSdkUtil.logDebug(LOG, "Starting the SyncFileNetworkSyncAcrStrategy on background thread: "
                + AudibleSdkUtil.getCurrentThreadName());
        // Runs on the calling thread and only enqueues the request. Later progress arrives through
        // the download manager's listener callbacks.
        onStartDownload();
    }

    @Override
    protected void notifyResult(boolean isSuccess, String errorMessage) {
        // The outcome is interpreted by the current state. Success while FETCHING_SYNC_ACR only
        // logs, leaving the state unchanged. Failure in either phase ends in FINISHED_WITH_ERROR.
        // A result arriving in any other state is ignored.
        if (isSuccess) {
            if (SyncFileState.FETCHING_SYNC_ACR.equals(state)) {
                LOG.logInfo(SUCCESS_DOWNLOADING_SYNC_ACR_MESSAGE, new String[] { "SyncACR Download success" }, errorMessage);
            }
            else if (SyncFileState.DOWNLOADING_SYNC_FILE.equals(state)) {
                LOG.logInfo(SUCCESS_DOWNLOADING_SYNC_FILE_MESSAGE, new String[] { "SyncFile Download success" }, errorMessage);
                setState(SyncFileState.DOWNLOADED);
            }
        }
        else { // Error
            if (SyncFileState.FETCHING_SYNC_ACR.equals(state)) {
                LOG.logError(ERROR_DOWNLOADING_SYNC_ACR_MESSAGE, new String[] { "Unable to download syncACR" }, errorMessage);
                setState(SyncFileState.FINISHED_WITH_ERROR);
            }
            else if (SyncFileState.DOWNLOADING_SYNC_FILE.equals(state)) {
                LOG.logError(ERROR_DOWNLOADING_SYNC_FILE_MESSAGE, new String[] { "Unable to download sync file" }, errorMessage);
                setState(SyncFileState.FINISHED_WITH_ERROR);
            }
        }
    }

    @Override
    protected void onStartDownload() {
        // Only a strategy still in NONE may start. A repeated call finds FETCHING_SYNC_ACR or
        // later and is logged and dropped, so each instance fetches at most once.
        if (SyncFileState.NONE.equals(state)) {
            // The state moves before the request is built. The listener therefore always hears
            // FETCHING_SYNC_ACR before any FINISHED_WITH_ERROR below.
            setState(SyncFileState.FETCHING_SYNC_ACR);
            AudibleDownloadRequest requestToFetchSyncAcr = null;
            try {
                requestToFetchSyncAcr = createSyncAcrRequest();
            }
            catch (MalformedURLException e) {
                LOG.logError(ERROR_DOWNLOADING_SYNC_ACR_MESSAGE,
                        new String[] { "Unable to create a valid Sync ACR request" }, e.getMessage());
                setState(SyncFileState.FINISHED_WITH_ERROR);
                return;
            }

            if (requestToFetchSyncAcr != null) {
                try {
                    downloadManager.addDownloadRequest(requestToFetchSyncAcr);
                }
                catch (RequestAlreadyExistsException e) {
                    LOG.logWarning(ERROR_DOWNLOADING_SYNC_ACR_MESSAGE, new String[] { "Unable to enqueue the Sync ACR request" },
                            e.getMessage());
                    setState(SyncFileState.FINISHED_WITH_ERROR);
                    return;
                }
                AudibleSdkUtil.logDebug(LOG, "Request to get Download syncFileACR has been enqueued");
            }
            else {
                // createSyncAcrRequest either returns a new request or throws, so this branch is
                // not reached with the shown helper.
                LOG.logError(ERROR_DOWNLOADING_SYNC_ACR_MESSAGE,
                        new String[] { "Unable to create a valid Sync ACR request" }, null);
                setState(SyncFileState.FINISHED_WITH_ERROR);
            }
        }
        else {
            LOG.logError(ERROR_DOWNLOADING_SYNC_ACR_MESSAGE,
                    new String[] { "Invalid state to begin retrieving sync ACR" }, "Dropping the request");
        }
    }

    @Override
    protected synchronized void setState(SyncFileState newState) {

        final SyncFileState prevState = state;
        state = newState;

        AudibleSdkUtil.logDebug(LOG, "SyncFileState: Moving from " + prevState + " to " + state);

        // Only notify when sync file is downloaded or download fails or when started fetchinSyncAcr
        switch (state) {
            case FETCHING_SYNC_ACR:
            case DOWNLOADING_SYNC_FILE: // If download syncfile is started notify controller
            case DOWNLOADED:
            case FINISHED_WITH_ERROR:
                notifyStateChanged();
                break;
            default:
                // Do nothing for other states.
                break;
        }
    }

    /**
     * Notifies the listener about the state changes.
     */
    private void notifyStateChanged() {
        // relationship is assigned only after the sync ACR response is parsed. Earlier
        // notifications carry whatever value it held before.
        stateListener.onStrategyStateChanged(state, event.getEbookAcr(), relationship);
    }

    /**
     * Helper to create the {@link AudibleDownloadRequest} to downlaod the syncFileACR for the syncFiles associated with
     * the {@link SyncFileDownloadEvent}
     *
     * @return the {@link AudibleDownloadRequest} to get sync ACR for a file
     * @throws MalformedURLException can be thrown by {@link URL} internal class.
     */
    private AudibleDownloadRequest createSyncAcrRequest() throws MalformedURLException {
        StringBuilder urlSb = new StringBuilder();
        BusinessTranslations trans = BusinessTranslations.getInstance();
        urlSb.append(trans.getSyncFileAcrUrl());
        urlSb.append(String.format(SYNC_ACR_URL_FORMAT, event.getEbookAcr(), event.getFileName(),
                event.getCustomerId()));
        AudibleSdkUtil.logDebug(LOG, "URL for retrieving sync ACR: " + urlSb.toString());
        // Validate the URL
        new URL(urlSb.toString());

        // The URL object above is discarded. It serves only to raise MalformedURLException before
        // anything is enqueued.
        final AudibleDownloadStringListener listener = new SyncAcrDownloadListener();
        return new AudibleDownloadRequest(urlSb.toString(), null, null, null, null, false, listener);
    }

    /**
     * An inner class, so its callbacks update the enclosing strategy's syncAcr, relationship and
     * state. Every failure callback ends in notifyResult(false, ...).
     */
    class SyncAcrDownloadListener implements AudibleDownloadStringListener {

        @Override
        public void onNoNetworkConnection() {
            notifyResult(false, "No network Connection. Will Retry once it connects.");
        }

        @Override
        public void onRequestCancelled() {
            notifyResult(false, "Request Cancelled");
        }

        @Override
        public void onFailed() {
            notifyResult(false, "Request Failed");
        }

        @Override
        public void onRequestFailedDeviceNotRegistered() {
            notifyResult(false, "Request Failed because Device is not registered");
        }

        @Override
        public boolean onHeadersReceived(Map<String, List<String>> headers, int statusCode) {
            LOG.info("Server response received for downloadin syncACR, status Code: " + statusCode);
            if (statusCode == 404) {
                metricsUtils.logEvent("WhisperSyncForVoice", "SyncAcrNotFound");
                syncAcr = "";
                notifyResult(false, "SyncFileACR not found on the server");
                return false;
            }else if(statusCode >= 400 && statusCode <500 ) {
                // Catch any 4xx client errors
                metricsUtils.logEvent("WhisperSyncForVoice", "SyncAcrClientErrorWith"+statusCode);
                syncAcr = "";
                notifyResult(false, "Client error - 4XX Range Error - For retrieving syncACR");
                return false;
            }else if(statusCode >= 500 && statusCode <505 ) {
                // Catch 5xx server errors
                metricsUtils.logEvent("WhisperSyncForVoice", "SyncAcrServerErrorWith"+statusCode);
                notifyResult(false, "Server error - 5XX Range Error - For downloading syncfile");
                return false;
            }
            return true;
        }

        @Override
        public void onStringDataReceived(final String result, final long elapsedTimeMillis) {
            // A null or empty syncAcr makes SyncRelationship.fromEvent throw
            // IllegalArgumentException. In that case the success notification and downloadSyncFile
            // are not reached.
            syncAcr = parseSyncFileAcr(result);

            metricsUtils.logEvent("WhisperSyncForVoice", "SyncAcrFetchSuccess");
            metricsUtils.logDurationEvent("WhisperSyncForVoice", "SyncAcrFetchTime", elapsedTimeMillis);

            // relationship must be set before notifying and downloading, because notifications
            // pass it to the listener.
            relationship = SyncRelationship.fromEvent(event, syncAcr);
            notifyResult(true, "syncFileACR Retrieved");

            downloadSyncFile();

        }

    }

    /**
     * Expects a JSON object with a "syncDeliveryResponseMessage" object and a "syncFileACR"
     * string. The status is only logged, never checked. Only ParseException becomes null; a
     * missing message object or a value of the wrong type raises a runtime exception to the
     * caller.
     */
    private final String parseSyncFileAcr(final String result) {
        JSONParser parser = new JSONParser();
        try {
            AudibleSdkUtil.logDebug(LOG, "Response: " + result );
            JSONObject syncResponseObject = (JSONObject) parser.parse(result);

            JSONObject syncResponseMessageObject = (JSONObject)syncResponseObject.get("syncDeliveryResponseMessage");
            String syncDeliveryResponseStatus = (String)syncResponseMessageObject.get("syncDeliveryResponseStatus");
            AudibleSdkUtil.logDebug(LOG, "syncDeliveryResponseStatus: " + syncDeliveryResponseStatus );

            String syncFileAcr = (String)syncResponseObject.get("syncFileACR");
            AudibleSdkUtil.logDebug(LOG, "syncFileACR: " + syncFileAcr );
            return syncFileAcr;

        }
        catch (ParseException e) {
            LOG.error("Parse Exception" + e.getMessage());
        }
        return null;
    }

}
