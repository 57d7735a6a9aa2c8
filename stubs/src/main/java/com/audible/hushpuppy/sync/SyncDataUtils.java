// Stands in for Audible's read-along sync library class com.audible.hushpuppy.sync.SyncDataUtils.
package com.audible.hushpuppy.sync;

/**
 * Helpers around the sync data of an ebook and its audiobook.
 */
public final class SyncDataUtils {

    private SyncDataUtils() {
    }

    /**
     * Where a position lies relative to the part of a book that has sync data.
     */
    public enum RangeMembership {
        /** The position comes before the synced part. */
        BEFORE,
        /** The position lies in the synced part. */
        WITHIN,
        /** The position comes after the synced part. */
        AFTER
    }
}
