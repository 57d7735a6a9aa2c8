/*
 * Requests Audible activation or deactivation from a license-token endpoint and records the result
 * as a local activation file. Registration events, household profile switches, service startup and
 * direct client calls all funnel into activateOrDeactivate. That method lets one request run at a
 * time through the requestInFlight flag and hands the HTTP request to the download manager on an
 * executor thread. The download manager calls back through the AudibleDownloadDataListener
 * methods, which clear the flag, parse the response, write the signatures and notify the
 * registered listeners. The activate and activationContext fields carry the current request's
 * direction and trigger from the worker thread to those callbacks.
 */
package com.amazon.audible.sdk.activation.impl;

import com.amazon.audible.sdk.activation.AudibleActivationListener;
import com.amazon.audible.sdk.activation.AudibleActivationService;
import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.download.AudibleDownloadRequest;
import com.amazon.audible.sdk.download.RequestAlreadyExistsException;
import com.amazon.audible.sdk.download.cancel.CancelAudibleDownloadHandler;
import com.amazon.audible.sdk.download.listeners.AudibleDownloadDataListener;
import com.amazon.audible.sdk.metrics.ActivationServiceMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.player.AudiblePlayerService;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.profile.Profile;
import com.amazon.kindle.profile.household.HouseholdEvent;
import com.amazon.kindle.profile.household.HouseholdListener;
import com.amazon.kindle.profile.household.HouseholdProfileSwitchEvent;
import com.amazon.kindle.profile.household.HouseholdService;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Const;
import com.amazon.kindle.restricted.webservices.authentication.TokenAuthenticationService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.amazon.kindle.webservices.registration.RegistrationEvent;
import com.amazon.kindle.webservices.registration.RegistrationListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class activates the device with Audible.
 * Activation will be done automatically on the following conditions.
 * When the device is just registered or its marketplace is updated.
 * When the service starts on a registered device that is not yet activated.
 * When switching to a child profile.
 */
public class AudibleActivationServiceImpl extends AbstractSimpleService implements AudibleActivationService,
        AudibleDownloadDataListener, HouseholdListener, RegistrationListener {

    private static final Log LOG = Log.getLogger(AudibleActivationServiceImpl.class.getSimpleName());
    /**
     * Bare file name only; dependenciesSatisfied places it in the runtime data directory when no
     * file was injected.
     */
    static final String ACTIVATION_FILE_NAME = "AudibleActivation.sys";

    private static final String LICENSE_TOKEN_URL = "https://www.audible.com/license/token";
    private static final String ACTIVATE_PARAMS = "player_type=kindle&player_manuf=amzn&player_model=eink";
    /**
     * Both action strings share the player description in ACTIVATE_PARAMS and differ only in the
     * action value, so startActivationRequest picks one by direction.
     */
    private static final String REGISTER_PARAMS = ACTIVATE_PARAMS+"&action=register";
    private static final String DEREGISTER_PARAMS = ACTIVATE_PARAMS+"&action=de-register";

    private static final LogMessage ON_HOUSEHOLD_EVENT_MESSAGE =
            new LogMessage("OnHouseholdEvent", new String[]{"eventType"});

    /**
     * Keys searched by extractValue in the response text; SLOT_PREFIX and GROUP_ID_PREFIX locate
     * the start of the signature data.
     */
    private static final String ERROR_KEY = "audible_error";
    private static final String FILLED_SLOT_COUNT_KEY = "filled_slot_count";
    private static final String SIGNATURE_SIZE_KEY = "signature_size";
    private static final String SLOT_PREFIX = "slot=";
    private static final String GROUP_ID_PREFIX = "group_id=";
    private static final LogMessage SERVICE_NOT_LOADED_MESSAGE =
            new LogMessage("ServiceNotLoaded", new String[]{"serviceName"});
    private static final LogMessage WRITE_ACTIVATION_FILE_ERROR =
            new LogMessage("WriteActivationFileError", new String[]{"error"});
    private static final LogMessage PARSE_AND_SAVE_ERROR =
            new LogMessage("ParseAndSaveError", new String[]{"errno", "id", "reason"});
    private static final LogMessage PARSE_AND_SAVE_ERROR_ON_SUCCESS =
            new LogMessage("ParseAndSaveError", new String[]{"error"});
    private static final LogMessage ACTIVATE_DEACTIVATE_ERROR =
            new LogMessage("activateDeactivateThreadError", new String[]{"reason"});
    private static final LogMessage ON_SUCCESS_MESSAGE =
            new LogMessage("onSuccess", new String[]{"statusCode"});

    // Activation contexts, used to report which trigger led to a successful activation
    private static final int CONTEXT_REGISTRATION = 0x01;
    /**
     * The trigger values are only ever compared with ==, so they act as plain codes rather than
     * combinable flags.
     */
    private static final int CONTEXT_PROFILE_SWITCH = 0x02;
    private static final int CONTEXT_MARKETPLACE = 0x04;
    private static final int CONTEXT_MANUAL = 0x08;

    private static final String UTF_8_ENCODING = "UTF-8";
    /**
     * isActivated counts the device as activated only when the activation file is exactly this
     * many bytes long.
     */
    private static final int ACTIVATION_FILE_SIZE = 560;


    /**
     * Null when built with the public constructor; activateOrDeactivate then falls back to the
     * shared ThreadPool.
     */
    private Executor executor;
    private AudibleDownloadManager downloadManager;
    private File activationFile;
    private AmazonRegistrationService registrationService;
    /**
     * Synchronized list, but add, remove and notify also lock on it explicitly so the
     * contains-then-add check and iteration are atomic.
     */
    private final List<AudibleActivationListener> listeners = Collections.synchronizedList(new LinkedList<AudibleActivationListener>());
    /**
     * Set by activateOrDeactivate and cleared by each download callback and by a failure in the
     * worker, so a second request is dropped while one is pending.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private ActivationServiceMetrics metrics;
    private AudiblePlayerService playerService;
    private CancelAudibleDownloadHandler cancelDownloadHandler;

    private HouseholdService householdService;

    /**
     * Trigger of the current request, written on the worker thread and read in onDataReceived to
     * choose the success metric.
     */
    private int activationContext;
    /**
     * Direction of the current request; onDataReceived uses it to pick onActivated or
     * onDeactivated and whether to record activation metrics.
     */
    private boolean activate;

    /**
     * Package-private constructor that takes all collaborators directly; with it
     * dependenciesSatisfied skips the lookups for fields that are already set, apart from the
     * metrics helper it builds here.
     */
    AudibleActivationServiceImpl(MetricsUtils metricsUtils,
                                 Executor executor,
                                 AudibleDownloadManager downloadManager,
                                 File activationFile,
                                 AmazonRegistrationService registrationService,
                                 AudiblePlayerService playerService,
                                 CancelAudibleDownloadHandler cancelDownLoadHandler,
                                 HouseholdService householdService) {
        metrics = new ActivationServiceMetrics(metricsUtils);
        this.executor = executor;
        this.downloadManager = downloadManager;
        this.activationFile = activationFile;
        this.registrationService = registrationService;
        this.playerService = playerService;
        this.cancelDownloadHandler = cancelDownLoadHandler;
        this.householdService = householdService;
    }

    /**
     * Leaves every collaborator null; dependenciesSatisfied and the lazy fallbacks in resetPlayer,
     * activateOrDeactivate and startActivationRequest fill them in.
     */
    public AudibleActivationServiceImpl() {
        AudibleSdkUtil.logDebug(LOG,"AudibleActivationServiceImpl ctor");
    }

    // Cause the Player (service) to reset its internal state.
    private void resetPlayer() {
        // Looks the player up by the AudibleAudioPlayer service class and casts it; if none is
        // loaded the RuntimeException propagates to the registration event caller.
        if (playerService == null) {
            playerService = (AudiblePlayerService) getService(AudibleAudioPlayer.class);
            if (playerService == null) {
                LOG.info(Log.SERVICE_NOT_FOUND, new String[]{"AudibleAudioPlayer"}, "couldNotGetAudibleAudioPlayer");
                throw new RuntimeException("AudiblePlayerService not loaded");
            }
        }
        playerService.reset();
    }

    @Override
    public void addListener(final AudibleActivationListener listener) {
        // Checking and adding under the same lock keeps a concurrent add from inserting the same
        // listener twice; null and duplicate listeners are ignored.
        synchronized (listeners)
        {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public boolean removeListener(final AudibleActivationListener listener) {
        // Removes one occurrence and returns false when the listener was never added.
        synchronized (listeners)
        {
            return listeners.remove(listener);
        }
    }

    @Override
    public void activate() {
        // Direct client calls share the single-request guard, so a call made while another request
        // is pending does nothing and no listener is told.
        activateOrDeactivate(true, CONTEXT_MANUAL);
    }

    @Override
    public void deactivate() {
        activateOrDeactivate(false, CONTEXT_MANUAL);
    }

    @Override
    public void onRegistrationInfoChanged(RegistrationEvent event) {
        // Only three event types are handled; any other event type leaves the service unchanged.
        final RegistrationEvent.RegistrationEventType eventType = event.getEventType();
        if (RegistrationEvent.RegistrationEventType.REGISTERED.equals(eventType)) {
            LOG.info("onRegistrationInfoChanged: device registered. Performing device activation");
            BusinessTranslations.reset();
            // The translations are reset before activating because activateOrDeactivate returns
            // early unless BusinessTranslations.getInstance() is non-null.
            activateOrDeactivate(true ,  CONTEXT_REGISTRATION);
        } else if (RegistrationEvent.RegistrationEventType.MARKETPLACE_CHANGED.equals(eventType)) {
            LOG.info("onRegistrationInfoChanged: marketplace updated. Reset BusinessTranslations");
            BusinessTranslations.reset();
            // The new marketplace may not support audible so we need to
            // make sure the directed customer id is cleared
            metrics.getMetricsUtils().clearDirectedCustomerId();
            // The marketplace path also reports CONTEXT_REGISTRATION, so its success is counted by
            // reportActivationSucceededOnDeviceRegistration.
            activateOrDeactivate(true, CONTEXT_REGISTRATION);
            // Get rid of any acquired Player information - it won't be valid for a different marketplace
            if (BusinessTranslations.getInstance() == null) {
                resetPlayer();
            }
        } else if (RegistrationEvent.RegistrationEventType.DEREGISTERED.equals(eventType)) {
            // Deregistration sends no deactivation request, so an existing activation file stays
            // in place.
            LOG.info("onRegistrationInfoChanged: device has been deregistered.");
            // Get rid of any acquired Player information - it won't be valid on the next registration
            resetPlayer();
            // the device has been deregistered so the directed customer id is no longer valid so clear it
            metrics.getMetricsUtils().clearDirectedCustomerId();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // AudibleDownloadDataListener Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onHeadersReceived(Map<String, List<String>> headers, int statusCode) {
        // Any status other than 200 is logged and counted but does not stop processing here.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            LOG.info(ON_SUCCESS_MESSAGE, new String[]{Integer.toString(statusCode)}, "onServerResponseReceived: statusCode - " + statusCode);
            metrics.reportRequestFailedStatusCode(statusCode);
        }
        // Returns true for every status code.
        return true;
    }

    @Override
    public void onNoNetworkConnection() {
        LOG.warning("onNoNetworkConnection");
        // Each download callback clears the flag first so a later activate or deactivate call is
        // accepted.
        requestInFlight.set(false);
        notifyNoNetworkConnection();
        metrics.reportNoNetwork();
    }

    @Override
    public void onRequestCancelled() {
        LOG.warning("onRequestCancelled");
        // Cancellation only releases the single-request guard.
        requestInFlight.set(false);
        // Listeners are not notified here.
    }

    @Override
    public void onFailed() {
        LOG.error("onRequestFailed");
        requestInFlight.set(false);
        notifyNetworkError();
        metrics.reportNetworkRequestFailed();
    }

    @Override
    public void onRequestFailedDeviceNotRegistered() {
        // Listeners get no callback here, so a caller waiting on the outcome hears nothing for an
        // unregistered device.
        requestInFlight.set(false);
        LOG.error("onRequestFailedDeviceNotRegistered");
        // Listeners are not notified here.
    }

    @Override
    public void onDataReceived(byte[] data, long downloadTimeMillis) {
        AudibleSdkUtil.logDebug(LOG,"onSuccess: parsing activation response. activate - " + activate + "; activationContext - " + activationContext);
        // Cleared before parsing, so a new request can start while this response is still being
        // parsed and the shared activate and activationContext fields may be overwritten.
        requestInFlight.set(false);

        // Every false return from parseActivationResponse has already notified listeners of the
        // error, so only a thrown exception needs notifyError here.
        boolean success = true;
        try {
            success = parseActivationResponse(data);
        } catch (Exception e) {
            LOG.logException(PARSE_AND_SAVE_ERROR_ON_SUCCESS, new String[]{"parseAndSave"}, "onSuccess", e);
            notifyError(null);
            return;
        }
        if (success) {
            LOG.info("onSuccess: parsing activation response succeeded. activate - " + activate + "; activationContext - " + activationContext);
            // The same parse and file write run for deactivation, so a deactivate response must
            // also carry slot data to reach onDeactivated.
            notifyActivationChanged(activate);
            // Timer and trigger metrics are recorded only for successful activations, never for
            // deactivations.
            if (activate) {
                metrics.reportActivationTimer(downloadTimeMillis);
                recordActivationMetrics(activationContext);
            }
        } else {
            LOG.warning("onSuccess: parsing activation response failed. activate - " + activate + "; activationContext - " + activationContext);
        }
    }

    private boolean isMarketplaceSupported() {
        // if audible business translations do not exist for this customer's marketplace, no sense to proceed
        return BusinessTranslations.getInstance() != null;
    }

    /**
     * Initiate a request to the server for either an activation or deactivation.  This is non-blocking and will
     * allow only a single request to be in flight at any point in time.
     *
     * @param activate whether to activate (true) or deactivate (false)
     * @param context activation context describing what triggered this handling.
     */
    private void activateOrDeactivate(final boolean activate, final int context) {
        // Don't bother if BusinessTranslations has not been initialized (possibly the customer
        // has no Audible support!)
        if (!isMarketplaceSupported()) {
            return;
        }
        // getAndSet returns the previous value, so only the caller that flips it from false to
        // true proceeds; everyone else returns without notifying listeners.
        if (requestInFlight.getAndSet(true)) {
            AudibleSdkUtil.logDebug(LOG,"activateOrDeactivateInThreadPool: already executing. activate - " + activate + "; activationContext - " + context);
            return;
        }
        AudibleSdkUtil.logDebug(LOG,"activateOrDeactivateInThreadPool: executing. activate - " + activate + "; activationContext - " + context);

        // A lambda-free adapter that submits to the shared ThreadPool when no executor was
        // injected.
        final Executor exec = executor != null ? executor : new Executor() {
            @Override
            public void execute(Runnable r) {
                ThreadPool.getInstance().submit(r, "activateOrDeactivateInThreadPool");
            }
        };
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fields are set on the worker thread just before the request starts, so
                    // the callbacks for this request read these values.
                    activationContext = context;
                    AudibleActivationServiceImpl.this.activate = activate;
                    startActivationRequest(activate);
                } catch (Exception e) {
                    LOG.logException(ACTIVATE_DEACTIVATE_ERROR, new String[]{"Exception"}, "activateOrDeactivateInThreadPool", e);
                    notifyError(null);
                    // A failure before the request is queued produces no download callback, so the
                    // guard must be released here or every later request would be dropped.
                    requestInFlight.set(false);
                }

            }
        });
    }

    private void startActivationRequest(boolean activate) {
        // The direction alone chooses between the register and de-register action strings sent to
        // LICENSE_TOKEN_URL.
        String reqParams = activate ? REGISTER_PARAMS : DEREGISTER_PARAMS;
        // This service is passed as the data listener, which is how onHeadersReceived,
        // onDataReceived and the failure callbacks reach it.
        final AudibleDownloadRequest request = new AudibleDownloadRequest(LICENSE_TOKEN_URL, reqParams, null, null, null, false, this);
        try {
            // Uses the injected manager when present, otherwise the shared singleton.
            final AudibleDownloadManager manager = downloadManager == null ? AudibleDownloadManager.getInstance() : downloadManager;
            manager.addDownloadRequest(request);
        } catch (RequestAlreadyExistsException e) {
            LOG.warning("Already processing activation request");
        }
    }

    /**
     * OTA Activation success, Note the activation context and report the metrics appropriately.
     */
    private void recordActivationMetrics(int activationContext) {
        // Maps the trigger code to a metric; CONTEXT_PROFILE_SWITCH, also used for startup
        // activation in dependenciesSatisfied, is reported as a service start-up success, and an
        // unknown code records nothing.
        if (activationContext == CONTEXT_REGISTRATION) {
            metrics.reportActivationSucceededOnDeviceRegistration();
        } else if (activationContext == CONTEXT_PROFILE_SWITCH) {
            metrics.reportActivationSucceededOnServiceStartUp();
        } else if (activationContext == CONTEXT_MARKETPLACE) {
            metrics.reportActivationSucceededOnNetworkRestore();
        } else if (activationContext == CONTEXT_MANUAL) {
            metrics.reportActivationSucceededOnClientCall();
        }
    }

    /*
     * Parses the activation response and writes the signatures that follow the group_id line
     * to the activation file. A failure response carries its error in the key audible_error.
     */
    private boolean parseActivationResponse(final byte[] data) {
        // The response is text headers followed by raw signature bytes; it is decoded as UTF-8
        // only to locate keys, while the bytes are copied from the original array.
        String responseStr;
        try {
            responseStr = new String(data, UTF_8_ENCODING);
        } catch (UnsupportedEncodingException e) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"1", "UnSupportedEncoding", e.getMessage()}, "UnSupported encoding");
            notifyError ("UnSupported encoding") ;
            return false;
        }

        // check if the response has error string
        String error = extractValue(responseStr, ERROR_KEY);
        // An audible_error key anywhere in the response fails the whole parse, whatever other keys
        // are present.
        if ( error != null) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{error, "OTAActivation", null}, "OTA Activation failed, Error: " + error);
            notifyError (error);
            metrics.reportServerReturnedError();
            return false;
        }

        // get the filled_slot_count value
        String filledSlotCount = extractValue(responseStr, FILLED_SLOT_COUNT_KEY);
        if (filledSlotCount == null) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"2", "filled_slot_count", "missing"}, null);
            notifyError(null);
            metrics.reportServerActivationDataInvalidError();
            return false;
        }
        // A non-numeric count such as "3a" makes parseInt throw, which is reported as invalid
        // data.
        int numSlots = 0;
        try {
            numSlots = Integer.parseInt(filledSlotCount);
        } catch (Exception e) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"3", "filled_slot_count", "Integer parse error"}, null);
            notifyError(null);
            metrics.reportServerActivationDataInvalidError();
            return false;
        }

        // Get the signature_size value
        String sigSize = extractValue(responseStr, SIGNATURE_SIZE_KEY);
        // A missing size is only logged; parseInt(null) then throws NumberFormatException, so the
        // catch below reports it as invalid data and returns false.
        if (sigSize == null) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"4", "signature_size", "missing"}, null);
        }
        int signatureSize = 0;
        try {
            signatureSize = Integer.parseInt(sigSize);
        } catch (Exception e) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"5", "signature_size", "Integer parse error"}, null);
            notifyError(null);
            metrics.reportServerActivationDataInvalidError();
            return false;
        }

        // find the location of last slot value in the response
        String lastSlotKey = SLOT_PREFIX+numSlots;
        // Uses the highest slot number, for example slot=3 when filled_slot_count is 3, to find
        // the last slot entry.
        int lastSlot = responseStr.lastIndexOf(lastSlotKey);
        if (lastSlot <= 0) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"6", "lastSlot", "missing"}, null);
        }

        try {
            //get the Activation byte[]
            int nextGrp = responseStr.substring(lastSlot + lastSlotKey.length()+1).lastIndexOf(GROUP_ID_PREFIX);
            // Index where the last group_id entry after the final slot begins, counted from the
            // start of the whole response.
            int respStartIndx = lastSlot + lastSlotKey.length()+1 + nextGrp;

            //find the start of the binary Activation part
            if (respStartIndx <= 0) {
                LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"7", "group_id=", "missing"}, null);
            }

            // Scans from the group_id entry to its terminating newline; the signature bytes start
            // on the byte right after it.
            for (int i = respStartIndx; i < data.length; i++ ) {
                if (data[i] == '\n') {
                    // The write result is returned directly, so a false result here notifies
                    // listeners once before returning.
                    boolean written = writeActivationFile2(data, numSlots, signatureSize, i +1);
                    if (!written) {
                        notifyError(null);
                    }
                    return written;
                }
            }
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"8", "activation File response", "missing"}, null);
            metrics.reportServerActivationDataInvalidError();
        }
        catch (Exception e) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"9", "", ""}, e.getMessage());
            metrics.reportServerActivationDataInvalidError();
        }
        // Reached when no newline follows the group_id entry or an index calculation throws.
        notifyError(null);
        metrics.reportServerActivationDataInvalidError();
        return false;
    }

    /**
     * Searches the string in reverse for the key. The value ends at ')', '&', '\0', '\n' or ':'.
     * @param str String to search in reverse for the key.
     * @param key key to look for.
     * @return null if the key was not found, otherwise the value associated with the given key in the input string.
     */
    private static String extractValue(final String str, final String key) {
        // Searching from the end means the last occurrence of a repeated key wins.
        int index = str.lastIndexOf(key);
        if (index < 0) {
            return null;
        }
        // The +1 skips the single separator after the key, usually '=' as in filled_slot_count=3.
        int start = index + key.length() + 1;
        // Starting one past start makes every found value at least one character long even if a
        // terminator follows immediately.
        int end = start + 1;

        // For "filled_slot_count=12&x", start points at '1', the scan stops at '&', and the value
        // returned is "12"; with no terminator the value runs to the end of the string.
        while (end < str.length()) {
            char current = str.charAt(end);
            if (current == ')' || current == '&' || current == '\0' || current == '\n' || current == ':') {
                break;
            }
            end++;
        }
        return str.substring(start, end);
    }


    @Override
    protected Class<?>[] getDependencies() {
        // Service classes this service declares it depends on; dependenciesSatisfied looks up
        // several of them with getService.
        final Class<?>[] overrides = {
                Wireless.class,
                HouseholdService.class,
                AmazonRegistrationService.class,
                TokenAuthenticationService.class,
                TransferService.class,
                AudibleAudioPlayer.class

        };
        return overrides;
    }
    /**
     * The second argument names the callback only for the error log in notifyListeners.
     */
    private void notifyActivationChanged(final boolean isActivated) {
        notifyListeners(new ExecuteListener() {
            @Override
            public void execute(AudibleActivationListener listener) {
                if (isActivated) {
                    listener.onActivated();
                } else {
                    listener.onDeactivated();
                }
            }
        }, isActivated ? "onActivated" : "onDectivated");
    }

    /**
     * msg may be null; listeners then get onError(null), as the listener contract allows.
     */
    private void notifyError(final String msg) {
        notifyListeners(new ExecuteListener() {
            @Override
            public void execute(AudibleActivationListener listener) {
                listener.onError(msg);
            }
        }, "onError");
    }

    private void notifyNetworkError() {
        notifyListeners(new ExecuteListener() {
            @Override
            public void execute(AudibleActivationListener listener) {
                listener.onNetworkError();
            }
        }, "onNetworkError");
    }

    private void notifyNoNetworkConnection() {
        notifyListeners(new ExecuteListener() {
            @Override
            public void execute(AudibleActivationListener listener) {
                listener.onNoNetworkConnection();
            }
        }, "onNoNetworkConnection");
    }

    /**
     * Lets each notify method pass one listener callback to the shared loop in notifyListeners.
     */
    private interface ExecuteListener {
        void execute(AudibleActivationListener listener);
    }

    /**
     * Listeners are called on whatever thread raised the event, usually the executor or download
     * thread.
     */
    private void notifyListeners(final ExecuteListener executor, final String functionName) {
        // The lock is held for the whole loop, so addListener and removeListener from other
        // threads wait until every listener has been called.
        synchronized (listeners)
        {
            for (AudibleActivationListener listener : listeners) {
                // addListener rejects null, so this skip only guards entries added some other way.
                if (listener == null) {
                    continue;
                }
                // An exception from one listener is logged and the remaining listeners are still
                // notified.
                try {
                    executor.execute(listener);
                } catch (Exception e) {
                    LOG.error("Exception while notifying " + functionName, e);
                }
            }
        }
    }

    /**
     * Resolves missing collaborators, registers this service, subscribes to household and
     * registration events, then decides whether to activate now; a missing registration, household
     * or transfer service throws and stops startup before registration.
     */
    protected void dependenciesSatisfied() {
        AudibleSdkUtil.logDebug(LOG, "dependenciesSatisfied start");


        // activation cannot work without the registration service
        if (registrationService == null) {
            // Looked up only when not injected; activation has no trigger without registration
            // events.
            registrationService = (AmazonRegistrationService) getService(AmazonRegistrationService.class);
            if (registrationService == null) {
                final String msg = "AmazonRegistrationService not loaded, unable to activate device for Audible";
                LOG.info( SERVICE_NOT_LOADED_MESSAGE, new String[]{"AmazonRegistrationService"}, "couldNotGetAmazonRegistrationService");
                throw new RuntimeException(msg);
            }
        }

        if (householdService == null) {
            householdService = (HouseholdService) getService(HouseholdService.class);
            if (householdService == null) {
                final String msg = "HouseholdService not loaded";
                LOG.info( SERVICE_NOT_LOADED_MESSAGE, new String[]{"HouseholdService"}, "couldNotGetHouseholdService");
                throw new RuntimeException(msg);
            }
        }

        // Only reached when the public constructor was used, since the injecting constructor
        // always builds metrics.
        if (metrics == null) {
            metrics = new ActivationServiceMetrics(MetricsUtils.getInstance());
        }

        // Default location is the runtime data directory joined with ACTIVATION_FILE_NAME.
        if (activationFile == null) {
            activationFile = new File(Const.getInstance().getDataDirectory(), ACTIVATION_FILE_NAME);
        }

        // The handler is built from the transfer service and used on PROFILE_SWITCHING to cancel
        // active Audible downloads.
        if (cancelDownloadHandler == null) {
            final TransferService transferService = (TransferService) getService(TransferService.class);
            if (transferService == null) {
                final String msg = "TransferService not loaded";
                LOG.info( SERVICE_NOT_LOADED_MESSAGE, new String[]{"TransferService"}, "couldNotGetTransferService");
                throw new RuntimeException(msg);
            }
            cancelDownloadHandler = new CancelAudibleDownloadHandler(transferService);
        }

        // Registration happens before the early returns below, so the service is published even
        // when no activation is attempted.
        registerAs(AudibleActivationService.class);

        // Listen for household profile changes
        if (householdService != null) {
            // Subscribed before the state checks, so later registration and profile events still
            // trigger activation even when startup returns early.
            householdService.addHouseholdListener(this);
        }
        // Listen for registration changes
        registrationService.addRegistrationListener(this);

        // If we're registered and the current marketplace is not supported by audible, there is nothing else to do
        // or check.  We shouldn't be activating since there will be nothing for the customer to activate on.
        if (registrationService.isRegistered() && !isMarketplaceSupported()) {
            // When unregistered this check is skipped, since the marketplace is not known until
            // registration.
            AudibleSdkUtil.logDebug(LOG,"dependenciesSatisfied. current marketplace is not Audible supported");
            return;
        }

        // An existing file of the expected size counts as activated, so no request is sent on
        // restart.
        if (isActivated()) {
            LOG.info("dependenciesSatisfied. already activated");
            return;
        }

        if (!registrationService.isRegistered()) {
            LOG.info("dependenciesSatisfied. not yet registered");
            return;
        }

        // We have a registration but not yet an activation.
        LOG.info("dependenciesSatisfied: device is registered but not yet activated.");
        // Startup activation uses CONTEXT_PROFILE_SWITCH, so its success is counted as a service
        // start-up activation.
        activateOrDeactivate(true, CONTEXT_PROFILE_SWITCH);
    }

    // Copies each slot's signature (each followed by one separator byte) into the activation file
    boolean writeActivationFile2(byte[] activationResponse, int slotsUsed, int signatureSize,
                                    int offset) {
        // Negative sizes or an offset past the end reject the data before any allocation or copy.
        if (slotsUsed < 0 || signatureSize < 0 || offset < 0 || offset > activationResponse.length) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"10", "activation data", "out of range"}, null);
            metrics.reportServerActivationDataInvalidError();
            return false;
        }
        // Each signature but the last must be followed by a separator byte; for 2 slots of 3 bytes
        // at offset 10, needed is 1*4+3 = 7 bytes.
        long needed = slotsUsed == 0 ? 0L : (long) (slotsUsed - 1) * (signatureSize + 1L) + signatureSize;
        // Computed in long so a large count times size cannot overflow; passing this check also
        // keeps slotsUsed * signatureSize within the array length, so the int product below cannot
        // overflow.
        if (needed > activationResponse.length - offset) {
            LOG.info( PARSE_AND_SAVE_ERROR, new String[]{"10", "activation data", "out of range"}, null);
            metrics.reportServerActivationDataInvalidError();
            return false;
        }
        // The output drops the separators, so 2 slots of 3 bytes give a 6-byte file; zero slots
        // give an empty file.
        byte[] activationData = new byte[slotsUsed * signatureSize];
        for (int x = 0; x < slotsUsed; x++) {
            // Slot x starts at offset + x*(size+1); in the example, bytes 10 to 12 and 14 to 16
            // are copied and byte 13 is skipped.
            System.arraycopy(activationResponse, offset + x * (signatureSize + 1),
                             activationData, x * signatureSize, signatureSize);
        }
        try {
            // Files.write creates or truncates the file, so a shorter response replaces a longer
            // earlier one; isActivated then judges it by length.
            Files.write(Paths.get(activationFile.toString()), activationData);
        } catch (Exception e) {
            LOG.info( WRITE_ACTIVATION_FILE_ERROR, new String[]{"writeActivationFile()"}, e.getMessage());
            metrics.reportWriteActivationFileFailed();
            return false;
        }
        return true;
    }

    @Override
    public boolean isActivated() {
        // Requires activationFile to be set, either by the injecting constructor or by
        // dependenciesSatisfied.
        return activationFile.exists() && activationFile.length() == ACTIVATION_FILE_SIZE;
    }

    @Override
    public void onHouseholdEvent(HouseholdEvent event) {
        LOG.logDebug(ON_HOUSEHOLD_EVENT_MESSAGE, new String[]{event.getEvent().name()}, null);

        // Only profile switching and switched events are handled; other household events are just
        // logged.
        if (HouseholdEvent.Event.PROFILE_SWITCHING.equals(event.getEvent())) {
            LOG.info("Profile is going to switch, let's cancel all active downloads.");
            // Downloads are cancelled before the switch completes, so no download continues into
            // the new profile.
            cancelDownloadHandler.cancelAudibleDownloads();
        } else if (HouseholdEvent.Event.PROFILE_SWITCHED.equals(event.getEvent())) {
            LOG.info("OnProfileSwitchedEvent");
            // The cast goes through Object because the event is declared as HouseholdEvent; it
            // throws ClassCastException if the object is a different subtype.
            final HouseholdProfileSwitchEvent switchEvent = (HouseholdProfileSwitchEvent) (Object) event;
            // Only a switch to a child profile requests activation; switches to other roles do
            // nothing here.
            if (switchEvent.getProfile().getHouseholdRole() == Profile.HouseholdRole.CHILD) {
                LOG.info("OnProfileSwitchedToChildEvent: Switched to a child profile. Issuing an activation request...");
                activateOrDeactivate(true, CONTEXT_PROFILE_SWITCH);
            }
        }
    }
}
