/*
 * Wraps a MetricsUtils instance so that service code can record each cache, load, persistence,
 * format-selection and catalog-commit outcome with one call, all under the group
 * "AudibleMetadata". Most methods attach the ASIN through logEventWithAsin. recordRetrievalTime
 * and recordLoadError pass it in a map built by createAsinMap instead, while recordInsertFailure
 * and recordPreferredFormatProductNull log no ASIN at all. The only state is the MetricsUtils
 * reference, which is fixed at construction.
 */
package com.amazon.audible.sdk.metadata.service.metrics;

import com.amazon.audible.sdk.metrics.MetricsUtils;

import java.util.Map;

/**
 * Log all of the metrics necessary for the Library / Audible Metadata Service.
 */
public class AudibleMetadataMetrics {

    /**
     * Logging Group
     */
    private static final String METRICS_GROUP = "AudibleMetadata";

    /**
     * Metrics we care about.
     */
    private static final String CACHE_HIT_METRIC = "ProductMetadataRetreivedFromCache";
    /**
     * Each constant is the event name reported under METRICS_GROUP by its matching record method.
     */
    private static final String CACHE_MISS_METRIC = "ProductMetadataIsNotCached";
    private static final String CANNOT_PERSIST_NULL_ITEM_METRIC = "CannotPersistProductCatalogItemIsNull";
    private static final String CANNOT_PERSIST_NULL_PRODUCT_METRIC = "CannotPersistProductProductObjectIsNull";
    private static final String RETRIEVAL_TIMER_METRIC = "ProductMetadataRetreivedTimer";
    private static final String FAILED_TO_LOAD_METADATA_METRIC = "FailedToLoadMetadata";
    /**
     * Holds the same text as the constant above, so both name one event.
     */
    private static final String FAILED_TO_LOAD_METADATA_CODE_METRIC = "FailedToLoadMetadata";
    private static final String FAILED_TO_INSERT_PRODUCT_METRIC = "FailedToInsertProduct";
    private static final String PREFERRED_FORMAT_PRODUCT_NULL_METRIC = "SelectPreferredDownloadFormatProductIsNull";
    private static final String PREFERRED_FORMAT_LIST_EMPTY_METRIC = "SelectPreferredDownloadFormatFormatListIsEmpty";
    private static final String DB_READ_EXCEPTION_METRIC = "ExceptionWhenReadingFromAudibleProductMetadataDb";
    private static final String COMMIT_FAILED_METRIC = "FailedToCommitTransactionToCatalog";
    private static final String MUTABLE_ENTRY_FAILED_METRIC = "FailedToCreateMutableEntry";
    private static final String FORMAT_AUTHOR_EXCEPTION_METRIC = "FormatAuthorException";
    private static final String NULL_CREDITS_METRIC = "NullCreditsFoundInCatalogEntry";

    /**
     * All metrics are logged to this MetricsUtils instance.
     */
    private final MetricsUtils metricsUtils;

    /**
     * Constructor.
     *
     * @param metricsUtils Instance to write metrics to.
     */
    public AudibleMetadataMetrics(final MetricsUtils metricsUtils) {
        // Rejecting null here is what lets every record method call metricsUtils without checking
        // it.
        if (null == metricsUtils) {
            throw new IllegalArgumentException("MetricsUtils cannot be null");
        }
        this.metricsUtils = metricsUtils;
    }

    /**
     * Get the raw metricsUtils.
     * @return MetricsUtils instance.
     */
    public MetricsUtils getMetricsUtils() {
        return this.metricsUtils;
    }

    /**
     * GATHER / CACHING
     */
    public void recordMetadataFromCache(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, CACHE_HIT_METRIC, audibleAsin);
    }

    public void recordMetadataNotCached(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, CACHE_MISS_METRIC, audibleAsin);
    }

    public void recordCannotPersistNullItem(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, CANNOT_PERSIST_NULL_ITEM_METRIC, audibleAsin);
    }

    public void recordCannotPersistNullProduct(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, CANNOT_PERSIST_NULL_PRODUCT_METRIC, audibleAsin);
    }

    /**
     * The duration is passed through unchanged, and the ASIN travels in the map argument rather
     * than as a separate parameter.
     */
    public void recordRetrievalTime(final String audibleAsin, final long duration) {
        metricsUtils.logDurationEventWithMap(METRICS_GROUP, RETRIEVAL_TIMER_METRIC, duration,
                MetricsUtils.createAsinMap(audibleAsin));
    }

    public void recordLoadError(final String audibleAsin, final int errorCode) {
        // If createAsinMap returns null, the error code is dropped and the event is still logged
        // with a null map. Otherwise the int is widened and boxed as a Long, so an errorCode of 7
        // is stored as 7L under "errorCode".
        Map metricsMap = MetricsUtils.createAsinMap(audibleAsin);
        if (null != metricsMap) {
            metricsMap.put("errorCode", (long)errorCode);
        }
        metricsUtils.logEventWithMap(METRICS_GROUP, FAILED_TO_LOAD_METADATA_METRIC, metricsMap);
    }

    /**
     * Shares its event name with recordLoadError but carries no errorCode entry, so the two differ
     * only in the map contents.
     */
    public void recordLoadFailure(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, FAILED_TO_LOAD_METADATA_METRIC, audibleAsin);
    }

    /**
     * Logged without an ASIN or map, so events from different products cannot be told apart.
     */
    public void recordInsertFailure() {
        metricsUtils.logEvent(METRICS_GROUP, FAILED_TO_INSERT_PRODUCT_METRIC);
    }

    /**
     * SELECTION OF PREFERRED FORMAT
     */
    public void recordPreferredFormatProductNull() {
        // Logged without an ASIN, because here the product itself is the missing value.
        metricsUtils.logEvent(METRICS_GROUP, PREFERRED_FORMAT_PRODUCT_NULL_METRIC);
    }

    /**
     * Unlike the null-product case, the product exists here, so its ASIN is attached.
     */
    public void recordEmptyFormatList(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, PREFERRED_FORMAT_LIST_EMPTY_METRIC, audibleAsin);
    }

    /**
     * DB READ
     */
    public void recordDbReadException(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, DB_READ_EXCEPTION_METRIC, audibleAsin);
    }
    /**
     * COMMIT / MUTATION / FORMAT / AUTHOR
     */
    public void recordCommitFailure(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, COMMIT_FAILED_METRIC, audibleAsin);
    }

    public void recordMutableEntryFailure(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, MUTABLE_ENTRY_FAILED_METRIC, audibleAsin);
    }

    public void recordFormatAuthorException(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, FORMAT_AUTHOR_EXCEPTION_METRIC, audibleAsin);
    }

    public void recordNullCredits(final String audibleAsin) {
        metricsUtils.logEventWithAsin(METRICS_GROUP, NULL_CREDITS_METRIC, audibleAsin);
    }
}
