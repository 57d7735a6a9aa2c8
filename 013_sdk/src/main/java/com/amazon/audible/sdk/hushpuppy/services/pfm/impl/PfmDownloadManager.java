/*
 * Keeps a local copy of the marketplace configuration file current by downloading it through
 * TransferService, parsing it and handing the result to PfmConfigStore. Three event sources drive
 * it: registration events start or cancel work, wireless events resume a download put off while
 * offline, and transfer status callbacks finish or fail a download. A finished download is retried
 * when the file is empty, skipped when its etag matches the stored one, and otherwise parsed on a
 * pool thread. Parsing, or finding an unchanged etag, ends by arming a Timer for the next download
 * from the stored interval. Active transfers are tracked in a synchronized map keyed by the id
 * sent as client data.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.domain.TransferDownloadRequestDescBuilder;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.IPfmDeviceType;
import com.amazon.audible.sdk.hushpuppy.parser.pfm.impl.PfmParser;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.net.WirelessEvent;
import com.amazon.kindle.net.WirelessListener;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferRequestDesc;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

class PfmDownloadManager implements WirelessListener, TransferListener, RegistrationListener {
    private static final Log LOG = Log.getLogger(PfmDownloadManager.class.getName());
    private static final LogMessage INIT_MESSAGE = new LogMessage("InitializationMessage", new String[]{"Message"});
    private static final LogMessage INITIALIZATION_LOG = new LogMessage("Initialization", new String[]{"Success"});
    private static final LogMessage REGISTRATION_EVENT_LOG = new LogMessage("RegistrationEvent", new String[]{"eventType"});
    private static final LogMessage PROGRESS_LOG = new LogMessage("OnProgress", new String[]{"transferStatus"});
    private static final LogMessage DOWNLOAD_SUCCESS_LOG = new LogMessage("PfmDownloadSucess");
    private static final LogMessage DOWNLOAD_ERROR_LOG = new LogMessage("PfmDownloadError", new String[]{"error"});
    private static final LogMessage PARSE_FAILED_LOG = new LogMessage("PfmParseFailed", new String[]{"error"});
    private static final LogMessage FILE_READ_ERROR_LOG = new LogMessage("PfmFileReadError", new String[]{"error"});
    private static final LogMessage TRANSFER_FAILED_LOG = new LogMessage("DownloadTransferFailed", new String[]{"errorCode", "responseCode"});
    private static final LogMessage TRANSFER_DEFAULT_LOG = new LogMessage("DownloadTransferDefault", new String[]{"errorCode", "responseCode"});

    private static final String UNIQUE_ID_PREFIX = "unique_id_";
    /**
     * Extra downloads allowed after an empty file; with the counter starting at 0, one download
     * plus three retries are made before onDownloadError is reported.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Used only as the progress notification interval of the transfer request in startDownload.
     */
    private static final int DOWNLOAD_PRIORITY = 5;

    private AmazonRegistrationService registrationService;
    private TransferService transferService;
    private Wireless wirelessService;
    /**
     * Counts consecutive empty downloads; reset to 0 on a non-empty file, on reaching the limit,
     * and on registration.
     */
    private int retryCount;
    private PfmDownloadTask downloadTask;
    private PfmConfigStore configStore;
    private final WSMarketplaceTransferListener listener;
    private final Executor executor;
    private final MetricsUtils metrics;
    /**
     * Set just before startTransfer and read in handleSuccess to log the download duration.
     */
    private final AtomicLong downloadStartTime = new AtomicLong(0);
    /**
     * Replaced on every scheduleDownload after the previous one is cancelled, since a cancelled
     * Timer cannot schedule again.
     */
    private Timer timer;
    /**
     * Etag of the last downloaded file, written in handleSuccess and read on the parse thread;
     * volatile makes the write visible to that thread.
     */
    private volatile String pendingEtag;

    final static String PFM_URL = "https://cdn.example/1.0/hushpuppy-internationalization.xml";
    private final static String PFM_FILE_PATH = AudibleSdkUtil.getAudibleDirectory() + "/hushpuppy-internationalization.xml";
    private final static String THREAD_NAME = "PFM_DOWNLOAD_THREAD";

    /**
     * Keyed by the id also sent as transfer client data, so a status callback finds its Transfer
     * through getClientData; only the synchronized register, get and remove methods touch it.
     */
    private final Map<String, Transfer> activeTransfers = new HashMap<>();

    public PfmDownloadManager(AmazonRegistrationService registrationService, TransferService transferService, Wireless wirelessService, PfmConfigStore configStore, WSMarketplaceTransferListener listener) {
        this.registrationService = registrationService;
        this.transferService = transferService;
        this.wirelessService = wirelessService;
        this.configStore = configStore;
        this.listener = listener;
        this.downloadTask = new PfmDownloadTask();
        // Runs each task on the shared ThreadPool under the name THREAD_NAME.
        this.executor = runnable -> ThreadPool.getInstance().execute(runnable, THREAD_NAME);
        this.metrics = MetricsUtils.getInstance();
    }

    /**
     * Takes the download task, executor and metrics from the caller instead of creating them;
     * timer stays null until scheduleDownload.
     */
    PfmDownloadManager(AmazonRegistrationService registrationService, TransferService transferService, Wireless wirelessService, PfmConfigStore configStore,
                       WSMarketplaceTransferListener listener, PfmDownloadTask pfmDownloadTask, Executor executor, MetricsUtils metrics) {
        this.registrationService = registrationService;
        this.transferService = transferService;
        this.wirelessService = wirelessService;
        this.configStore = configStore;
        this.listener = listener;
        this.downloadTask = pfmDownloadTask;
        this.executor = executor;
        this.metrics = metrics;
    }

    /**
     * The registration listener is added before the registered check: an already registered device
     * goes straight to scheduleOrDownload, while an unregistered one waits for a REGISTERED event.
     */
    public void init() {
        registrationService.addRegistrationListener(this);

        LOG.logInfo(INITIALIZATION_LOG, new String[]{"true"}, "Registered listener to AmazonRegistrationService");

        LOG.logInfo(INIT_MESSAGE, new String[]{"Is user registered: " + registrationService.isRegistered()}, null);

        if (registrationService.isRegistered()) {
            scheduleOrDownload();
        }
    }

    @Override
    public void onRegistrationInfoChanged(RegistrationEvent registrationEvent) {
        AudibleSdkUtil.logInfo(LOG, REGISTRATION_EVENT_LOG, new String[]{registrationEvent.getEventType().toString()}, null);
        if (RegistrationEvent.RegistrationEventType.REGISTERED.equals(registrationEvent.getEventType())) {
            handleRegistered();
        } else if (RegistrationEvent.RegistrationEventType.DEREGISTERED.equals(registrationEvent.getEventType())) {
            handleDeregistered();
        }
    }

    @Override
    public void onWirelessEvent(WirelessEvent wirelessEvent) {
        // This listener is only added by downloadPfm while offline and only removed in
        // handleSuccess, so any wireless event in between starts a new download if the device is
        // online and registered.
        if (AudibleSdkUtil.isNetworkConnected(wirelessService) &&  registrationService.isRegistered()) {
            downloadPfm();
        }
    }

    @Override
    public void onTransferStatus(TransferStatus status) {
        AudibleSdkUtil.logInfo(LOG, PROGRESS_LOG, new String[]{status.toString()}, null);
        // Codes 0, 9 and 1000 fail the transfer and 8 completes it; every other code is only
        // logged.
        switch (status.getStatus()) {
            //statuses treated as failure
            case 0:
            case 9:
            case 1000:
                handleFailure(status);
                break;
            //completed
            case 8:
                handleSuccess(status);
                break;
            default:
                LOG.logInfo(TRANSFER_DEFAULT_LOG, new String[] { String.valueOf(status.getStatus()),
                        String.valueOf(status.getResponseCode())}, null);
        }
    }

    /**
     * Runs on a pool thread and parses the downloaded file, then saves the device types if there
     * are any. It then stores the pending etag, deletes the file, reports success and schedules
     * the next download, using the stored interval as the delay.
     */
    void parseAndSavePfm() {
        ThreadPool.getInstance().execute(() -> {
            InputStream is = null;
            try {
                is = new FileInputStream(PFM_FILE_PATH);
                PfmParser parser = new PfmParser();
                Collection<IPfmDeviceType> devices = parser.parse(is);

                if (devices != null && devices.size() > 0) {
                    configStore.saveDeviceTypes(devices);
                }
                // Runs even when parsing returned no devices; a null or empty pendingEtag leaves
                // the stored etag unchanged.
                configStore.setEtag(pendingEtag);
                //Delete the pfm file
                deletePfmFile();
                listener.onDownloadSuccess();
                //Schedule the download
                scheduleDownload(configStore.getNextDownloadTime());
            } catch (FileNotFoundException | IllegalArgumentException e) {
                // A missing file or an IllegalArgumentException reports error code 10 and still
                // schedules the next download.
                LOG.logError(PARSE_FAILED_LOG, new String[]{e.getMessage()}, null);
                listener.onDownloadError(10, "Unable to download the pfm file");
                scheduleDownload(configStore.getNextDownloadTime());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    LOG.logError(PARSE_FAILED_LOG, new String[]{e.getMessage()}, null);
                }
            }
        }, "parseAndSave");
    }

    public PfmDownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(PfmDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    void startDownload(URL versionUrl, String filePath) {
        LOG.info("downloading the pfm file.");

        final TransferDownloadRequestDescBuilder builder = new TransferDownloadRequestDescBuilder(versionUrl.toString(), filePath);
        // The same id is the deduplication key and the client data, linking later status callbacks
        // to the entry made by registerTransfer.
        final String uniqueId = getUniqueId();
        final TransferRequestDesc requestDesc =
                builder.setProgressNotificationInterval(DOWNLOAD_PRIORITY).setDeduplicationKey(uniqueId)
                        .setClientData(uniqueId).setTransferListener(this).build();

        downloadStartTime.set(System.currentTimeMillis());
        final Transfer transfer = transferService.startTransfer(requestDesc);
        // A null transfer reports error code 10, and nothing is registered or scheduled.
        if (transfer == null) {
            LOG.logError(DOWNLOAD_ERROR_LOG, new String[]{"transfer is null"}, null);
            metrics.logEvent("WhisperSyncForVoice", "PfmDownloadTransferIsNull");
            listener.onDownloadError(10, "Unable to download PFM file");

            return;
        }

        // A duplicate is not registered, so status callbacks carrying this id find no entry and
        // are ignored.
        if (transfer.isDuplicate()) {
            metrics.logEvent("WhisperSyncForVoice", "PfmDuplicateDownloadRequest");
            return;
        }

        registerTransfer(uniqueId, transfer);
    }

    /**
     * Ignores statuses whose client data has no registered transfer. Otherwise it unregisters the
     * transfer before cancelling it and reports error code 1 with the status message, without
     * retrying or scheduling.
     */
    void handleFailure(TransferStatus status) {
        final String clientData = status.getClientData();
        final Object obj = getTransfer(clientData);
        if (obj == null) {
            return;
        }
        final Transfer transfer = (Transfer) obj;
        removeTransfer(clientData);
        transferService.cancelTransfer(transfer);
        LOG.logError(TRANSFER_FAILED_LOG, new String[]{String.valueOf(status.getStatus()), String.valueOf(status.getResponseCode())}, null);
        listener.onDownloadError(1, status.getErrorMessage());
    }

    void handleSuccess(TransferStatus status) {
        LOG.logEvent(DOWNLOAD_SUCCESS_LOG);
        // The wireless listener is removed before the transfer lookup, so it goes even when the
        // status belongs to no registered transfer.
        wirelessService.removeWirelessListener(this);
        final String clientData = status.getClientData();
        final Object obj = getTransfer(clientData);
        if (obj == null) {
            return;
        }
        final Transfer transfer = (Transfer) obj;
        transferService.completeTransfer(transfer);

        metrics.logTimedEvent("WhisperSyncForVoice", "PfmDownloadTime", downloadStartTime.get());
        try {
            // Trace with MAX_RETRY_COUNT 3: empty files move retryCount from 0 to 1, 2 and 3 with
            // a new download each time, and the fourth empty file reports error code 10 and resets
            // the count to 0.
            if (AudibleSdkUtil.isFileEmpty(PFM_FILE_PATH)) {
                LOG.logError(DOWNLOAD_ERROR_LOG, new String[]{"empty pfm file, retrying"}, null);
                metrics.logEvent("WhisperSyncForVoice", "PfmEmptyResponseReceived");
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    AudibleSdkUtil.logDebug(LOG, "Empty Json received, retrying attempt: " + retryCount);
                    deletePfmFile();
                    downloadPfm();
                } else {
                    metrics.logEvent("WhisperSyncForVoice", "PfmDownloadMaxRetryReached");
                    retryCount = 0;
                    LOG.logError(DOWNLOAD_ERROR_LOG, new String[]{" Retry count reached ", "Only empty files are received"}, null);
                    listener.onDownloadError(10,
                            "Unable to download the pfm file");
                }
            } else {
                retryCount = 0;
                // Recorded before parsing, so scheduleOrDownload measures the next interval from
                // the time the download finished.
                configStore.setLastDownloadTime(System.currentTimeMillis());
                String etag = AudibleSdkUtil.getEtag(status);
                // A missing etag is treated as changed, so that file is always parsed; an etag
                // equal to the stored one skips parsing and only reschedules.
                if (StringUtils.isNullOrEmpty(etag) || !Objects.equals(etag, configStore.getEtag())) {
                    pendingEtag = etag;
                    parseAndSavePfm();
                } else {
                    LOG.info("No change found in the pfm file, returning");
                    scheduleDownload(configStore.getNextDownloadTime());
                }
            }
        } catch (IOException e) {
            // An IOException while checking the file is only logged; no listener callback or
            // reschedule follows.
            LOG.logError(FILE_READ_ERROR_LOG, new String[]{e.getMessage()}, null);
        }
    }

    /**
     * A null id or transfer is ignored.
     */
    synchronized void registerTransfer(final String id, final Transfer transfer) {
        if (id == null || transfer == null) {
            return;
        }
        activeTransfers.put(id, transfer);
    }

    synchronized Object getTransfer(final String id) {
        if (id == null) {
            return null;
        }
        return activeTransfers.get(id);
    }

    /**
     * Offline, it defers by listening for wireless events; online, it starts the transfer on the
     * executor and logs any exception, such as a malformed PFM_URL.
     */
    private void downloadPfm() {
        if (!AudibleSdkUtil.isNetworkConnected(wirelessService)) {
            LOG.warning("network is not connected, skipping download and adding the network listener");
            wirelessService.addWirelessListener(this);
        } else {
            executor.execute(() -> {
                try {
                    startDownload(new URL(PFM_URL), PFM_FILE_PATH);
                } catch (Exception e) {
                    LOG.logError(DOWNLOAD_ERROR_LOG, new String[]{e.getMessage()}, null);
                }
            });
        }
    }

    /**
     * Resets the retry counter and downloads at once, without checking the stored schedule.
     */
    private void handleRegistered() {
        retryCount = 0;
        downloadPfm();
    }


    /**
     * Cancels any pending timer and deletes the local file on a pool thread; transfers already
     * started are not cancelled here.
     */
    private void handleDeregistered() {
        cancelScheduledDownloads();
        //Remove the file here
        ThreadPool.getInstance().execute(() -> deletePfmFile(), "removePfm");
    }

    /**
     * Cancels both the task and its timer; each cancel is wrapped, so an exception from one is
     * logged and the other still runs.
     */
    private void cancelScheduledDownloads() {
        if (downloadTask != null) {
            try {
                AudibleSdkUtil.logDebug(LOG, "Cancelling the scheduled download of PFM task");
                downloadTask.cancel();
                AudibleSdkUtil.logDebug(LOG, "The scheduled download of PFM task cancelled");
            } catch (Exception e) {
                LOG.error("Exception when cancelling marketplaceDownloadTask", e);
            }
        }

        if (timer != null) {
            try {
                AudibleSdkUtil.logDebug(LOG, "Cancelling the scheduled download of PFM timer");
                timer.cancel();
                AudibleSdkUtil.logDebug(LOG, "The scheduled download of PFM timer cancelled");
            } catch (Exception e) {
                LOG.error("Exception when cancelling timer", e);
            }
        }
    }

    private synchronized void removeTransfer(final String id) {
        if (id == null) {
            return;
        }
        activeTransfers.remove(id);
    }

    /**
     * Returns true only when the file existed and was deleted.
     */
    private boolean deletePfmFile() {
        AudibleSdkUtil.logDebug(LOG, "Removing the pfm file.");
        File file = new File(PFM_FILE_PATH);
        return file != null && file.exists() ? file.delete() : false;
    }

    /**
     * Two calls in the same millisecond return the same id.
     */
    private String getUniqueId() {
        return UNIQUE_ID_PREFIX + System.currentTimeMillis();
    }

    /**
     * Downloads now when either stored time is missing; otherwise the stored next value is an
     * interval after the last download. With last = now - 1000 and next = 5000, diff is 1000 and
     * the download is scheduled in 4000 ms; with diff 6000 it starts now. A zero or negative diff,
     * from a clock set back, schedules after next - diff, e.g. 5100 ms for diff -100.
     */
    private void scheduleOrDownload() {
        AudibleSdkUtil.logInfo(LOG, INIT_MESSAGE, new String[]{"Checking to schedule or download PFM"}, null);
        long lastDownloadTime = configStore.getLastDownloadTime();
        long nextDownloadTime = configStore.getNextDownloadTime();
        if (lastDownloadTime == Long.MIN_VALUE || nextDownloadTime == Long.MIN_VALUE) {
            downloadPfm();
        } else if (lastDownloadTime != Long.MIN_VALUE){
            //check if it's time to download
            long now = System.currentTimeMillis();
            long diff = now - lastDownloadTime;
            if (diff > 0 && diff > nextDownloadTime) {
                downloadPfm();
            } else {
                long delay = nextDownloadTime - diff;
                scheduleDownload(delay);
            }
        }
    }

    /**
     * A fresh task and Timer are made each time because a cancelled TimerTask or Timer cannot be
     * scheduled again. The delay must not be negative, since Timer.schedule throws
     * IllegalArgumentException for a negative delay.
     */
    void scheduleDownload(final long delay) {
        cancelScheduledDownloads();
        LOG.info("scheduling download in " + delay + " milliseconds");
        downloadTask = new PfmDownloadTask();
        timer = new Timer();
        timer.schedule(downloadTask, delay);
    }

    /**
     * Inner class so run can call downloadPfm on this manager; it runs on the timer's thread, and
     * downloadPfm hands the transfer to the executor.
     */
    class PfmDownloadTask extends TimerTask {
        @Override
        public void run() {
            LOG.info("Scheduled task triggered, initiating pfm file download");
            downloadPfm();
        }
    }
}
