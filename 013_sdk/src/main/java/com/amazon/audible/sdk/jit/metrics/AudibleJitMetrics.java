/*
 * Logs membership events for the Audible JIT service through MetricsUtils, all under the single
 * group "AudibleJit". Plain events use logEvent, the fetch measurement uses logDurationEvent, and
 * error reports pass a one-entry map under the key "error". The constructor rejects null, so every
 * report method can use the field without a check.
 */
package com.amazon.audible.sdk.jit.metrics;

import com.amazon.audible.sdk.metrics.MetricsUtils;

import java.util.HashMap;

/**
 * Sends metrics for {@link AudibleJit}.
 */
public class AudibleJitMetrics {

    private static final String METRIC_GROUP = "AudibleJit";
    private static final String DATA_FETCHED_TIMER = "MembershipDataFetchedTimer";
    private static final String DATA_PARSE_FAILED = "MembershipDataParseFailed";
    private static final String REQUEST_FAILED = "MembershipRequestFailed";
    private static final String NO_NETWORK_FAILED = "MembershipRequestNoNetworkConnectionFailed";
    private static final String EMPTY_DATA = "MembershipEmptyData";
    private static final String DELETE_FILE_EXCEPTION = "MembershiDeletepFileException";
    private static final String READ_FILE_EXCEPTION = "MembershipReadFileException";
    private static final String WRITE_FILE_EXCEPTION = "MembershipWriteFileException";
    private static final String HAS_MEMBERSHIP = "CustomerHasAudibleMembership";
    private static final String NO_MEMBERSHIP = "CustomerDoesNotHaveAudibleMembership";
    private static final String INFO_AVAILABLE = "MembershipInfoAvailable";
    private static final String INFO_NOT_AVAILABLE = "MembershipInfoNotAvailable";

    private final MetricsUtils metricsUtils;

    /**
     * Rejecting null here means a missing MetricsUtils fails at construction instead of at the
     * first report.
     */
    public AudibleJitMetrics(MetricsUtils metricsUtils) {
        if (metricsUtils == null) {
            throw new IllegalArgumentException("MetricsUtils cannot be null");
        }

        this.metricsUtils = metricsUtils;
    }

    public MetricsUtils getMetricsUtils() {
        return metricsUtils;
    }

    /**
     * The value is passed through unchanged as the duration.
     */
    public void reportDataFetchedTime(long timeInMillis) {
        metricsUtils.logDurationEvent(METRIC_GROUP, DATA_FETCHED_TIMER, timeInMillis);
    }

    public void reportEmptyData() {
        metricsUtils.logEvent(METRIC_GROUP, EMPTY_DATA);
    }

    /**
     * Callers pass either an exception message or the JSON key that was missing; the text goes
     * through MetricsUtils.putIfPresent under "error".
     */
    public void reportDataParseFailed(String error) {
        final HashMap<String, String> map = new HashMap<>();
        MetricsUtils.putIfPresent(map, "error", error);
        metricsUtils.logEventWithMap(METRIC_GROUP, DATA_PARSE_FAILED, map);
    }

    public void reportRequestFailed() {
        metricsUtils.logEvent(METRIC_GROUP, REQUEST_FAILED);
    }

    public void reportNoNetworkConnection() {
        metricsUtils.logEvent(METRIC_GROUP, NO_NETWORK_FAILED);
    }

    /**
     * Uses the same one-entry "error" map pattern as reportDataParseFailed; the read and write
     * reports below follow it as well.
     */
    public void reportDeleteFileException(String error) {
        final HashMap<String, String> map = new HashMap<>();
        MetricsUtils.putIfPresent(map, "error", error);
        metricsUtils.logEventWithMap(METRIC_GROUP, DELETE_FILE_EXCEPTION, map);
    }

    public void reportReadFileException(String error) {
        final HashMap<String, String> map = new HashMap<>();
        MetricsUtils.putIfPresent(map, "error", error);
        metricsUtils.logEventWithMap(METRIC_GROUP, READ_FILE_EXCEPTION, map);
    }

    public void reportWriteFileException(String error) {
        final HashMap<String, String> map = new HashMap<>();
        MetricsUtils.putIfPresent(map, "error", error);
        metricsUtils.logEventWithMap(METRIC_GROUP, WRITE_FILE_EXCEPTION, map);
    }

    /**
     * Logged once for each response whose matching item has an Active status.
     */
    public void reportHasMembership() {
        metricsUtils.logEvent(METRIC_GROUP, HAS_MEMBERSHIP);
    }

    public void reportNoMembership() {
        metricsUtils.logEvent(METRIC_GROUP, NO_MEMBERSHIP);
    }

    /**
     * Called on every hasActiveAudibleMembership query, so this event and the one below count
     * queries, not fetches.
     */
    public void reportMembershipInfoAvailable() {
        metricsUtils.logEvent(METRIC_GROUP,INFO_AVAILABLE);
    }

    public void reportMembershipInfoNotAvailable() {
        metricsUtils.logEvent(METRIC_GROUP, INFO_NOT_AVAILABLE);
    }
}
