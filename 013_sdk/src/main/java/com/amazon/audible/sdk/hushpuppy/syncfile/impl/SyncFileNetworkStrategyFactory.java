/*
 * Builds the download strategy that fetches one sync file for a SyncFileDownloadEvent, choosing
 * between a legacy strategy and the sync-ACR strategy by a flag fixed at construction. The shared
 * instance comes from a lazily initialized holder and wires in the repository singleton, the
 * SyncFileController singleton as state listener, the download manager and the metrics logger.
 * Every strategy created gets these same collaborators, so state changes from each strategy reach
 * that one listener.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.sdk.download.AudibleDownloadManager;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.repository.impl.HushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileNetworkStrategyFactory;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncFileStrategyStateChangeListener;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.SyncFileDownloadStrategy;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.ebook.util.log.Log;

/**
 * Implementation of the {@link ISyncFileNetworkStrategyFactory}.
 *
 */
public class SyncFileNetworkStrategyFactory implements ISyncFileNetworkStrategyFactory {

    private static final Log LOG = Log.getLogger(SyncFileNetworkStrategyFactory.class.getName());

    private final IHushpuppyRepository repository;

    private final ISyncFileStrategyStateChangeListener listener;

    private final AudibleDownloadManager downloadManager;

    private final MetricsUtils metricsUtils;

    /**
     * Chosen once per factory. The shared instance sets it to false, so getInstance only ever
     * yields sync-ACR strategies, and the legacy path is reachable only through the
     * package-private constructor.
     */
    private final boolean useLegacyNetworkStrategy;

    /**
     * Constructor - package private
     * @param repository
     * @param listener
     * @param useLegacyNetworkStrategy
     * @param downloadManager
     * @param metricsUtils
     */
    SyncFileNetworkStrategyFactory (final IHushpuppyRepository repository,
                                    final ISyncFileStrategyStateChangeListener listener,
                                    final boolean useLegacyNetworkStrategy,
                                    final AudibleDownloadManager downloadManager,
                                    final MetricsUtils metricsUtils) {
        this.repository = repository;
        this.listener = listener;
        this.useLegacyNetworkStrategy = useLegacyNetworkStrategy;
        this.downloadManager = downloadManager;
        this.metricsUtils = metricsUtils;
    }

    /**
     * The holder for instance of {@link SyncFileNetworkStrategyFactory}. This will be used to initialize it once and make the getInstance thread-safe.
     */
    private static final class InstanceHolder {
        /**
         * Built when InstanceHolder is first touched, which is the first getInstance call. JVM
         * class initialization runs this once, even when callers arrive concurrently, so no
         * locking is needed in getInstance.
         */
        private static final SyncFileNetworkStrategyFactory instance = new SyncFileNetworkStrategyFactory(
                HushpuppyRepository.getInstance(),
                SyncFileController.getInstance(),
                // The legacy network strategy is not used
                false,
                AudibleDownloadManager.getInstance(),
                MetricsUtils.getInstance());
    }

    /**
     * Returns the instace of {@link SyncFileNetworkStrategyFactory}. Will be used to invoke {@link #createDownloadStrategy(SyncFileDownloadEvent)}.
     * @return the instance of {@link SyncFileNetworkStrategyFactory}
     */
    public static SyncFileNetworkStrategyFactory getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public SyncFileDownloadStrategy createDownloadStrategy(final SyncFileDownloadEvent input) {
        // A null event yields null rather than a strategy, so a caller has to check the result
        // before calling start on it.
        if (input == null) {
            LOG.error("SyncFileNetworkStrategyFactory get called with null input. Returing null");
            return null;
        }

        // Only the legacy strategy receives the repository, passed ahead of the event.
        if(useLegacyNetworkStrategy){
            return new SyncFileLegacyNetworkStrategy(repository, input, this.listener, this.downloadManager, this.metricsUtils);
        }

        // The sync-ACR strategy takes no repository. It gets the same listener, download manager
        // and metrics logger as every other strategy from this factory.
        return new SyncFileNetworkSyncAcrStrategy(input, this.listener, this.downloadManager, this.metricsUtils);
    }

}
