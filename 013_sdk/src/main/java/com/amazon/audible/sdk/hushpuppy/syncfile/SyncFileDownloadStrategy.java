package com.amazon.audible.sdk.hushpuppy.syncfile;

import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.download.AudibleDownloadRequest;
import com.amazon.audible.sdk.download.RequestAlreadyExistsException;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadFileListener;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.net.HTTPUtil;

import java.util.List;
import java.util.Map;

/**
 * Carries out the download of the sync file of a {@link SyncFileDownloadEvent}. A strategy finds the acr of the
 * sync file in its own way, then calls {@link #downloadSyncFile()}; it reports its states to its
 * {@link ISyncFileStrategyStateChangeListener}.
 */
public abstract class SyncFileDownloadStrategy {

    /**
     * A single logger is shared by every strategy subclass, so the log messages below carry no
     * subclass name.
     */
    private static final Log LOG = Log.getLogger(SyncFileDownloadStrategy.class.getName());

    protected static final LogMessage ERROR_BUILDING_STRATEGY_MESSAGE =
            new LogMessage("SyncFileStrategyBuildError", new String[] { "Reason" });

    protected static final LogMessage SUCCESS_DOWNLOADING_SYNC_ACR_MESSAGE =
            new LogMessage("SyncAcrDownloadSuccess", new String[] { "Reason" });

    protected static final LogMessage ERROR_DOWNLOADING_SYNC_ACR_MESSAGE =
            new LogMessage("SyncAcrDownloadError", new String[] { "Reason" });

    protected static final LogMessage SUCCESS_DOWNLOADING_SYNC_FILE_MESSAGE =
            new LogMessage("SyncFileDownloadSuccess", new String[] { "Reason" });

    protected static final LogMessage ERROR_DOWNLOADING_SYNC_FILE_MESSAGE =
            new LogMessage("SyncFileDownloadError", new String[] { "Reason" });

    /** The event for which the sync file is downloaded. */
    protected final SyncFileDownloadEvent event;

    /** The listener told of the state changes. */
    protected final ISyncFileStrategyStateChangeListener stateListener;

    /** The download manager that carries out the requests. */
    protected final AudibleDownloadManager downloadManager;

    /** The metrics logger. */
    protected final MetricsUtils metricsUtils;

    /** The current state of the download. */
    protected volatile SyncFileState state = SyncFileState.NONE;

    /** The acr of the sync file, once found. */
    protected volatile String syncAcr;

    /** The sync relationship of the download, once the sync file acr is found. */
    protected volatile ISyncRelationship relationship;

    /**
     * Constructor
     *
     * @param event
     *            the event for which the sync file download has been requested
     * @param stateListener
     *            the listener to handle the state changes
     * @param downloadManager
     *            the download manager to enqueue the requests
     * @param metricsUtils
     *            the metrics logger
     * @throws IllegalArgumentException
     *             in case any of them is missing
     */
    protected SyncFileDownloadStrategy(final SyncFileDownloadEvent event,
                                       final ISyncFileStrategyStateChangeListener stateListener,
                                       final AudibleDownloadManager downloadManager,
                                       final MetricsUtils metricsUtils) throws IllegalArgumentException {
        // All four are used later on a background thread, in downloadSyncFile and in the request
        // listener. Checking them here makes a missing one fail at construction, in the caller's
        // thread.
        if (event == null || stateListener == null || downloadManager == null || metricsUtils == null) {
            LOG.logError(ERROR_BUILDING_STRATEGY_MESSAGE, new String[] { "Unable to create the strategy" },
                    "Event, listener, download manager or metrics missing");
            throw new IllegalArgumentException("Required params are null to create the sync file download strategy");
        }
        this.event = event;
        this.stateListener = stateListener;
        this.downloadManager = downloadManager;
        this.metricsUtils = metricsUtils;
    }

    /**
     * Starts the download. Called on a background thread.
     */
    public abstract void start();

    /**
     * Begins the work of the strategy: finds the acr of the sync file and then downloads the sync file.
     */
    protected abstract void onStartDownload();

    /**
     * Moves the download to a new state and tells the listener where needed.
     *
     * @param newState
     *            the new state
     */
    protected abstract void setState(SyncFileState newState);

    /**
     * Handles the result of a request of the current state.
     *
     * @param successful
     *            true if the request succeeded
     * @param message
     *            what happened
     */
    protected abstract void notifyResult(boolean successful, String message);

    /**
     * Downloads the sync file of {@link #syncAcr} from the sync delivery service into the sync file folder,
     * in state {@link SyncFileState#DOWNLOADING_SYNC_FILE}; the outcome is handed to {@link #notifyResult}.
     */
    protected void downloadSyncFile() {
        // syncAcr is checked first so buildSyncFileName never gets a null or empty acr. A null or
        // empty path for either reason ends in the same error state.
        final String filePath = StringUtils.isNullOrEmpty(syncAcr)
                ? null : SyncFileUtils.buildSyncFileName(syncAcr, true, null, event.getAsin(), true);
        if (StringUtils.isNullOrEmpty(filePath)) {
            LOG.logError(ERROR_DOWNLOADING_SYNC_FILE_MESSAGE, new String[] { "No sync file acr or sync file folder" },
                    "Unable to download sync file");
            // No request is enqueued on this path, so none of the listener callbacks below will
            // ever report a result for this strategy.
            setState(SyncFileState.FINISHED_WITH_ERROR);
            return;
        }

        // The state moves before the request is enqueued. A callback that fires right away is then
        // handled by notifyResult as a result of DOWNLOADING_SYNC_FILE.
        setState(SyncFileState.DOWNLOADING_SYNC_FILE);
        // The URL depends only on syncAcr; the ebook ASIN is used only in the file path.
        final String url = BusinessTranslations.getInstance().getSyncDeliveryUrl(syncAcr);
        AudibleSdkUtil.logDebug(LOG, "Downloading sync file from " + url + " to " + filePath);
        final AudibleDownloadRequest request = new AudibleDownloadRequest(url, null, HTTPUtil.ContentEncoding.NONE,
                filePath, null, false, new SyncFileDownloadListener());
        try {
            downloadManager.addDownloadRequest(request);
        }
        catch (RequestAlreadyExistsException e) {
            // A duplicate request is only logged. The state stays DOWNLOADING_SYNC_FILE, and
            // notifyResult is not called from here.
            LOG.logError(ERROR_DOWNLOADING_SYNC_FILE_MESSAGE, new String[] { "Sync file download already requested" },
                    e.getMessage());
        }
    }

    /**
     * Hands the outcome of the sync file request to {@link #notifyResult}.
     */
    private class SyncFileDownloadListener implements AudibleDownloadFileListener {

        /**
         * Every outcome ends in notifyResult, so the strategy's current state decides what each
         * result means.
         */
        @Override
        public boolean onHeadersReceived(final Map<String, List<String>> headers, final int statusCode) {
            LOG.info("Server response received for downloading sync file, status code: " + statusCode);
            // Any status of 400 or above counts as a failure, and the status goes into the metric
            // name. For example, 404 gives "SyncFileDownloadErrorWith404". Statuses below 400 are
            // accepted.
            if (statusCode >= 400) {
                metricsUtils.logEvent("WhisperSyncForVoice", "SyncFileDownloadErrorWith" + statusCode);
                notifyResult(false, "Sync file request failed with status " + statusCode);
                return false;
            }
            return true;
        }

        @Override
        public void onFileDownloaded(final long elapsedTimeMillis) {
            metricsUtils.logEvent("WhisperSyncForVoice", "SyncFileDownloadSuccess");
            // The duration is logged in milliseconds, as the download manager passes it in.
            metricsUtils.logDurationEvent("WhisperSyncForVoice", "SyncFileDownloadTime", elapsedTimeMillis);
            notifyResult(true, "Sync file downloaded");
        }

        @Override
        public void onFileWriteFailed() {
            notifyResult(false, "Unable to write the sync file");
        }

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
    }
}
