package com.amazon.audible.sdk.hushpuppy.domain.relationship;

/**
 * relationshipManager class used by the audible sdk to perform all relationship based actions.
 *
 */
public interface IRelationshipManager {
    /**
     * Shutdown the manager, this will cancel any open requests to the Audible SDK for CM fetches.
     */
    void shutdown();

    /**
     * Gets a CM mapping from the Audible SDK service layer. If true is passed in, the request
     * is skipped while CM requests are throttled.
     *
     * A preemptiveGet request is a request to CM to get the relationship between an
     * eCompanion book and an audiobook.
     *
     * @param preemptiveGet A flag to enable preemptive get requests. False, get normal.
     */
    void requestCompanionMapping(boolean preemptiveGet);

    /**
     * Re-applies the currently stored time of the last fetch.
     */
    void resetFetchTime();

    /**
     * The last time the CM fetch ran in millis since the epoch.
     *
     * @param aTimeFetchedMillsEpoch The time the last fetch occurred in millis.
     */
    void setLastFetchTime(long aTimeFetchedMillsEpoch);

    /**
     * Reset the manager cleaning up any in flight Audible SDK requests
     */
    void reset();
}
