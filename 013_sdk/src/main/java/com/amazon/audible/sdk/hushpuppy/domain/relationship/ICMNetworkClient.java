package com.amazon.audible.sdk.hushpuppy.domain.relationship;

/**
 * Network side of Companion Mapping fetches. RelationshipManager forwards its calls here and
 * checks isThrottled only for preemptive requests.
 */
public interface ICMNetworkClient {
    /**
     * Gets the time CM mapping was last fetched in millis from epoch
     * @return The last fetched time.
     */
    long getLastFetchTime();

    /**
     * Requests the CM mapping changes since the given time in millis from epoch
     * @param aTimeFetchedMillsEpoch The time the CM mapping was last fetched
     */
    void requestCompanionMappingChanges(long aTimeFetchedMillsEpoch);

    /**
     * Requests a CM mapping fetch from the Audible SDK service layer.
     */
    void requestCompanionMapping();

    /** Cancel all pending request for a Companion Mapping */
    void cancelPendingRequests();

    /**
     *  Reset all CM network client state information
     */
    void reset();

    /** Checks if a CM Network request (fetchCompanionMapping request) should be throttled
     *
     * @return True is CM requests should be throttled, false otherwise
     */
    boolean isThrottled();
}
