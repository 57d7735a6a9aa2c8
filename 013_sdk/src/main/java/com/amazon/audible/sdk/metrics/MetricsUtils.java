package com.amazon.audible.sdk.metrics;

import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.audible.sdk.util.RegistrationHelper;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.kindle.device.DeviceMetricLogger;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper methods to publish metrics. Encapsulates all aspects of publishing a metric (such as adding
 * in the directed customer).
 */
public class MetricsUtils {

    /**
     * Every metric from the SDK is logged in this namespace. Category and event name come from the
     * caller.
     */
    private static final String metricsNamespace = "Audible";

    //public keys
    public static final String directedCustomerIdKey = "DirectedCustomerId";
    public static final String asinKey = "asin";
    public static final String easinKey = "easin";
    public static final String formatKey = "format";
    public static final String narrationSpeedKey = "narrationSpeed";
    public static final String errorKey = "error";
    public static final String commandKey = "command";
    public static final String errorMessageKey = "errorMessage";
    public static final String errorServerKey = "errorServer";
    public static final String errorCodeKey = "errorCode";
    public static final String downloadTimeKey = "downloadTime";
    public static final String downloadOverallTimeKey = "downloadOverallTime";
    public static final String downloadSpeedKey = "downloadSpeed";
    public static final String bytesDownloadedKey = "bytesDownloaded";
    public static final String initialFileSizeKey = "initialFileSize";
    public static final String deferralCodeKey = "deferralCode";
    public static final String numberOfServerFailuresKey = "numberOfServerFailures";
    public static final String responseCodeKey = "responseCode";
    public static final String retryCountKey = "retryCount";
    public static final String totalRetriesKey = "totalRetries";
    public static final String lphKey = "lph";
    public static final String locationHeaderKey = "LocationHeader";
    public static final String priorityKey = "priority";
    public static final String isPlayingKey = "isPlaying";

    /**
     * Guards directedCustomerId, which attachDirectedCustomerId fills lazily and
     * clearDirectedCustomerId resets, possibly from different threads.
     */
    private final Object lock = new Object();

    private String directedCustomerId;

    private final AmazonRegistrationService registrationService;
    private final RegistrationHelper registrationHelper;

    /**
     * Used only by the singleton holder. The registration service is looked up from the Framework
     * on the first getInstance call.
     */
    private MetricsUtils() {
        registrationService =
                (AmazonRegistrationService) Framework.getService(AmazonRegistrationService.class);

        registrationHelper = new RegistrationHelper(registrationService);
    }

    /**
     * Package-private so code in this package can supply its own registration service. Instances
     * built this way are separate from the singleton and cache their own customer id.
     */
    MetricsUtils(final AmazonRegistrationService registrationService) {
        this.registrationService = registrationService;
        this.registrationHelper = new RegistrationHelper(registrationService);
    }

    /**
     * The holder class delays construction until getInstance is first called. JVM class
     * initialization runs that construction once, even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final MetricsUtils instance = new MetricsUtils();
    }

    /** Access the MetricsUtils singleton. */
    public static MetricsUtils getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Add the directed customer ID to the metric. This will have a side effect of initializing that
     * member variable if it has not already been done.
     */
    private Map attachDirectedCustomerId(final Map metricsData) {
        // A null map is replaced by a new one. A non-null map is changed in place, so the caller's
        // map gains the customer id.
        Map result = null == metricsData ? new HashMap() : metricsData;

        synchronized (lock) {
            // A null or empty lookup result leaves the cache unset, so the next metric retries the
            // lookup.
            if (StringUtils.isNullOrEmpty(directedCustomerId)) {
                directedCustomerId = registrationHelper.getCustomerIdentifier();
            }

            // A customer id already in the map is kept. If none could be obtained, the metric is
            // still logged without it.
            if (!StringUtils.isNullOrEmpty(directedCustomerId) && !result.containsKey(directedCustomerIdKey))
                result.put(directedCustomerIdKey, directedCustomerId);
        }

        return result;
    }

    /**
     * Clears out any cached DirectedCustomerId value so we make sure and reget it when
     * we need it the next time.
     */
    public void clearDirectedCustomerId() {
        synchronized (lock) {
            // This only forces a fresh lookup for the next metric; maps already built keep the old
            // id.
            directedCustomerId = null;
        }
    }

    /** Construct the map for the asin metric data. */
    public static Map<String, Object> createAsinMap(final String asin) {
        final Map<String, Object> metricsData = new HashMap<String, Object>();

        // A null or empty asin leaves the map empty rather than storing a blank asin. The returned
        // map is a new mutable HashMap that callers add fields to.
        if (!StringUtils.isNullOrEmpty(asin)) {
            metricsData.put(asinKey, asin);
        }
        return metricsData;
    }

    /** Construct the map for the asin, format metric data. */
    public static Map createFormatMap(final String asin, final String format) {
        final Map metricsData = createAsinMap(asin);

        putIfPresent(metricsData, formatKey, format);

        return metricsData;
    }

    /** Construct the map for the asin, format, error metric data. */
    public static Map createFormatErrorMap(final String asin,
                                           final String format,
                                           final String error) {
        final Map metricsData = createFormatMap(asin, format);
        putIfPresent(metricsData, errorKey, error);
        return metricsData;
    }

    /** Construct the map for the asin, error metric data. */
    public static Map createAsinErrorMap(final String asin,
                                         final String error) {
        final Map metricsData = createAsinMap(asin);
        putIfPresent(metricsData, errorKey, error);
        return metricsData;
    }

    /** Put a value to the map if the value is non-null. */
    public static void putIfPresent(final Map map, final String key, final String value) {
        // Only a null value is skipped, so an empty string is stored. Use putIfNotEmpty to drop
        // empty strings as well.
        if (null != value && null != map && !StringUtils.isNullOrEmpty(key)) {
            map.put(key, value);
        }
    }

    /** Put a value to the map if the new value is non-null and of non-zero length. */
    public static void putIfNotEmpty(final Map map, final String key, final String value) {
        if (null != map && !StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value)) {
            map.put(key, value);
        }
    }

    /** raise a metric with no data. */
    public void logEvent(final String category, final String eventName) {
        // The third argument is the metric type: 0 for these plain events, 1 for the count
        // variants below.
        logEventInternal(category, eventName, 0, (Map) null);
    }

    /** raise a metric with the given data */
    public void logEventWithMap(final String category, final String eventName, final Map metricsData) {
        logEventInternal(category, eventName, 0, metricsData);
    }

    /** raise a metric with an asin */
    public void logEventWithAsin(final String category, final String eventName, final String asin) {
        logEventInternal(category, eventName, 0, createAsinMap(asin));
    }

    /** raise a count metric with no data. */
    public void logCountEvent(final String category, final String eventName) {
        logEventInternal(category, eventName, 1, (Map) null);
    }

    /** raise a count metric with an asin */
    public void logCountEventWithAsin(final String category,
                                      final String eventName,
                                      final String asin) {
        logEventInternal(category, eventName, 1, createAsinMap(asin));
    }

    /** raise a count metric with the given data */
    public void logCountEventWithMap(final String category,
                                     final String eventName,
                                     final Map metricsData) {
        logEventInternal(category, eventName, 1, metricsData);
    }

    /** Log a generic metric dimension. */
    public void logEventInternal(final String category,
                                 final String eventName,
                                 final int metricType,
                                 final Map metricsData) {
        //all simple metrics count as 1 occurrence
        DeviceMetricLogger.logMetric(metricsNamespace,
                category,
                eventName,
                1,
                attachDirectedCustomerId(metricsData),
                metricType,
                0);
    }

    /** Log a non-count metric measured from the given start time. */
    public void logTimedEvent(final String category,
                              final String eventName,
                              final long startTime) {
        // Elapsed wall-clock milliseconds, so startTime must come from System.currentTimeMillis.
        // For example, a start of 10000 and a current time of 13250 logs 3250.
        logDurationEventInternal(category,
                eventName,
                System.currentTimeMillis() - startTime,
                0,
                null);
    }

    /** Log a non-count metric associated with an asin. */
    public void logTimedEventWithAsin(final String category,
                                      final String eventName,
                                      final long startTime,
                                      final String asin) {
        logDurationEventInternal(category,
                eventName,
                System.currentTimeMillis() - startTime,
                0,
                createAsinMap(asin));
    }

    /** Log a non-count metric associated with an asin. */
    public void logDurationEventWithAsin(final String category,
                                         final String eventName,
                                         final long value,
                                         final String asin) {
        logDurationEventInternal(category,
                eventName,
                value,
                0,
                createAsinMap(asin));
    }

    /** Same as logTimedEvent, except treated as a count metric. */
    public void logTimedCountEvent(final String category,
                                   final String eventName,
                                   final long startTime) {
        logDurationEventInternal(category,
                eventName,
                System.currentTimeMillis() - startTime,
                1,
                null);
    }

    /** Log a non-count metric. */
    public void logDurationEvent(final String category,
                                 final String eventName,
                                 final long value) {
        logDurationEventInternal(category, eventName, value, 0, null);
    }

    /** Log a count metric with a value. */
    public void logDurationCountEvent(final String category,
                                      final String eventName,
                                      final long value) {
        logDurationEventInternal(category, eventName, value, 1, null);
    }

    /** Log a generic metric dimension. */
    public void logDurationEventInternal(final String category,
                                         final String eventName,
                                         final long value,
                                         final int metricType,
                                         final Map metricsData) {
        // The long value is narrowed with toClampedInt because the logger takes an int. The last
        // argument is 1 here, where logEventInternal passes 0.
        DeviceMetricLogger.logMetric(metricsNamespace,
                category,
                eventName,
                //API takes int units for duration
                AudibleSdkUtil.toClampedInt(value),
                attachDirectedCustomerId(metricsData),
                metricType,
                1);
    }

    /** Log a count metric dimension with the given data. */
    public void logDurationCountEventWithMap(final String category,
                                             final String eventName,
                                             final long value,
                                             final Map metricsData) {
        logDurationEventInternal(category, eventName, AudibleSdkUtil.toClampedInt(value), 1, metricsData);
    }

    /** Log a non-count metric dimension with the given data. */
    public void logDurationEventWithMap(final String category,
                                        final String eventName,
                                        final long value,
                                        final Map metricsData) {
        logDurationEventInternal(category, eventName, AudibleSdkUtil.toClampedInt(value), 0, metricsData);
    }

} // class MetricsUtils
