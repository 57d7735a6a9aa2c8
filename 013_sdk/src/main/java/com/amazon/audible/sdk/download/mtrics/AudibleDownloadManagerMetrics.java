package com.amazon.audible.sdk.download.mtrics;

import com.amazon.audible.sdk.metrics.MetricsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs download-manager failure events under a single component name. Each report method builds a
 * fresh metadata map, so no state is shared between calls.
 */
public class AudibleDownloadManagerMetrics {

    private static final String COMPONENT_NAME = "AudibleDownloaManager";

    // Event names
    private static final String REQUESTS_IN_PROGRESS_ON_DEREGISTER =
            "DownloadRequestsInProgressWhenDeviceIsDeregistered";
    private static final String FAILED_TO_DELETE_TEMP_FILE = "FailedToDeleteTempFile";
    private static final String FAILED_TO_CREATE_TEMP_FILE = "FailedToCreateTempFile";
    private static final String INVALID_CONTENT_ENCODING = "InvalidContentEncoding";
    private static final String FAILED_TO_READ_INPUT_STREAM = "FailedToReadFromInputStream";
    private static final String FAILED_TO_WRITE_OUTPUT_STREAM = "FailedToWriteToOutputStream";
    private static final String REQUEST_FAILED = "RequestFailed";
    private static final String REQUEST_FAILED_AFTER_ALL_RETRIES = "RequestFailedAfterAllRetries";
    private static final String REQUEST_FAILED_NO_NETWORK = "RequestFailedNoNetworkConnection";
    private static final String FAILED_TO_RENAME_FILE = "FailedToRenameFile";


    private static final String FILE_PATH_KEY = "file_path";
    private static final String SRC_FILE_PATH_KEY = "src_file_path";
    private static final String TARGET_FILE_PATH_KEY = "target_file_path";
    private static final String ENCODING_KEY = "encoding";
    private static final String URL_KEY = "url";


    private final MetricsUtils metricsUtils;

    public AudibleDownloadManagerMetrics(MetricsUtils metricsUtils) {
        // Failing here at construction lets every report method call metricsUtils without a null
        // check.
        if (metricsUtils == null) {
            throw new IllegalArgumentException("MetricsUtils cannot be null");
        }
        this.metricsUtils = metricsUtils;
    }

    /**
     * Report in progrees download requests during Deregister event.
     */
    public void reportRequestsInProgressOnDeregister() {
        // This event carries no metadata, only the component and event name.
        metricsUtils.logEvent(COMPONENT_NAME, REQUESTS_IN_PROGRESS_ON_DEREGISTER);
    }

    /**
     * Report Metric for Failed Temp file Delete
     *
     * @param filePath     name of th temp file
     * @param errorMessage error message
     */
    public void reportTempFileDeleteFailure(String filePath, String errorMessage) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, FILE_PATH_KEY, filePath);
        // The errorMessage key is written as a literal in each method rather than a constant. Keep
        // the spelling identical so events can be compared across methods.
        MetricsUtils.putIfPresent(metadata, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(COMPONENT_NAME, FAILED_TO_DELETE_TEMP_FILE, metadata);
    }

    /**
     * Report Metric for Failed Temp File Create
     *
     * @param filePath     name of file
     * @param errorMessage error message
     */
    public void reportTempFileCreateFailure(String filePath, String errorMessage) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, FILE_PATH_KEY, filePath);
        MetricsUtils.putIfPresent(metadata, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(COMPONENT_NAME, FAILED_TO_CREATE_TEMP_FILE, metadata);
    }


    /**
     * Report Metric for Failed File Rename
     *
     * @param srcFilePath    name of tmp file
     * @param targetFilePath name of target file
     * @param errorMessage   error message
     */
    public void reportRenameFailure(String srcFilePath, String targetFilePath,
                                    String errorMessage) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, SRC_FILE_PATH_KEY, srcFilePath);
        MetricsUtils.putIfPresent(metadata, TARGET_FILE_PATH_KEY, targetFilePath);
        MetricsUtils.putIfPresent(metadata, "errorMessage", errorMessage);
        metricsUtils.logEventWithMap(COMPONENT_NAME, FAILED_TO_RENAME_FILE, metadata);
    }


    /**
     * Report Metric for Invalid Encoding
     *
     * @param encoding encoding
     */
    public void reportInvalidContentEncoding(String url, String encoding) {
        // The url is passed first but stored second. A HashMap keeps no order, so the order of the
        // puts carries no meaning.
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, ENCODING_KEY, encoding);
        MetricsUtils.putIfPresent(metadata, URL_KEY, url);
        metricsUtils.logEventWithMap(COMPONENT_NAME, INVALID_CONTENT_ENCODING,
                metadata);
    }


    /**
     * Report Metric for failure to read from input stream
     *
     * @param errorMessage error message
     */
    public void reportInputStreamReadFailure(String url, String errorMessage) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, "errorMessage", errorMessage);
        MetricsUtils.putIfPresent(metadata, URL_KEY, url);
        metricsUtils.logEventWithMap(COMPONENT_NAME,
                FAILED_TO_READ_INPUT_STREAM, metadata);
    }

    /**
     * Report Metric for failure to write to output stream
     *
     * @param errorMessage error message
     */
    public void reportOutputStreamWriteFailure(String url, String errorMessage) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, "errorMessage", errorMessage);
        MetricsUtils.putIfPresent(metadata, URL_KEY, url);
        metricsUtils.logEventWithMap(COMPONENT_NAME,
                FAILED_TO_WRITE_OUTPUT_STREAM, metadata);
    }

    /**
     * Report Metric for failed Request
     *
     * @param errorMessage error message
     */
    public void reportRequestFailed(String url, String errorMessage,
                                    int retryCount) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, "errorMessage", errorMessage);
        MetricsUtils.putIfPresent(metadata, URL_KEY, url);
        // retryCount is a primitive int that is always present, so it is put directly and boxed to
        // Integer. The raw map lets it sit beside the String values.
        metadata.put("retryCount", retryCount);
        metricsUtils.logEventWithMap(COMPONENT_NAME,
                REQUEST_FAILED, metadata);
    }

    /**
     * Report Metric for failed Request Attempt after all retries are attempted.
     *
     * @param url The url this metric is being reported for
     */
    public void reportRequestFailedAfterAllRetries(String url) {
        Map metadata = new HashMap<>();
        MetricsUtils.putIfPresent(metadata, URL_KEY, url);
        metricsUtils.logEventWithMap(COMPONENT_NAME,
                REQUEST_FAILED_AFTER_ALL_RETRIES, metadata);
    }

    /**
     * Report Metric for Failed Request when there is no internet connection.
     */
    public void reportRequestFailedNoNetwork(String url) {
        Map metdataForNoNetworkFailure = new HashMap<>();
        MetricsUtils.putIfPresent(metdataForNoNetworkFailure, URL_KEY, url);
        metricsUtils.logEventWithMap(COMPONENT_NAME,
                REQUEST_FAILED_NO_NETWORK, metdataForNoNetworkFailure);
    }
}
