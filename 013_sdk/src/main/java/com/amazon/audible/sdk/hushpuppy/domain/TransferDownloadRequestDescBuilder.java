/*
 * Collects the settings for one transfer download and turns them into a
 * TransferDownloadRequestDesc. The two-argument constructor fixes url and path and fills every
 * other field from the DEFAULT_ constants, and chained setters then overwrite single fields. build
 * first runs validateObject, which throws IllegalStateException when url or path is null or empty.
 * It then logs the builder's state when debug logging is on and passes all thirteen values
 * positionally to the descriptor constructor. build can be called more than once, and each call
 * creates a new descriptor from the current field values.
 */
package com.amazon.audible.sdk.hushpuppy.domain;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.restricted.net.transfer.TransferDownloadRequestDesc;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferRequestDesc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Fluent API Builder for {@link TransferDownloadRequestDesc}. It provides builders for all the fields
 * in the {@link TransferDownloadRequestDesc} along with default values.
 *
 */
public class TransferDownloadRequestDescBuilder {

    private static final Log LOG = Log.getLogger(TransferDownloadRequestDescBuilder.class.getName());

    /**
     * Used by validateObject for error logging and by build for debug output; each LogMessage tags
     * its message with this class name and a fixed label.
     */
    private static final LogMessage VALIDATION_LOG_MESSAGE =
            new LogMessage(TransferDownloadRequestDescBuilder.class.getName(),
                    new String[]{"Validation Check"});

    private static final LogMessage TO_STRING_LOG_MESSAGE =
            new LogMessage(TransferDownloadRequestDescBuilder.class.getName(), new String[]{"ToString"});

    public static final String DEFAULT_AUTHENTICATION_TYPE = "tokenAuth";
    public static final int DEFAULT_PRIORITY = 110;
    /**
     * build hands this and the other null defaults below to TransferDownloadRequestDesc as they
     * are and does not replace them.
     */
    public static final String DEFAULT_PARALLEL_CLASS = null;
    public static final Map<String, String> DEFAULT_ADDITIONAL_HEADERS = null;

    /**
     * Transport type 1 is excluded by default.
     */
    public static final List DEFAULT_EXCLUDED_TRANSPORTS = Arrays
            .asList(new Integer[]{
                    new Integer(1)});

    public static final String DEFAULT_DEDUPLICATION_KEY = null;
    public static final String DEFAULT_CLIENT_DATA = null;
    public static final int DEFAULT_PROGRESS_NOTIFICATION_INTERVAL = 5;
    public static final TransferListener DEFAULT_TRANSFER_LISTENER = null;
    public static final int DEFAULT_SECONDS_DUE_FOR_EXPIRATION = 0;
    public static final String DEFAULT_FALLBACK_URL = null;

    /**
     * url and path are final and have no setters, so only a constructor sets them; they are also
     * the only fields validateObject checks.
     */
    private final String url;
    private String authenticationType;
    private final String path;
    private int priority;
    private String parallelClass;
    private Map<String, String> additionalHeaders;
    /**
     * The default is one fixed-size list from Arrays.asList, shared by every builder that keeps
     * it, so adding or removing elements through it throws UnsupportedOperationException; pass a
     * new list to setExcludedTransports to change it.
     */
    private List excludedTransports;
    private String deduplicationKey;
    private String clientData;
    private int progressNotificationInterval;
    private TransferListener transferListener;
    private int secondsDueForExpiration;
    private String fallbackUrl;

    /**
     * Neither argument is checked here; a null or empty url or path is rejected only when build
     * calls validateObject.
     */
    public TransferDownloadRequestDescBuilder(final String url, String path) {
        this(url, DEFAULT_AUTHENTICATION_TYPE, path, DEFAULT_PRIORITY, DEFAULT_PARALLEL_CLASS,
                DEFAULT_ADDITIONAL_HEADERS, DEFAULT_EXCLUDED_TRANSPORTS,
                DEFAULT_DEDUPLICATION_KEY,
                DEFAULT_CLIENT_DATA, DEFAULT_PROGRESS_NOTIFICATION_INTERVAL, DEFAULT_TRANSFER_LISTENER,
                DEFAULT_SECONDS_DUE_FOR_EXPIRATION, DEFAULT_FALLBACK_URL);
    }

    /**
     * Package-private, so code outside this package must start from the defaults and change fields
     * through the setters; every argument is stored unchecked.
     */
    TransferDownloadRequestDescBuilder(final String url, final String authenticationType,
                                       final String path,
                                       final int priority, final String parallelClass,
                                       final Map<String, String> additionalHeaders,
                                       final List excludedTransports,
                                       final String deduplicationKey,
                                       final String clientData,
                                       final int progressNotificationInterval,
                                       final TransferListener transferListener,
                                       final int secondsDueForExpiration,
                                       final String fallbackUrl) {
        this.url = url;
        this.authenticationType = authenticationType;
        this.path = path;
        this.priority = priority;
        this.parallelClass = parallelClass;
        this.additionalHeaders = additionalHeaders;
        this.excludedTransports = excludedTransports;
        this.deduplicationKey = deduplicationKey;
        this.clientData = clientData;
        this.progressNotificationInterval = progressNotificationInterval;
        this.transferListener = transferListener;
        this.secondsDueForExpiration = secondsDueForExpiration;
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * Each setter replaces one field without validation and returns this so calls can be chained,
     * e.g. new TransferDownloadRequestDescBuilder(url,
     * path).setPriority(priority).setClientData(data).build().
     */
    public TransferDownloadRequestDescBuilder setAuthenticationType(
            final String authenticationType) {
        this.authenticationType = authenticationType;
        return this;
    }

    public TransferDownloadRequestDescBuilder setPriority(final int priority) {
        this.priority = priority;
        return this;
    }

    public TransferDownloadRequestDescBuilder setParallelClass(final String parallelClass) {
        this.parallelClass = parallelClass;
        return this;
    }

    public TransferDownloadRequestDescBuilder setAdditionalHeaders(
            final Map<String, String> additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
        return this;
    }

    public TransferDownloadRequestDescBuilder setExcludedTransports(final List excludedTransports) {
        this.excludedTransports = excludedTransports;
        return this;
    }

    public TransferDownloadRequestDescBuilder setDeduplicationKey(final String deduplicationKey) {
        this.deduplicationKey = deduplicationKey;
        return this;
    }

    public TransferDownloadRequestDescBuilder setClientData(final String clientData) {
        this.clientData = clientData;
        return this;
    }

    public TransferDownloadRequestDescBuilder setProgressNotificationInterval(
            final int progressNotificationInterval) {
        this.progressNotificationInterval = progressNotificationInterval;
        return this;
    }

    public TransferDownloadRequestDescBuilder setTransferListener(
            final TransferListener transferListener) {
        this.transferListener = transferListener;
        return this;
    }

    public TransferDownloadRequestDescBuilder setSecondsDueForExpiration(
            final int secondsDueForExpiration) {
        this.secondsDueForExpiration = secondsDueForExpiration;
        return this;
    }

    public TransferDownloadRequestDescBuilder setFallbackUrl(final String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
        return this;
    }

    /**
     * This method validates the builder and constructs the {@link TransferDownloadRequestDesc} Object.
     *
     * @see TransferDownloadRequestDesc
     */
    public final TransferRequestDesc build() throws IllegalStateException {
        // Runs before any logging or construction, so an invalid url or path throws
        // IllegalStateException and no descriptor is created.
        validateObject();

        // Both messages are written only when debug logging is enabled, so the long toString
        // concatenation is skipped otherwise.
        if (Log.isDebugEnabled()) {
            LOG.info(VALIDATION_LOG_MESSAGE, new String[]{"Validation Passed."}, null);
            LOG.info(TO_STRING_LOG_MESSAGE, new String[]{toString()}, null);
        }

        // Arguments are positional and must follow the descriptor constructor's parameter order.
        // Several share the type String or int, so swapping two of them, such as url and
        // fallbackUrl, would still compile.
        return new TransferDownloadRequestDesc(url, authenticationType, path, priority,
                parallelClass, additionalHeaders,
                excludedTransports, deduplicationKey, clientData, progressNotificationInterval,
                transferListener, secondsDueForExpiration,
                fallbackUrl);
    }

    /**
     * Validates the url and path sent to the builder.
     *
     * @throws IllegalStateException
     */
    final void validateObject() throws IllegalStateException {

        // Null and empty are both rejected. The url is appended with no separator, so a null url
        // produces a message ending in "buildernull".
        if (StringUtils.isNullOrEmpty(url)) {
            LOG.logError(VALIDATION_LOG_MESSAGE, "Invalid URL Passed in the builder" + url);
            throw new IllegalStateException("Invalid Url passed to the builder" + url);
        }

        // Checked only after the url passes, so when both are invalid the exception names only the
        // url.
        if (StringUtils.isNullOrEmpty(path)) {
            LOG.logError(VALIDATION_LOG_MESSAGE, "Invalid path passed in the builder" + path);
            throw new IllegalStateException(
                    "Invalid filepath is sent to the builder" + path);
        }
    }

    @Override
    public String toString() {
        // Lists every field in declaration order and prints null fields as the word null; build
        // logs it only when debug logging is on.
        return "TransferDownloadRequestDescBuilder [url=" + url + ", authenticationType=" +
                authenticationType + ", path=" + path + ", priority=" + priority + ", parallelClass=" + parallelClass +
                ", additionalHeaders=" + additionalHeaders + ", excludedTransports="
                + excludedTransports + ", deduplicationKey=" + deduplicationKey + ", clientData=" +
                clientData + ", progressNotificationInterval=" +
                progressNotificationInterval + ", transferListener=" + transferListener +
                ", secondsDueForExpiration=" +
                secondsDueForExpiration + ", fallbackUrl=" + fallbackUrl + "]";
    }

}
