/*
 * Downloads one sidecar file for a key and content type, and blocks the caller until the download
 * manager reports back through this object's listener callbacks. download checks its inputs,
 * resets the status flags, builds the request URL and a target path under the sidecar directory,
 * then hands off to startDownload, which queues the request and waits. Every callback goes through
 * updateStatus, which records the outcome and wakes the waiting thread on this instance's monitor.
 * The key, content type and flags are instance fields, reset at the start of each download call.
 */
package com.amazon.audible.sdk.annotations.sidecar;

import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.download.AudibleDownloadRequest;
import com.amazon.audible.sdk.download.RequestAlreadyExistsException;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadFileListener;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.file.FileNameUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.net.HTTPUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class AudibleSidecarDownloader implements AudibleDownloadFileListener {
    private static final Log LOG = Log.getLogger(AudibleSidecarDownloader.class.getSimpleName());
    private static final String SIDECAR_HOST = "https://sidecar-service.example";
    private static final String SIDECAR_URL = "https://sidecar-service.example/FionaCDEServiceEngine/sidecar";
    private static final LogMessage malformedUrlMessage = new LogMessage("MalformedSidecarUrl", new String[] { "key", "type" });
    private static final LogMessage invalidParamsMessage = new LogMessage("InvalidParams");
    private static final LogMessage downloadStatusMessage = new LogMessage("SidecarDownloadStatus", new String[] { "status", "key", "type" });
    private static final LogMessage requestAlreadyExistsMessage = new LogMessage("SidecarDownloadRequestAlreadyExists", new String[] { "key", "type" });
    /**
     * Resolved once when the class loads, so every target path built here shares this directory.
     */
    private static final String sidecarDirectory = AudibleSdkUtil.getSidecarDirectory();
    private static final String SIDECAR_EXTENSION = "sdc";
    private static final int DOWNLOAD_TIMEOUT_MILLIS = 120000;
    /**
     * The public constructor uses the shared manager instance. The package-private one lets code
     * in this package supply a different manager.
     */
    private final AudibleDownloadManager downloadManager;
    private String asin;
    private String contentType;
    /**
     * finished, successful and notFound are set only through updateStatus. finished tells
     * waitForCompletion whether it still has to wait, successful is its result, and notFound makes
     * startDownload throw the not-found exception.
     */
    private boolean finished;
    private boolean successful;
    private boolean notFound;
    /**
     * The four placeholders are filled in order with key, type, format and guid, inserted as
     * given. Because guid is not checked, a null guid becomes the text null.
     */
    protected static final String SIDECAR_URL_FORMAT = "https://sidecar-service.example/FionaCDEServiceEngine/sidecar?key=%s&type=%s&format=%s&guid=%s";
    
    public AudibleSidecarDownloader() {
        this.finished = false;
        this.successful = false;
        this.notFound = false;
        this.downloadManager = AudibleDownloadManager.getInstance();
    }
    
    AudibleSidecarDownloader(final AudibleDownloadManager downloadManager) {
        this.finished = false;
        this.successful = false;
        this.notFound = false;
        this.downloadManager = downloadManager;
    }
    
    /**
     * Returns the path of the downloaded file. A 404 response raises SidecarNotFoundException.
     * Empty inputs, a malformed URL, a duplicate queued request, any other failure callback, or no
     * callback within the wait all raise SidecarDownloadException.
     */
    public String download(final String asin, final String contentType, final String format, final String guid) throws SidecarDownloadException, SidecarNotFoundException {
        // asin, contentType and format must be non-empty, while guid may be empty or null.
        if (StringUtils.isNullOrEmpty(asin) || StringUtils.isNullOrEmpty(contentType) || StringUtils.isNullOrEmpty(format)) {
            AudibleSidecarDownloader.LOG.logError(AudibleSidecarDownloader.invalidParamsMessage, "Required params are empty");
            throw new SidecarDownloadException("Required params are empty");
        }
        AudibleSdkUtil.logDebug(AudibleSidecarDownloader.LOG, "Downloading Sidecar");
        this.asin = asin;
        this.contentType = contentType;
        // The flags are cleared so that a result left over from an earlier download on this
        // instance is not read as this one's outcome.
        this.finished = false;
        this.successful = false;
        this.notFound = false;
        final URL url = this.buildSidecarUrl(asin, contentType, format, guid);
        final String filePath = this.buildSidecarPath(asin, contentType);
        return this.startDownload(url, filePath);
    }
    
    private String buildSidecarPath(final String asin, final String contentType) {
        final StringBuilder fileName = new StringBuilder();
        // For example, asin "abc" and contentType "book" give "abc_book.sdc", which is sanitized
        // and then placed under the sidecar directory with the platform separator.
        fileName.append(asin).append('_').append(contentType).append('.').append("sdc");
        final StringBuilder filePath = new StringBuilder(AudibleSidecarDownloader.sidecarDirectory);
        filePath.append(File.separatorChar);
        filePath.append(FileNameUtil.sanitizeFileName(fileName.toString()));
        return filePath.toString();
    }
    
    private URL buildSidecarUrl(final String asin, final String contentType, final String format, final String guid) throws SidecarDownloadException {
        URL url = null;
        try {
            // For example, asin "abc", type "book", format "json" and guid "g1" give a query of
            // key=abc&type=book&format=json&guid=g1.
            url = new URL(String.format(AudibleSidecarDownloader.SIDECAR_URL_FORMAT, asin, contentType, format, guid));
        }
        catch (MalformedURLException e) {
            AudibleSidecarDownloader.LOG.error(AudibleSidecarDownloader.malformedUrlMessage, new String[] { asin, guid }, "Malformed Sidecar URL");
            throw new SidecarDownloadException(e);
        }
        return url;
    }
    
    private String startDownload(final URL url, final String filePath) throws SidecarDownloadException, SidecarNotFoundException {
        // This object is passed as the file listener, so the manager's callbacks below decide the
        // outcome that waitForCompletion returns.
        final AudibleDownloadRequest req = new AudibleDownloadRequest(url.toString(), null, HTTPUtil.ContentEncoding.NONE, filePath, null, false, this);
        try {
            this.downloadManager.addDownloadRequest(req);
        }
        catch (RequestAlreadyExistsException e) {
            AudibleSidecarDownloader.LOG.error(AudibleSidecarDownloader.requestAlreadyExistsMessage, new String[] { this.asin, this.contentType }, "RequestAlreadyExists");
            throw new SidecarDownloadException("Sidecar download request already exists in the queue");
        }
        // This is true only if onFileDownloaded ran before the wait ended.
        if (this.waitForCompletion()) {
            return filePath;
        }
        // A timeout leaves both successful and notFound false, so it falls through to the generic
        // download exception below.
        if (this.notFound) {
            throw new SidecarNotFoundException("Sidecar not found for given asin");
        }
        throw new SidecarDownloadException("Error when downloading sidecar");
    }
    
    /**
     * Synchronized, so the check of finished and the wait happen atomically with respect to the
     * callbacks. If a callback already ran, there is no wait. Otherwise wait releases the monitor
     * until notifyAll or until 120000 ms, which is two minutes, have passed. An interrupt also
     * ends the wait, and the result is whatever successful holds, which is false unless a success
     * callback ran.
     */
    private synchronized boolean waitForCompletion() {
        if (!this.finished) {
            try {
                this.wait(120000L);
            }
            catch (InterruptedException ex) {}
        }
        return this.successful;
    }
    
    @Override
    public synchronized void onFileDownloaded(final long downloadTimeMillis) {
        this.updateStatus(true, "SidecarDownloadSuccessful");
    }
    
    @Override
    public synchronized boolean onHeadersReceived(final Map<String, List<String>> headers, final int resCode) {
        // A 404 status ends the download as not found and returns false to the manager. Every
        // other status code returns true.
        if (resCode == 404) {
            this.notFound = true;
            this.updateStatus(false, "SidecarNotFound");
            return false;
        }
        return true;
    }
    
    /**
     * Each failure callback from here on ends the wait with successful false and its own log
     * message. None of them sets notFound.
     */
    @Override
    public synchronized void onFileWriteFailed() {
        this.updateStatus(false, "WriteToFileFailed");
    }
    
    @Override
    public synchronized void onNoNetworkConnection() {
        this.updateStatus(false, "NoNetworkConnection");
    }
    
    @Override
    public synchronized void onRequestCancelled() {
        this.updateStatus(false, "RequestCancelled");
    }
    
    @Override
    public synchronized void onFailed() {
        this.updateStatus(false, "RequestFailed");
    }
    
    @Override
    public synchronized void onRequestFailedDeviceNotRegistered() {
        this.updateStatus(false, "DeviceNotRegistered");
    }
    
    /**
     * This runs only from the synchronized callbacks, so the caller already holds the monitor that
     * notifyAll requires. successful is written before finished and the notify, so the woken
     * thread reads the final result.
     */
    private void updateStatus(final boolean isSuccess, final String msg) {
        if (isSuccess) {
            AudibleSidecarDownloader.LOG.info(AudibleSidecarDownloader.downloadStatusMessage, new String[] { "successful", this.asin, this.contentType }, msg);
        }
        else {
            AudibleSidecarDownloader.LOG.error(AudibleSidecarDownloader.downloadStatusMessage, new String[] { "failed", this.asin, this.contentType }, msg);
        }
        this.successful = isSuccess;
        this.finished = true;
        this.notifyAll();
    }
}
