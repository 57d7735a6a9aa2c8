package com.amazon.audible.sdk.hushpuppy.syncfile;

/**
 * A sync relationship together with the state of its sync file download.
 */
public class SyncRelationshipWithStateBundle {

    private final SyncFileState state;

    private final ISyncRelationship relationship;

    /**
     * Constructor
     *
     * @param state
     *            the state of the sync file download
     * @param relationship
     *            the sync relationship
     */
    public SyncRelationshipWithStateBundle(final SyncFileState state, final ISyncRelationship relationship) {
        this.state = state;
        this.relationship = relationship;
    }

    /**
     * @return the state of the sync file download
     */
    public SyncFileState getState() {
        return state;
    }
}
