package com.amazon.audible.sdk.metrics;

/**
 * All the metrics related to activation.
 */
public class ActivationServiceMetrics {

    /**
     * The name in activation service metrics.
     */
    private static final String ACTIVATION_SERVICE = "ActivationService";

    /**
     * The event name when activation succeeded at device registration.
     */
    private static final String ACTIVATION_SUCCEEDED_ON_DEVICE_REGISTRATION = "ActivationSuceededOnDeviceRegistration";

    /**
     * The event name when activation succeeded when the service starts up.
     */
    private static final String ACTIVATION_SUCCEEDED_ON_SERVICE_START_UP = "ActivationSuceededOnServiceStartUp";

    /**
     * The event name when activation succeeded when the network is restored.
     */
    private static final String ACTIVATION_SUCCEEDED_ON_NETWORK_RESTORE = "ActivationSuceededOnNetworkRestore";

    /**
     * The event name when activation succeeded on client call.
     */
    private static final String ACTIVATION_SUCCEEDED_ON_CLIENT_CALL = "ActivationSuceededOnClientCall";

    /**
     * The count name when the write of the activation file failed.
     */
    private static final String WRITE_ACTIVATION_FILE_FAILED = "WriteActivationFileFailed";

    /**
     * The event name when the network request for activation failed.
     */
    private static final String ACTIVATION_NETWORK_REQUEST_FAILED = "ActivationNetworkRequestFailed";

    /**
     * The event name when the activation request failed.
     */
    private static final String ACTIVATION_REQUEST_FAILED = "ActivationRequestFailed";

    /**
     * The count name for the number of times that the activation server returned an error.
     */
    private static final String SERVER_RETURNED_ERROR = "ServerReturnedError";

    /**
     * The count name for the number of times that the server returned invalid activation data.
     */
    private static final String SERVER_ACTIVATION_DATA_INVALID_ERROR = "ServerActivationDataInvalidError";

    /**
     * The event name when there is no network.
     */
    private static final String NO_NETWORK = "NoNetwork";

    /**
     * The count name prefix for the status code of a failed activation request.
     */
    private static final String ACTIVATION_REQUEST_FAILED_STATUS_CODE = "ActivationRequestFailedStatusCode";

    /**
     * The name of the timer.
     */
    private static final String ACTIVATION_TIMER = "ActivationTimer";

    private final MetricsUtils metricsUtils;

    /**
     * Rejecting null here lets every report method call metricsUtils without its own check.
     */
    public ActivationServiceMetrics(MetricsUtils metricsUtils) {
        if (metricsUtils == null) {
            throw new IllegalArgumentException("MetricsUtils cannot be null");
        }
        this.metricsUtils = metricsUtils;
    }

    /**
     * Returns the same instance given to the constructor, so callers share it with this class.
     */
    public MetricsUtils getMetricsUtils() {
        return metricsUtils;
    }

    public void reportNetworkRequestFailed() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, ACTIVATION_NETWORK_REQUEST_FAILED);
    }

    public void reportRequestFailed() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, ACTIVATION_REQUEST_FAILED);
    }

    public void reportNoNetwork() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, NO_NETWORK);
    }

    public void reportActivationSucceededOnDeviceRegistration() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, ACTIVATION_SUCCEEDED_ON_DEVICE_REGISTRATION);
    }

    public void reportActivationSucceededOnServiceStartUp() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, ACTIVATION_SUCCEEDED_ON_SERVICE_START_UP);
    }

    public void reportActivationSucceededOnNetworkRestore() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, ACTIVATION_SUCCEEDED_ON_NETWORK_RESTORE);
    }

    public void reportActivationSucceededOnClientCall() {
        metricsUtils.logEvent(ACTIVATION_SERVICE, ACTIVATION_SUCCEEDED_ON_CLIENT_CALL);
    }

    /**
     * These failures go through logCountEvent, while the success and request failure outcomes
     * above use logEvent.
     */
    public void reportServerReturnedError() {
        metricsUtils.logCountEvent(ACTIVATION_SERVICE, SERVER_RETURNED_ERROR);
    }

    public void reportServerActivationDataInvalidError() {
        metricsUtils.logCountEvent(ACTIVATION_SERVICE, SERVER_ACTIVATION_DATA_INVALID_ERROR);
    }

    public void reportWriteActivationFileFailed() {
        metricsUtils.logCountEvent(ACTIVATION_SERVICE, WRITE_ACTIVATION_FILE_FAILED);
    }

    public void reportRequestFailedStatusCode(final int statusCode) {
        // Each status code becomes its own count name by appending its decimal text to the prefix,
        // e.g. 503 gives "ActivationRequestFailedStatusCode503" and -1 gives
        // "ActivationRequestFailedStatusCode-1". Keep the prefix unchanged so existing per-code
        // counts stay comparable.
        metricsUtils.logCountEvent(ACTIVATION_SERVICE, ACTIVATION_REQUEST_FAILED_STATUS_CODE + Integer.toString(statusCode));
    }

    /**
     * The elapsed time in milliseconds is passed through as is, with no range check, so negative
     * or zero values are logged unchanged.
     */
    public void reportActivationTimer(final long timeInMillis) {
        metricsUtils.logDurationEvent(ACTIVATION_SERVICE, ACTIVATION_TIMER, timeInMillis);
    }
}
