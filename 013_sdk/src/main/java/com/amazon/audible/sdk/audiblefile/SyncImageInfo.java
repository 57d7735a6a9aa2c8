/*
 * Pairs a sync id with an offset and size held by the superclass, and bases equality and hashing
 * on the same values.
 */
package com.amazon.audible.sdk.audiblefile;

import java.util.Objects;

/**
 * Metadata for Audible sync images.
 */
public class SyncImageInfo extends ImageInfo {
    private final int syncId;

    public SyncImageInfo(final int syncId, final int offset, final int size) {
        super(offset, size);
        this.syncId = syncId;
    }

    public int getSyncId() {
        return syncId;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values that equals compares, so any two equal instances produce the
        // same hash code.
        return Objects.hash(syncId, getOffset(), getSize(), getSyncId());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }

        if (o == null) { return false; }

        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // SyncImageInfo, which keeps equals symmetric.
        if (getClass() != o.getClass()) { return false; }

        SyncImageInfo that = (SyncImageInfo)o;

        return ((syncId == that.syncId) && (getOffset() == that.getOffset()) && (getSize() == that.getSize()) && (getSyncId() == that
                .getSyncId()));
    }

}
