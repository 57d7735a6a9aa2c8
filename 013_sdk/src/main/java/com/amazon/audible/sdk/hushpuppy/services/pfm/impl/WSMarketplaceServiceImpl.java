/*
 * Implements the marketplace service as a framework service that starts once its listed
 * dependencies are available. On startup it resolves the registration, transfer, wireless and
 * system services. It then builds a PfmConfigStore on the dynamic configuration and a
 * PfmDownloadManager that reports back through this object's transfer-listener callbacks, and
 * registers itself. Endpoint and marketplace lookups read from the store, while download results
 * are fanned out to registered listeners on a thread pool and recorded as metrics.
 */
package com.amazon.audible.sdk.hushpuppy.services.pfm.impl;

import com.amazon.audible.sdk.hushpuppy.parser.pfm.IMarketplaceEndpoints;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceService;
import com.amazon.audible.sdk.hushpuppy.services.pfm.WSMarketplaceServiceListener;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.SystemServices;
import com.amazon.ebook.pl.service.DynamicConfigService;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.util.osgi.AbstractSimpleService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WSMarketplaceServiceImpl extends AbstractSimpleService implements WSMarketplaceService,
        WSMarketplaceTransferListener {

    private static final Log log = Log.getLogger(WSMarketplaceServiceImpl.class.getName());
    private static final LogMessage dependenciesSatisfiedLogMessage = new LogMessage("dependenciesSatisfied");
    private static final LogMessage getDependenciesLogMessage = new LogMessage("getDependencies");
    private static final LogMessage notifyListenersLogMessage = new LogMessage("notifyListeners",
            new String[] { "notifyMessage" });
    private static final LogMessage notifyExceptionLogMessage = new LogMessage("notifyException",
            new String[] { "notifyException", "exception" });
    /**
     * Wrapped in Collections.synchronizedSet so adds and removes from any thread are serialized,
     * and iteration in notifyListeners locks the same set.
     */
    private final Set<WSMarketplaceServiceListener> listeners;
    private AmazonRegistrationService registrationService;
    private TransferService transferService;
    private Wireless wirelessService;
    private PfmDownloadManager pfmDownloader;
    private PfmConfigStore marketplaceStore;
    private MetricsUtils metricsUtils;

    public WSMarketplaceServiceImpl() {
        listeners = Collections.synchronizedSet(new HashSet<WSMarketplaceServiceListener>());
    }

    /**
     * Runs once the dependencies listed in getDependencies are available. Any required service
     * that cannot be fetched throws RuntimeException before registerAs is reached, so a half-built
     * instance is not registered. The store must exist before the download manager that takes it,
     * and registerAs comes last so callers reach the service only after the store, downloader and
     * metrics are set.
     */
    @Override
    protected void dependenciesSatisfied() {
        AudibleSdkUtil.logInfo(log, dependenciesSatisfiedLogMessage, null, null);
        registrationService = (AmazonRegistrationService) getService(AmazonRegistrationService.class);
        if (registrationService == null) {
            log.error(Log.SERVICE_NOT_FOUND, new String[] { "AmazonRegistrationService" }, null);
            throw new RuntimeException("AmazonRegistrationService not loaded");
        }
        transferService = (TransferService) getService(TransferService.class);
        if (transferService == null) {
            log.error(Log.SERVICE_NOT_FOUND, new String[] { "TransferService" }, null);
            throw new RuntimeException("TransferService not loaded");
        }
        wirelessService = (Wireless) getService(Wireless.class);
        if (wirelessService == null) {
            log.error(Log.SERVICE_NOT_FOUND, new String[] { "Wireless" }, "couldNotGetWireless");
            throw new RuntimeException("Wireless not loaded");
        }
        final SystemServices systemServices = (SystemServices) getService(SystemServices.class);
        if (systemServices == null) {
            log.error(Log.SERVICE_NOT_FOUND, new String[] { "SystemServices" }, "couldNotGetSystemServices");
            throw new RuntimeException("SystemServices not loaded");
        }
        final DynamicConfigService dynamicConfigService = systemServices.getDynamicConfigService();
        marketplaceStore = new PfmConfigStore(dynamicConfigService);

        pfmDownloader = new PfmDownloadManager(registrationService, transferService, wirelessService,
                marketplaceStore, this);
        pfmDownloader.init();
        metricsUtils = MetricsUtils.getInstance();
        registerAs(WSMarketplaceService.class);
    }

    @Override
    protected Class[] getDependencies() {
        log.debug(getDependenciesLogMessage);
        // ChromeHeaderBar must be available before startup even though it is not fetched here.
        return new Class[] { AmazonRegistrationService.class, TransferService.class, Wireless.class,
                SystemServices.class, ChromeHeaderBar.class };
    }

    @Override
    public void addListener(WSMarketplaceServiceListener listener) {
        // Null listeners are ignored, and a listener already present is not added twice, so each
        // is notified once per event.
        if ((listener != null) && (!listeners.contains(listener))) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(WSMarketplaceServiceListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * When the store has no marketplace for the locale, this logs and returns null rather than
     * passing on WSMarketPlaceNotFoundException.
     */
    @Override
    public IMarketplaceEndpoints getEndpoints(String locale) throws IllegalStateException {
        try {
            return marketplaceStore.getEndpoints(locale);
        }
        catch (WSMarketPlaceNotFoundException wsMarketPlaceNotFoundException) {
            log.error("Unable to find the pfm marketplace", wsMarketPlaceNotFoundException);
        }
        return null;
    }

    @Override
    public Collection<String> getMarketplaceCodes() {
        return marketplaceStore.getPreferredMarketplaces();
    }

    @Override
    public boolean isMarketplaceSupported(String marketplace) {
        boolean value = true;
        try {
            value = marketplaceStore.isMarketplaceSupported(marketplace);
        }
        catch (WSMarketPlaceNotFoundException wsMarketPlaceNotFoundException) {
            log.error("Unable to find the pfm marketplace", wsMarketPlaceNotFoundException);
        }
        // The store's answer counts only when BusinessTranslations has an instance; without one
        // the result is always false.
        return ((BusinessTranslations.getInstance() != null) ? value : false);
    }

    @Override
    public boolean isMarketplaceKnown(String marketplace) {
        // Same store query as isMarketplaceSupported, but a lookup failure gives false and the
        // translations instance is not consulted.
        try {
            return marketplaceStore.isMarketplaceSupported(marketplace);
        }
        catch (WSMarketPlaceNotFoundException wsMarketPlaceNotFoundException) {
            log.error("Unable to find the pfm marketplace", wsMarketPlaceNotFoundException);
        }
        return false;
    }

    /**
     * Runs the callback for every listener in a thread-pool task, so callers return before
     * listeners run; source is handed to the pool with the task and appears in the log lines.
     */
    private void notifyListeners(final ExecuteListener executeListener, final String source) {
        AudibleSdkUtil.logInfo(log, notifyListenersLogMessage, new String[] { source }, null);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Iterating a synchronizedSet needs a lock on the set itself. Holding it also
                // blocks addListener and removeListener until every listener has run.
                synchronized (listeners) {
                    for (WSMarketplaceServiceListener listener : listeners) {
                        if (listener == null) {
                            continue;
                        }
                        // An exception from one listener is logged with its source and does not
                        // stop the rest from being notified.
                        try {
                            executeListener.execute(listener);
                        }
                        catch (Exception ex) {
                            log.error(notifyExceptionLogMessage,
                                    new String[] { source, ex.getMessage() }, null);
                        }
                    }
                }

            }
        }, source);
    }

    /**
     * Called by the download manager when configuration is fetched. Listeners get
     * onConfigAvailable asynchronously, while the success metric is logged right away.
     */
    @Override
    public void onDownloadSuccess() {
        notifyListeners(new ExecuteListener() {
            @Override
            public void execute(WSMarketplaceServiceListener listener) {
                listener.onConfigAvailable();
            }
        }, "onPfmConfigAvailable");
        metricsUtils.logEvent("WhisperSyncForVoice", "PfmDownloadSuccess");
    }

    @Override
    public void onDownloadError(final int errorCode, final String errorMessage) {
        notifyListeners(new ExecuteListener() {
            @Override
            public void execute(WSMarketplaceServiceListener listener) {
                listener.onError(errorCode, errorMessage);
            }
        }, "onError");
        // The error code is appended to the metric name, so code 5 is logged as
        // PfmDownloadFailedWith5 and each code counts separately.
        metricsUtils.logEvent("WhisperSyncForVoice", "PfmDownloadFailedWith" + errorCode);
    }

    /**
     * One call per listener, which lets notifyListeners share its locking and error handling
     * across both event kinds.
     */
    private interface ExecuteListener {
        void execute(WSMarketplaceServiceListener listener);
    }
}
