/*
 * Turns an audiobook ASIN and codec into a download URL on the CDS host. getCdsUrl sends an
 * authenticated GET to a content-delivery endpoint without following redirects and reads the
 * customer id from the cust_id query parameter of the Location header. It then appends that id,
 * the ASIN, the codec and a fixed source value to the base URL from BusinessTranslations. The
 * constructor fetches the Wireless, token authentication and household services from Framework and
 * throws a RuntimeException if any is missing. Each call makes up to three attempts one second
 * apart, reports each attempt to DownloadMetrics, and returns null when there is no network, the
 * URL cannot be built or every attempt fails.
 */
package com.amazon.audible.sdk.todo.handler;

import com.amazon.audible.sdk.metrics.DownloadMetrics;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.net.HTTPUtil;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * The purpose of this class is to retrieve and return a CDS url for a requested content. The
 * public entry point of this class is getCdsUrl.
 */
public class CdsUrlHelper {

    /**
     * Response header carrying the redirect target whose query holds the customer id.
     */
    private static final String locationHeader = "Location";

    /**
     * Query parameter read from the Location header and copied into the returned URL.
     */
    private static final String custIdParam = "cust_id";

    /**
     * Number of attempts in getCdsUrl, also passed to every metric call together with the current
     * attempt index (0 to 2).
     */
    private static final int maxRetries = 3;
    /**
     * Pause taken before each attempt after the first, so three failing attempts spend at least
     * two seconds sleeping.
     */
    private static final int retryDelayMillis = 1000;

    private static final Log LOG = Log.getLogger(CdsUrlHelper.class.getName());

    /**
     * Fetched once in the constructor and never reassigned, so getCdsUrl uses them without null
     * checks.
     */
    private final Wireless wireless;
    private final TokenAuthenticationService tokenAuthenticationService;
    private final HouseholdService householdService;
    private final DownloadMetrics downloadMetrics;

    private static final LogMessage serviceNotLoadedMessage =
            new LogMessage("ServiceNotLoaded", new String[] {"serviceName"});

    private static final LogMessage cdeRequestFailedMessage =
            new LogMessage("CdeRequestFailed", new String[] {"reason", "retry"});

    /**
     * Logged both when the Location header has no cust_id parameter and when that parameter is
     * empty.
     */
    private static final LogMessage noCustIdMessage =
            new LogMessage("No cust_id in Location header",
                    new String[] {"Location_header", "response_code", "retry"});

    private static final LogMessage noLocationHeaderMessage =
            new LogMessage("No Location header",
                    new String[] {"response_code", "retry"});

    /**
     * Constructor that should be used by external caller. Builds a CdsUrlHelper instance that can
     * retrieve a CDS url for a given asin/codec.
     * @param downloadMetrics download metrics that is used to record metrics of asset downloads
     */
    public CdsUrlHelper(final DownloadMetrics downloadMetrics) {
        // Assigned before the lookups. Each lookup that returns null logs the service name and
        // throws, so the lookups after it are skipped.
        this.downloadMetrics = downloadMetrics;

        wireless = (Wireless) Framework.getService(Wireless.class);
        if (wireless == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"Wireless"}, "couldNotGetWireless");
            throw new RuntimeException("Wireless not loaded, unable to get CDS url");
        }

        tokenAuthenticationService =
                (TokenAuthenticationService) Framework.getService(TokenAuthenticationService.class);
        if (tokenAuthenticationService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"TokenAuthenticationService"},
                    "couldNotGetTokenAuthenticationService");
            throw new RuntimeException("TokenAuthenticationService not loaded, unable to get CDS url");
        }

        householdService = (HouseholdService) Framework.getService(HouseholdService.class);
        if (householdService == null) {
            LOG.logError(serviceNotLoadedMessage, new String[] {"HouseholdService"},
                    "couldNotGetHouseholdService");
            throw new RuntimeException("HouseholdService not loaded, unable to get CDS url");
        }
    }

    /**
     * This method builds the url, request the url and get the cds url
     * @param deviceType value used for the x-kn-appID header when the authentication headers lack it
     * @param deviceInfo additional request headers
     * @param cdeAudioAsin audiobook asin string
     * @param cdeCodec codec string
     * @return url
     */
    public String getCdsUrl(String deviceType,
                            Map<String, String> deviceInfo,
                            String cdeAudioAsin, String cdeCodec) {
        // The ASIN and codec are concatenated without encoding. If the string is not a valid URL,
        // the call returns null at once, with no attempt and no metric.
        String urlString = "https://content-delivery.example/FionaCDEServiceEngine/FSDownloadContent" +
            "?type=AUDI&key=" + cdeAudioAsin + "&currentTransportMethod=WIFI";

        URL url;
        try {
            url = new URL(urlString);
        } catch (Exception e) {
            return null;
        }

        // Try this url 3 times
        for (int retry = 0; retry < maxRetries; retry++ ) {
            // Timed per attempt and started before the retry sleep, so each reported duration
            // includes that attempt's one-second wait.
            long startTime = System.currentTimeMillis();
            // Stays -1 in the metrics when an exception is thrown before the response code is
            // read.
            int responseCode = -1;
            try {
                // A missing network ends the whole call, not just this attempt; the remaining
                // retries are skipped.
                if (!isConnected()) {
                    // no network
                    downloadMetrics.reportGetCdsUrlNoNetwork(cdeAudioAsin, retry, maxRetries);

                    return null;
                } else {
                    // wait for retry time if needed
                    if (retry > 0) {
                        try {
                            // An interrupt is logged and swallowed, and the attempt continues
                            // without further delay.
                            Thread.sleep(retryDelayMillis);
                        } catch (InterruptedException e) {
                            LOG.error("getCdsUrl: retry - " + retry);
                        }
                    }

                    if (Log.isDebugEnabled()) {
                        if (retry > 0) {
                            LOG.debug("getCdsUrl: executing. url - " + url + "; retry + " + retry);
                        }
                        else {
                            LOG.debug("getCdsUrl: executing. url - " + url);
                        }
                    }

                    // Headers are requested for the active household profile. A null map is turned
                    // into an exception that the generic catch below records as a failed attempt.
                    Map<String, String> headers =
                            tokenAuthenticationService.getAuthenticationHeaders(url, "GET",
                                    null,
                                    householdService.getActiveProfileId());
                    if (headers == null) {
                        LOG.error("getCdsUrl: Token Authentication returned null headers");
                        // Bubble up the exception. This would be caught later on and metrics
                        // would get logged for it
                        throw new RuntimeException("Token Authentication failure");
                    }

                    // deviceType is only a fallback: an app id already supplied by the
                    // authentication service wins.
                    if (!headers.containsKey("x-kn-appID")) {
                        headers.put("x-kn-appID", deviceType);
                    }

                    // deviceInfo only fills in headers the authentication map lacks and skips null
                    // or empty values, so it cannot override an auth header. It must be non-null;
                    // a null map throws here and the attempt counts as failed.
                    Set<String> keys = deviceInfo.keySet();
                    for (String key : keys) {
                        if (!headers.containsKey(key) && !StringUtils.isNullOrEmpty(deviceInfo.get(key))) {
                            headers.put(key, deviceInfo.get(key));
                        }
                    }

                    // Open HTTP connection
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed because the code needs the Location header of
                    // this response itself, not the content it points to.
                    httpConn.setInstanceFollowRedirects(false);

                    // Apply the headers to the connection
                    HTTPUtil.addHeaders(httpConn, headers);

                    httpConn.connect();

                    // Get the appropriate HTTP response & Cleanup if needed
                    String cdsLoc = httpConn.getHeaderField(locationHeader);

                    // The Location header is read before disconnecting. An error from disconnect
                    // is logged but does not fail the attempt.
                    try {
                        // Do a sanity checkout to ensure no leakage of sockets and the such
                        httpConn.disconnect();
                    } catch (Exception exp) {
                        LOG.error("httpConn.disconnect()", exp);
                    }

                    responseCode = httpConn.getResponseCode();

                    long endTime = System.currentTimeMillis();

                    long duration = endTime - startTime;

                    // Only a non-empty cust_id yields a result. Every other case logs, records a
                    // metric and falls through to the next attempt.
                    if (!StringUtils.isNullOrEmpty(cdsLoc)) {
                        // A Location value that is not a valid URI throws here, and the generic
                        // catch records it as a failed attempt.
                        Map< String, String > phStr = URIUtility.getQueryParameters(new URI(cdsLoc));

                        if (phStr.containsKey(custIdParam)) {
                            String custId = phStr.get(custIdParam);
                            if(!StringUtil.isNullOrEmpty(custId)) {
                                // write metrics - success
                                downloadMetrics.recordGetCdsUrlResult( cdeAudioAsin,
                                        true, responseCode,
                                        duration, retry, maxRetries, null);

                                // Example: cust_id 42, ASIN A1 and codec c1 give
                                // base/download?cust_id=42&asin=A1&codec=c1&source=kindle, where
                                // base comes from BusinessTranslations; the values are inserted
                                // unencoded.
                                return BusinessTranslations.getInstance().getCdsBaseUrl() + "/download" +
                                        "?cust_id=" + custId +
                                        "&asin=" + cdeAudioAsin +
                                        "&codec=" + cdeCodec +
                                        "&source=kindle";
                            } else {
                                LOG.logError(noCustIdMessage,
                                        new String[] {cdsLoc,
                                            String.valueOf(httpConn.getResponseCode()),
                                            String.valueOf(retry)},
                                            "getCdsUrl");
                                // The header was present but its cust_id was empty; this is
                                // recorded with the raw header value so the next attempt can be
                                // compared.
                                downloadMetrics.recordCdsLocationHeaderWithoutUrl(
                                        cdeAudioAsin, cdsLoc, retry, maxRetries);
                            }

                        } else {
                                LOG.logError(noCustIdMessage,
                                        new String[] {cdsLoc,
                                            String.valueOf(httpConn.getResponseCode()),
                                            String.valueOf(retry)},
                                        "getCdsUrl");
                                downloadMetrics.recordCdsLocationHeaderWithoutUrl(
                                        cdeAudioAsin, cdsLoc, retry, maxRetries);
                        }
                    } else {
                            // No Location header at all; only the response code and attempt index
                            // are logged before the next attempt.
                            LOG.logError(noLocationHeaderMessage,
                                    new String[] {
                                        String.valueOf(httpConn.getResponseCode()),
                                        String.valueOf(retry)},
                                        "getCdsUrl");
                            downloadMetrics.reportGetCdsUrlNoLocationHeader(
                                    cdeAudioAsin, retry, maxRetries);
                    }
                }
            } catch (IOException ioe) {
                    // IO failures while connecting or reading the response are recorded with the
                    // exception message and elapsed time, and the loop continues with the next
                    // attempt.
                    LOG.logWarning(cdeRequestFailedMessage,
                            new String[] {
                                "IOException",
                                String.valueOf(retry)},
                                "getCdsUrl", ioe);
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                downloadMetrics.recordGetCdsUrlResult( cdeAudioAsin,
                                        true, responseCode,
                                        duration, retry, maxRetries, ioe.getMessage());
            } catch (Exception somethingElse) {
                    // Any other exception, including the authentication failure thrown above, is
                    // handled the same way, so no exception escapes getCdsUrl from inside the
                    // loop.
                    LOG.logWarning(cdeRequestFailedMessage,
                            new String[] {
                                "Exception",
                                String.valueOf(retry)},
                                "getCdsUrl", somethingElse);
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                downloadMetrics.recordGetCdsUrlResult( cdeAudioAsin,
                                        true, responseCode,
                                        duration, retry, maxRetries, somethingElse.getMessage());
            }
        }

        // Ran out of retries. Return null
        return null;
    }

    /**
     * Counts the device as online only when Wireless reports a connection whose type is 1 or 2.
     * Any other type makes getCdsUrl return null without sending the request.
     */
    private boolean isConnected() {
        if (wireless.isConnected()) {
            int type = wireless.getConnectionType();
            if (type == 2 || type == 1) {
                return true;
            }
        }
        return false;
    }
}
