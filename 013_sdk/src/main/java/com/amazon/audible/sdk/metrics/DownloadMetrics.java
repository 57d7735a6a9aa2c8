package com.amazon.audible.sdk.metrics;

import com.amazon.ebook.pl.util.StringUtils;

import java.util.Map;

/**
 * Metrics for Audible Sdk Download
 */
public class DownloadMetrics {
    /**
     * Every event from this class is logged under this one category, and the event names below
     * tell them apart.
     */
    private static final String downloadCategory = "Download";
    private static final String createTransferRequestFailedEvent = "DownloadCreateTransferRequestFailed";
    private static final String downloadSucceededEvent = "DownloadSucceeded";
    /**
     * Each WfV name is chosen when the caller passes a non-empty easin. A null or empty easin
     * selects the matching plain name.
     */
    private static final String wfvDownloadSucceededEvent = "WfVDownloadSucceeded";
    private static final String downloadCancelledEvent = "DownloadCancelled";
    private static final String wfvDownloadCancelledEvent = "WfVDownloadCancelled";
    private static final String downloadFailedEvent = "DownloadFailed";
    private static final String wfvDownloadFailedEvent = "WfVDownloadFailed";
    private static final String downloadDeferredEvent = "DownloadDeferred";
    private static final String wfvDownloadDeferredEvent = "WfVDownloadDeferred";
    private static final String downloadReadyToPlayWfvTimer = "DownloadReadyToPlayWfVTimer";
    private static final String downloadReadyToPlayTimer = "DownloadReadyToPlayTimer";
    private static final String downloadStartedEvent = "DownloadStarted";
    private static final String wfvDownloadStartedEvent = "WfVDownloadStarted";
    private static final String getCdsUrlSuccessEvent = "GetCdsUrlFromCdeSuccess";
    private static final String getCdsUrlFailureEvent = "GetCdsUrlFromCdeFailure";
    private static final String getCdsUrlNoNetworkEvent = "GetCdsUrlFromCdeNoNetwork";
    private static final String getCdsUrlNoLocationHeaderEvent = "GetCdsUrlFromCdeNoLocationHeader";
    private static final String getCdsUrlNoUrlInLocationHeaderEvent =
            "GetCdsUrlFromCdeNoUrlInLocationHeader";
    private static final String sidecarDownloadSuccessEvent = "SidecarDownloadSuccess";
    private static final String sidecarDownloadFailureEvent = "SidecarDownloadFailure";

    private static final String removeAudiobookEvent = "RemoveAudiobook";
    private static final String titleHasNoPublicationDateEvent = "TitleHasNoPublicationDate";

    //dependencies
    /** MetricsUtils instance */
    private final MetricsUtils metricsUtils;


    /* Constructor */

    /**
     * Wrapper for metrics logging for Audible Sdk Download
     */
    public DownloadMetrics(MetricsUtils metricsUtils) {
        // Rejected here so that every record method can use metricsUtils without a null check.
        if(null == metricsUtils) {
            throw new IllegalArgumentException("MetricsUtils cannot be null");
        }
        this.metricsUtils = metricsUtils;
    }

    /** Return associated MetricsUtils. */
    public MetricsUtils getMetricsUtils() {
        return this.metricsUtils;
    }


    /* Metrics Recording Methods */

    /**
     * Record metrics for a failure to create a transfer request.
     *
     * @param asin
     * @param format
     * @param priority
     * @param initialFileSize
     */
    public void recordCreateTransferRequestFailed(final String asin,
                                                  final String format,
                                                  final int   priority,
                                                  final long  initialFileSize) {
        //Parameter list of the event
        Map metricsData = MetricsUtils.createAsinMap(asin);
        // putIfPresent skips only a null format, so an empty string is still stored. The numeric
        // fields are always added, even when zero.
        MetricsUtils.putIfPresent(metricsData, MetricsUtils.formatKey, format);
        metricsData.put(MetricsUtils.initialFileSizeKey, initialFileSize);
        metricsData.put(MetricsUtils.priorityKey, priority);

        metricsUtils.logEventWithMap(downloadCategory, createTransferRequestFailedEvent, metricsData);
    }

    /**
     * Record metrics for download started
     *
     * @param asin
     * @param easin
     * @param format
     * @param priority
     * @param initialFileSize
     */
    public void recordDownloadStarted(final String asin,
                                      final String easin,
                                      final String format,
                                      final int    priority,
                                      final long   initialFileSize) {
        //Parameter list of the event
        Map metricsMap = MetricsUtils.createAsinMap(asin);
        // A non-null easin is stored even when empty. The event name below tests for null or
        // empty, so an empty easin is stored but the plain DownloadStarted event is logged.
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.easinKey, easin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.formatKey,  format);
        metricsMap.put(MetricsUtils.initialFileSizeKey, initialFileSize);
        metricsMap.put(MetricsUtils.priorityKey, priority);

        metricsUtils.logEventWithMap(downloadCategory,
                StringUtils.isNullOrEmpty(easin) ? downloadStartedEvent : wfvDownloadStartedEvent,
                metricsMap);
    }

    /**
     * Record metrics for the time until a download is ready to play
     *
     * @param asin
     * @param easin
     * @param format
     * @param initialFileSize
     * @param lph
     * @param readyToPlayTime
     */
    public void recordReadyToPlay(final String asin,
                                  final String easin,
                                  final String format,
                                  final long   initialFileSize,
                                  final long   lph,
                                  final long   readyToPlayTime) {
        //Parameter list of the event
        Map metricsMap = MetricsUtils.createAsinMap(asin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.easinKey, easin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.formatKey, format);
        metricsMap.put(MetricsUtils.initialFileSizeKey, initialFileSize);
        metricsMap.put(MetricsUtils.lphKey, lph);

        // readyToPlayTime is the logged value, not a map entry. MetricsUtils narrows it to int
        // with AudibleSdkUtil.toClampedInt before it reaches the device logger.
        metricsUtils.logDurationEventWithMap(downloadCategory,
                StringUtils.isNullOrEmpty(easin) ? downloadReadyToPlayTimer : downloadReadyToPlayWfvTimer,
                readyToPlayTime,
                metricsMap);
    }

    /**
     * Record metrics for download result
     * @param downloadResult
     * @param asin
     * @param easin
     * @param responseCode
     * @param numberOfServerFailures
     * @param format
     * @param initialFileSize
     * @param downloadOverallTime
     * @param downloadTime
     * @param bytesDownloaded
     * @param downloadSpeed
     * @param errorCode
     * @param errorMessage
     * @param errorServer
     */
    public void recordDownloadResult(final int    downloadResult,
                                     final String asin,
                                     final String easin,
                                     final int    responseCode,
                                     final int    numberOfServerFailures,
                                     final String format,
                                     final long   initialFileSize,
                                     final long   downloadOverallTime,
                                     final long   downloadTime,
                                     final long   bytesDownloaded,
                                     final long   downloadSpeed,
                                     final int    errorCode,
                                     final String errorMessage,
                                     final String errorServer) {
        //Parameter list of the event
        Map metricsMap = MetricsUtils.createAsinMap(asin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.easinKey, easin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.formatKey, format);
        // These fields are filled before the switch, so success, failure and cancel events all
        // carry them.
        metricsMap.put(MetricsUtils.responseCodeKey, responseCode);
        metricsMap.put(MetricsUtils.numberOfServerFailuresKey, numberOfServerFailures);
        metricsMap.put(MetricsUtils.initialFileSizeKey, initialFileSize);
        metricsMap.put(MetricsUtils.bytesDownloadedKey, bytesDownloaded);
        metricsMap.put(MetricsUtils.downloadOverallTimeKey, downloadOverallTime);
        metricsMap.put(MetricsUtils.downloadTimeKey, downloadTime);
        metricsMap.put(MetricsUtils.downloadSpeedKey, downloadSpeed);

        // Only the codes in the labelled cases produce an event: 8 for success, 0 and 9 for
        // failure, 1000 for cancelled. Any other code logs nothing, so a new result code needs its
        // own case before it is reported.
        switch (downloadResult) {
            // success
            case 8:
                metricsUtils.logEventWithMap(downloadCategory,
                        StringUtils.isNullOrEmpty(easin) ? downloadSucceededEvent : wfvDownloadSucceededEvent,
                        metricsMap);
                break;

            // failure results
            case 0:
            case 9:
                // Error details are added only on failure. Success and cancel events never carry
                // errorCode, errorMessage or errorServer, even when the caller passes them.
                metricsMap.put(MetricsUtils.errorCodeKey, errorCode);
                MetricsUtils.putIfPresent(metricsMap, MetricsUtils.errorMessageKey, errorMessage);
                MetricsUtils.putIfPresent(metricsMap, MetricsUtils.errorServerKey, errorServer);
                metricsUtils.logEventWithMap(downloadCategory,
                        StringUtils.isNullOrEmpty(easin) ? downloadFailedEvent : wfvDownloadFailedEvent,
                        metricsMap);
                break;

            // cancelled
            case 1000:
                metricsUtils.logEventWithMap(downloadCategory,
                        StringUtils.isNullOrEmpty(easin) ? downloadCancelledEvent : wfvDownloadCancelledEvent,
                        metricsMap);
                break;

            default:
                // Do nothing
                break;
        }
    }

    /**
     * Report metrics on download deferral
     */
    public void recordDeferred(final String asin, final String easin, final String format,
                               final long initialFileSize, final int deferralCode) {
        //Parameter list of the event
        Map metricsMap = MetricsUtils.createAsinMap(asin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.easinKey,  easin);
        MetricsUtils.putIfPresent(metricsMap, MetricsUtils.formatKey, format);
        metricsMap.put(MetricsUtils.initialFileSizeKey, initialFileSize);
        // deferralCode is always recorded, zero included. The event name still depends only on
        // easin.
        metricsMap.put(MetricsUtils.deferralCodeKey, deferralCode);

        metricsUtils.logEventWithMap(downloadCategory,
                StringUtils.isNullOrEmpty(easin) ? downloadDeferredEvent : wfvDownloadDeferredEvent,
                metricsMap);
    }

    /**
     * Record metrics for getCdsUrlFromCde success or failure.
     *
     * @param asin
     * @param success
     * @param responseCode
     * @param downloadTime
     * @param retryCount
     * @param totalRetries
     * @param error
     */
    public void recordGetCdsUrlResult(final String asin,
                                      final boolean success,
                                      final int responseCode,
                                      final long downloadTime,
                                      final int retryCount,
                                      final int totalRetries,
                                      final String error) {
        //Parameter list of the event
        Map metricsData = MetricsUtils.createAsinMap(asin);
        // These numeric fields are sent for both outcomes. error is attached only on failure, and
        // is dropped when null.
        metricsData.put(MetricsUtils.responseCodeKey, responseCode);
        metricsData.put(MetricsUtils.downloadTimeKey, downloadTime);
        metricsData.put(MetricsUtils.retryCountKey, retryCount);
        metricsData.put(MetricsUtils.totalRetriesKey, totalRetries);
        if (success) {
            metricsUtils.logEventWithMap(downloadCategory, getCdsUrlSuccessEvent, metricsData);
        } else {
            MetricsUtils.putIfPresent(metricsData, MetricsUtils.errorKey, error);
            metricsUtils.logEventWithMap(downloadCategory, getCdsUrlFailureEvent, metricsData);
        }
    }

    /**
     * Logs metrics for Getting Cds Url no network.
     *
     * @param asin
     * @param retryCount
     * @param totalRetries
     */
    public void reportGetCdsUrlNoNetwork(final String asin,
                                         final int retryCount,
                                         final int totalRetries) {
        //Parameter list of the event
        Map metricsData = MetricsUtils.createAsinMap(asin);
        // Only the asin, the retry position and the customer id added by MetricsUtils are sent. No
        // response code or timing is reported for this case.
        metricsData.put(MetricsUtils.retryCountKey, retryCount);
        metricsData.put(MetricsUtils.totalRetriesKey, totalRetries);

        metricsUtils.logEventWithMap(downloadCategory, getCdsUrlNoNetworkEvent, metricsData);
    }

    /**
     * Logs metrics for Getting Cds Url no Location header.
     *
     * @param asin
     * @param retryCount
     * @param totalRetries
     */
    public void reportGetCdsUrlNoLocationHeader(final String asin,
                                                final int retryCount,
                                                final int totalRetries) {
        //Parameter list of the event
        Map metricsData = MetricsUtils.createAsinMap(asin);
        metricsData.put(MetricsUtils.retryCountKey, retryCount);
        metricsData.put(MetricsUtils.totalRetriesKey, totalRetries);

        metricsUtils.logEventWithMap(downloadCategory, getCdsUrlNoLocationHeaderEvent, metricsData);
    }

    /**
     * Logs metrics for Failing to generate CDS url from CDE because of missing url in
     * Location header.
     *
     * @param asin
     * @param locationHeader
     * @param retryCount
     * @param totalRetries
     */
    public void recordCdsLocationHeaderWithoutUrl(final String asin,
                                                  final String locationHeader,
                                                  final int retryCount,
                                                  final int totalRetries) {
        //Parameter list of the event
        Map metricsData = MetricsUtils.createAsinMap(asin);
        // The header value is stored as received, so an empty header is still recorded; only null
        // is left out.
        MetricsUtils.putIfPresent(metricsData, MetricsUtils.locationHeaderKey, locationHeader);
        metricsData.put(MetricsUtils.retryCountKey, retryCount);
        metricsData.put(MetricsUtils.totalRetriesKey, totalRetries);

        metricsUtils.logEventWithMap(downloadCategory, getCdsUrlNoUrlInLocationHeaderEvent, metricsData);
    }

    /**
     * Record metrics for a sidecar download success or failure.
     *
     * @param asin
     * @param success
     * @param downloadTime
     * @param error
     * @param lph
     */
    public void recordSidecarDownload(final String asin,
                                      final boolean success,
                                      final long downloadTime,
                                      final String error,
                                      final long lph) {
        //Parameter list of the event
        Map metricsData = MetricsUtils.createAsinMap(asin);
        metricsData.put(MetricsUtils.downloadTimeKey, downloadTime);
        // lph is reported only for a successful sidecar download. A failure carries the error
        // instead, which is omitted when null.
        if (success) {
            metricsData.put(MetricsUtils.lphKey, lph);
            metricsUtils.logEventWithMap(downloadCategory, sidecarDownloadSuccessEvent, metricsData);
        } else {
            MetricsUtils.putIfPresent(metricsData, MetricsUtils.errorKey, error);
            metricsUtils.logEventWithMap(downloadCategory, sidecarDownloadFailureEvent, metricsData);
        }
    }

    /**
     * Log Audiobook removal
     * @param asin
     */
    public void reportRemoveAudiobook(final String asin) {
        // An empty or null asin still logs the event, with no asin field.
        Map metricsData = MetricsUtils.createAsinMap(asin);
        metricsUtils.logEventWithMap(downloadCategory, removeAudiobookEvent, metricsData);
    }

    /**
     * Report when title has no publication date
     * @param asin
     */
    public void reportTitleWithoutPublicationDate(final String asin) {
        Map metricsData = MetricsUtils.createAsinMap(asin);
        metricsUtils.logEventWithMap(downloadCategory, titleHasNoPublicationDateEvent, metricsData);
    }

} // class DownloadMetrics
