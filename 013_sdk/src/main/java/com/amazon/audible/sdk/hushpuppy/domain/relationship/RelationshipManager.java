/*
 * A lazily created, process-wide manager that passes each companion-mapping operation to a
 * CMNetworkClient it builds for itself. Preemptive full fetches are dropped while the client
 * reports throttling. The request and fetch-time methods are synchronized on the manager; shutdown
 * and reset are not.
 */
package com.amazon.audible.sdk.hushpuppy.domain.relationship;

import com.amazon.audible.sdk.hushpuppy.services.cm.CMNetworkClient;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;

public final class RelationshipManager implements IRelationshipManager {
    private static final Log LOG = Log.getLogger(RelationshipManager.class.getName());
    /** Singleton instance */
    private static IRelationshipManager instance;

     /** Handles network requests for Companion Mapping */
    private final ICMNetworkClient cmNetworkClient;

    private RelationshipManager() {
        cmNetworkClient = new CMNetworkClient();
    }

    /**
     * Gets an instance of the relationship manager.
     *
     * @return An instance of the relationship manager.
     */
    public static final synchronized IRelationshipManager getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new RelationshipManager();
        }

        return instance;
    }

    @Override
    public void shutdown() {
        // Only pending requests are cancelled. The singleton reference and its client are kept.
        cmNetworkClient.cancelPendingRequests();
    }

    @Override
    public synchronized void requestCompanionMapping(final boolean preemptiveGet) {

        // Only preemptive requests check throttling. A non-preemptive request always reaches the
        // client.
        if (preemptiveGet && cmNetworkClient.isThrottled()) {
            AudibleSdkUtil.logDebug(LOG, "Throttling FULL Companion mapping request.");
            return;
        }

        cmNetworkClient.requestCompanionMapping();
    }

    @Override
    public synchronized void resetFetchTime() {
        // Starts a change request from the last-fetch time the client itself stores.
        cmNetworkClient.requestCompanionMappingChanges(cmNetworkClient.getLastFetchTime());
    }

    @Override
    public synchronized void setLastFetchTime(final long aTimeFetchedMillsEpoch) {
        // The time goes straight into a change request. The manager stores no fetch time of its
        // own.
        cmNetworkClient.requestCompanionMappingChanges(aTimeFetchedMillsEpoch);
    }

    @Override
    public void reset() {
        cmNetworkClient.reset();
    }
}
