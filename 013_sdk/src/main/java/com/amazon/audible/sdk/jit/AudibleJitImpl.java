/*
 * Tracks whether the customer has an active listener subscription and answers
 * hasActiveAudibleMembership from an in-memory state backed by a one-byte cache file. Once the
 * service's dependencies are met, it listens for registration events and, on a background
 * executor, loads the cached state from the file or, if no valid file exists, queues an HTTP
 * request for customer information. The response arrives through onStringDataReceived, is parsed
 * into a state, and that state is written back to the file. Registration and marketplace-change
 * events clear the cache and fetch again, while deregistration only clears it. stateLock guards
 * the state whenever the file is read, written or reset.
 */
package com.amazon.audible.sdk.jit;

import com.amazon.audible.platform.sdk.jit.AudibleJit;
import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.download.AudibleDownloadRequest;
import com.amazon.audible.sdk.download.RequestAlreadyExistsException;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadStringListener;
import com.amazon.audible.sdk.jit.metrics.AudibleJitMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.runtime.Const;
import com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Acts both as the published AudibleJit service and as the listener for its own download requests
 * and for registration events.
 */
public class AudibleJitImpl extends AbstractSimpleService implements AudibleJit, AudibleDownloadStringListener, RegistrationListener {

    private static final Log LOG = Log.getLogger(AudibleJitImpl.class.getSimpleName());
    private static final LogMessage SERVICE_NOT_LOADED_MESSAGE = new LogMessage("ServiceNotLoaded", new String[] { "serviceName" });

    /**
     * Appended to the marketplace's API base URL in sendMembershipRequest.
     */
    private static final String CUSTOMER_INFO_PATH = "/customer/information?response_groups=subscription_details_premium";
    /**
     * Used under the device data directory when no file is injected; it holds one byte, where a
     * positive value means member and anything else means non-member.
     */
    static final String MEMBERSHIP_FILE_NAME = "AudibleJit.sys";

    private static final String CUSTOMER_DETAILS_KEY = "customer_details";
    private static final String SUBSCRIPTION_KEY = "subscription";
    private static final String SUBSCRIPTION_DETAILS_KEY = "subscription_details";
    private static final String STATUS_KEY = "status";
    private static final String SOURCE_KEY = "source";

    private static final String ACTIVE_STATUS = "Active";

    /**
     * Sent as the parse-failure error when the payload parses but no subscription item decides the
     * state.
     */
    private static final String SUBSCRIPTION_INFO_NOT_FOUND = "SubscriptionInfoNotFound";

    // Subscription source
    private static final String LISTENER_SUBSCRIPTION_SOURCE = "AudibleListenerSubscription";

    // Client membership
    private enum MembershipState {
        MEMBER,
        NON_MEMBER,
        UNDEFINED
    }

    /**
     * UNDEFINED means neither the cache nor a response has set a value yet, or reset cleared it;
     * hasActiveAudibleMembership answers false for it.
     */
    private MembershipState membershipState = MembershipState.UNDEFINED;
    /**
     * Serialises reads and writes of membershipState with the file read, write and delete
     * sequences, so a reset cannot interleave with a cache read or write.
     */
    private final Object stateLock = new Object();

    private Executor executor;
    private File membershipFile;
    private AudibleDownloadManager downloadManager;
    private AmazonRegistrationService registrationService;
    private Wireless wireless;
    private AudibleJitMetrics metrics;

    /**
     * Collaborators left null are filled in later: registrationService, metrics and membershipFile
     * in dependenciesSatisfied, wireless in getWireless, and downloadManager in
     * sendMembershipRequest; a null executor falls back to the ThreadPool in createExecutor.
     */
    AudibleJitImpl(Executor executor,
            AudibleDownloadManager downloadManager,
            File membershipFile,
            AmazonRegistrationService registrationService,
            Wireless wireless,
            AudibleJitMetrics metrics) {
        this.executor = executor;
        this.downloadManager = downloadManager;
        this.membershipFile = membershipFile;
        this.registrationService = registrationService;
        this.wireless = wireless;
        this.metrics = metrics;
    }

    /**
     * Leaves every collaborator null, so all of them come from service lookup or singletons.
     */
    public AudibleJitImpl() {
        AudibleSdkUtil.logDebug(LOG, "AudibleJitImpl ctor");
    }

    @Override
    protected Class[] getDependencies() {
        // Of these declared dependencies, only AmazonRegistrationService and Wireless are fetched
        // by this class through getService.
        return new Class[] { Wireless.class, HouseholdService.class, AmazonRegistrationService.class,
                TokenAuthenticationService.class };
    }

    @Override
    protected void dependenciesSatisfied() {
        // A missing registration service throws before the listener is added, before registerAs
        // and before the first check, so the service is never published.
        if (registrationService == null) {
            registrationService = (AmazonRegistrationService) getService(AmazonRegistrationService.class);
            if (registrationService == null) {
                LOG.info(SERVICE_NOT_LOADED_MESSAGE, new String[] {"AmazonRegistrationService"}, "couldNotGetAmazonRegistrationService");
                throw new RuntimeException("AmazonRegistrationService not loaded, unable to activate device for Audible");
            }
        }

        if (metrics == null) {
            metrics = new AudibleJitMetrics(MetricsUtils.getInstance());
        }

        // The listener is added before the first check, so registration events that arrive while
        // that check is running still trigger their own refresh.
        registrationService.addRegistrationListener(this);

        if (membershipFile == null) {
            membershipFile = new File(Const.getInstance().getDataDirectory(), MEMBERSHIP_FILE_NAME);
        }

        // The service is published before any state is loaded, so early callers see UNDEFINED and
        // get false.
        registerAs(AudibleJit.class);

        // Passing false tries the cache file first and fetches only if the file is missing or
        // invalid.
        checkMembership(false);
    }

    /**
     * Wireless is used only to log the network status when membership is undefined; a failed
     * lookup throws out of hasActiveAudibleMembership.
     */
    private Wireless getWireless() {
        if (wireless == null) {
            wireless = (Wireless) getService(Wireless.class);
            if (wireless == null) {
                LOG.info(SERVICE_NOT_LOADED_MESSAGE, new String[] { "Wireless" }, "couldNotGetWirelessService");
                throw new RuntimeException("WirelessService not loaded, unable to fetch Audible memership");
            }
        }
        return wireless;
    }

    @Override
    public boolean hasActiveAudibleMembership() {
        MembershipState membershipStateCopy;
        // The state is read once under the lock, so the metric branch and the return value both
        // use the same snapshot.
        synchronized (stateLock) {
            membershipStateCopy = membershipState;
        }
        if (membershipStateCopy == MembershipState.UNDEFINED) {
            LOG.warning("hasActiveAudibleMembership: membership is underfined and has not been fetched yet. Connected to network - "
                    + AudibleSdkUtil.isNetworkConnected(getWireless()));

            metrics.reportMembershipInfoNotAvailable();
        } else {
            metrics.reportMembershipInfoAvailable();
        }
        return membershipStateCopy == MembershipState.MEMBER;
    }

    private Executor createExecutor(String threadPoolId) {
        // An injected executor, if present, runs every task; otherwise each task is submitted to
        // the shared ThreadPool under the given id.
        return (executor != null) ? executor : command -> ThreadPool.getInstance().submit(command, threadPoolId);
    }

    private void deleteMembershipFile() {
        // File.delete signals an ordinary failure by returning false rather than by throwing, so
        // the catch only sees thrown errors such as SecurityException.
        if (membershipFile.exists()) {
            try {
                membershipFile.delete();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                metrics.reportDeleteFileException(e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the file holds exactly one byte: [1] gives MEMBER, [0] gives
     * NON_MEMBER, and because bytes are signed, a byte of -128 also gives NON_MEMBER. A two-byte
     * file is deleted. A missing or empty file, or a read error, returns false.
     */
    private boolean readMembershipFile() {
        synchronized(stateLock) {
            if (membershipFile.exists() && membershipFile.length() > 0) {
                try {
                    final byte[] data = Files.readAllBytes(Paths.get(membershipFile.getAbsolutePath()));
                    if (data != null && data.length == 1) {
                        membershipState = (data[0] > 0) ? MembershipState.MEMBER : MembershipState.NON_MEMBER;
                        return true;
                    } else {
                        deleteMembershipFile();
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    metrics.reportReadFileException(e.getMessage());
                }
            }
            // Every path except the one-byte success ends here, so a false return always leaves
            // the state UNDEFINED, and refreshMembership then goes on to fetch.
            membershipState = MembershipState.UNDEFINED;
            return false;
        }
    }

    /**
     * Uses the same one-byte format that readMembershipFile expects (1 for member, 0 for
     * non-member). UNDEFINED deletes the file instead, so a later read cannot restore an old
     * value.
     */
    private void writeMembershipFile() {
        synchronized(stateLock) {
            if (membershipState == MembershipState.UNDEFINED) {
                deleteMembershipFile();
            } else {
                byte[] data = new byte[] { (membershipState == MembershipState.MEMBER) ? (byte) 1 : (byte) 0 };
                try {
                    Files.write(Paths.get(membershipFile.getAbsolutePath()), data);
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    metrics.reportWriteFileException(e.getMessage());
                }
            }
        }
    }

    /**
     * The presence of a BusinessTranslations instance is the only test for whether the current
     * marketplace is supported.
     */
    private boolean isAudibleMarketplace() {
        return (BusinessTranslations.getInstance() != null);
    }

    /**
     * Returns without a request when the device is unregistered or the marketplace is unsupported,
     * which leaves the state as it was (UNDEFINED after a failed read or a reset).
     */
    private void sendMembershipRequest() {
        if (!registrationService.isRegistered()) {
            AudibleSdkUtil.logDebug(LOG, "createRequest. device is not registered");
            return;
        }

        if (!isAudibleMarketplace()) {
            AudibleSdkUtil.logDebug(LOG, "createRequest. current marketplace is not Audible supported");
            return; // Current marketplace is not the Audible store
        }

        final String url = BusinessTranslations.getInstance().getApiBaseUrl() + CUSTOMER_INFO_PATH;
        // Passing this as the listener routes the outcome to onStringDataReceived, onFailed and
        // the other callbacks below.
        final AudibleDownloadRequest request = new AudibleDownloadRequest(url, null, null, null, null, false, this);

        try {
            AudibleDownloadManager manager = (downloadManager == null) ?  AudibleDownloadManager.getInstance() : downloadManager;
            manager.addDownloadRequest(request);
        } catch (RequestAlreadyExistsException e) {
            LOG.warning("Already processing getting customer information request");
        }
    }

    /**
     * The refresh runs on the executor, so the caller returns before any file or network work is
     * done.
     */
    private void checkMembership(boolean isMarketplaceChanged) {
        final Executor runnableExecutor = createExecutor("checkMembership");
        runnableExecutor.execute(() -> refreshMembership(isMarketplaceChanged));
    }

    /**
     * When isMarketplaceChanged is true, the cache is skipped, the state is reset and the file
     * deleted before fetching. When it is false, a valid cache ends the refresh without a request.
     */
    private void refreshMembership(boolean isMarketplaceChanged) {
        // 1. Check if we already have membership data recorded on the filesystem
        if (!isMarketplaceChanged) {
            if (readMembershipFile()) {
                return;
            }
        } else {
            // Clean up customer membership cache
            reset();
        }

        // 2. Data does not exist, send download request to fetch membership
        sendMembershipRequest();
    }

    /**
     * Scans subscription_details for the first item whose source matches the listener source,
     * ignoring case, then sets MEMBER if its status equals "Active" in any case, or NON_MEMBER for
     * any other status. For example,
     * [{source:"Other",status:"Active"},{source:"audiblelistenersubscription",status:"Expired"}]
     * yields NON_MEMBER and returns true. Returns false for an empty payload, a missing or null
     * level, an empty array, or when no item decides the state.
     */
    private boolean parseMembershipJson(String clientData) {
        if (StringUtils.isNullOrEmpty(clientData)) {
            LOG.warning("parseJson: payload is null or empty");
            metrics.reportEmptyData();
            return false;
        }

        try {
            // If the payload is not a JSON object, this cast or the next call throws, and the
            // outer catch reports a parse failure.
            final JSONObject jobj = (JSONObject) JSONValue.parse(clientData);

            // Validate customer_details
            if (!jobj.containsKey(CUSTOMER_DETAILS_KEY)) {
                AudibleSdkUtil.logDebug(LOG, "parseJson: cannot find customer_details; json - " + clientData);
                LOG.error("parseJson: unable to parse json");
                metrics.reportDataParseFailed(CUSTOMER_DETAILS_KEY);
                return false;
            }
            final JSONObject customerDetails = (JSONObject) jobj.get(CUSTOMER_DETAILS_KEY);

            // Validate subscription
            if (customerDetails == null || !customerDetails.containsKey(SUBSCRIPTION_KEY)) {
                AudibleSdkUtil.logDebug(LOG, "parseJson: cannot find subscription; json - " + clientData);
                LOG.error("parseJson: unable to parse json");
                metrics.reportDataParseFailed(SUBSCRIPTION_KEY);
                return false;
            }
            final JSONObject subscription = (JSONObject) customerDetails.get(SUBSCRIPTION_KEY);

            // Validate subscription details
            if (subscription == null || !subscription.containsKey(SUBSCRIPTION_DETAILS_KEY)) {
                AudibleSdkUtil.logDebug(LOG, "parseJson: cannot find subscription_details; json - " + clientData);
                LOG.error("parseJson: unable to parse json");
                metrics.reportDataParseFailed(SUBSCRIPTION_DETAILS_KEY);
                return false;
            }

            final JSONArray subscriptionDetails = (JSONArray) subscription.get(SUBSCRIPTION_DETAILS_KEY);
            // Validate subscription details
            if (subscriptionDetails == null || subscriptionDetails.size() == 0) {
                AudibleSdkUtil.logDebug(LOG, "parseJson: subscription_details array is empty ; json - " + clientData);
                LOG.error("parseJson: unable to parse json");
                metrics.reportDataParseFailed(SUBSCRIPTION_DETAILS_KEY);
                return false;
            }

            // The scan stops at the first matching item that has a status; later items are never
            // examined.
            for (int i = 0; i < subscriptionDetails.size(); i++) {
                try {
                    final JSONObject item = (JSONObject) subscriptionDetails.get(i);
                    if (!item.containsKey(SOURCE_KEY)) {
                        AudibleSdkUtil.logDebug(LOG, "parseJson: cannot find source; i = " + i + "; json - " +clientData );
                        LOG.error("parseJson: unable to parse json");
                        continue;
                    }
                    final String source = (String) item.get(SOURCE_KEY);
                    if (LISTENER_SUBSCRIPTION_SOURCE.equalsIgnoreCase(source)) {
                        if (!item.containsKey(STATUS_KEY)) {
                            AudibleSdkUtil.logDebug(LOG, "parseJson: cannot find status; i = " + i + "; json - " +clientData );
                            LOG.error("parseJson: unable to parse json");
                            continue;
                        }

                        final String status = (String) item.get(STATUS_KEY);
                        AudibleSdkUtil.logDebug(LOG, "parseJson: customer's subscription status: " + status);
                        if (ACTIVE_STATUS.equalsIgnoreCase(status)) {
                            AudibleSdkUtil.logDebug(LOG, "parseJson: customer has active AL subscription");
                            membershipState = MembershipState.MEMBER;

                            metrics.reportHasMembership();
                            return true;
                        } else { // expired or unknown status, aka - non member
                            membershipState = MembershipState.NON_MEMBER;

                            metrics.reportNoMembership();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    AudibleSdkUtil.logDebug(LOG, "i = " + i + "\n" + e.getMessage());
                    LOG.error("parseJson: unable to parse json");
                }
            }
        } catch (Exception e) {
            AudibleSdkUtil.logDebug(LOG, "parseJson: client data - " + clientData + "\n" + e.getMessage());
            LOG.error("parseJson: unable to parse json");

            metrics.reportDataParseFailed(e.getMessage());
        }
        metrics.reportDataParseFailed(SUBSCRIPTION_INFO_NOT_FOUND);

        return false;
    }

    /**
     * Clearing the state and deleting the file happen under one lock, so a concurrent read or
     * write cannot slip between the two steps.
     */
    private void reset() {
        synchronized (stateLock) {
            membershipState = MembershipState.UNDEFINED;
            deleteMembershipFile();
        }
    }

    @Override
    public void onRegistrationInfoChanged(RegistrationEvent event) {
        // For REGISTERED and MARKETPLACE_CHANGED, BusinessTranslations is reset before the refresh
        // reads it, and the cache is bypassed. DEREGISTERED only resets, so later queries answer
        // false until another fetch runs. Other event types are ignored.
        final RegistrationEvent.RegistrationEventType mEventType = event.getEventType();

        if (RegistrationEvent.RegistrationEventType.REGISTERED.equals(mEventType)) {
            LOG.info("onRegistrationInfoChanged: device registered. Checking membership");

            BusinessTranslations.reset();
            checkMembership(true);
        } else if (RegistrationEvent.RegistrationEventType.MARKETPLACE_CHANGED.equals(mEventType)) {
            LOG.info("onRegistrationInfoChanged: marketplace updated. Reset BusinessTranslations");

            BusinessTranslations.reset();
            checkMembership(true);

        } else if (RegistrationEvent.RegistrationEventType.DEREGISTERED.equals(mEventType)) {
            LOG.info("onRegistrationInfoChanged: device has been deregistered.");
            createExecutor("removeMembershipFile").execute(this::reset);
        }
    }

    @Override
    public boolean onHeadersReceived(Map<String, List<String>> map, int i) {
        // Headers are not inspected; the method always returns true.
        return true;
    }

    @Override
    public void onNoNetworkConnection() {
        LOG.warning("onNoNetworkConnection");
        // Network and request failures leave the state and file untouched; only a later
        // registration event or dependenciesSatisfied starts another fetch.
        metrics.reportNoNetworkConnection();
    }

    @Override
    public void onRequestCancelled() {
        // Cancellation changes no state and reports no metric.
        LOG.warning("onRequestCancelled");
        // no op
    }

    @Override
    public void onFailed() {
        LOG.warning("onRequestFailed");

        metrics.reportRequestFailed();
    }

    @Override
    public void onRequestFailedDeviceNotRegistered() {
        // Changes no state; sendMembershipRequest already skips the request when the device is
        // unregistered.
        LOG.warning("onRequestFailedDeviceNotRegistered");
        // no op
    }

    @Override
    public void onStringDataReceived(String data, long contentBytesReceived) {
        AudibleSdkUtil.logDebug(LOG, "onSuccess: " + data);

        metrics.reportDataFetchedTime(contentBytesReceived);

        // Any parse failure, including an empty body, becomes NON_MEMBER and is then persisted, so
        // later startups read non-member from the file instead of fetching again.
        if (!parseMembershipJson(data)) {
            membershipState = MembershipState.NON_MEMBER;
        }

        writeMembershipFile();
    }
}
