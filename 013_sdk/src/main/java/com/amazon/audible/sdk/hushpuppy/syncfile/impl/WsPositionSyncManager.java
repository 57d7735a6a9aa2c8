/*
 * Answers position questions for one ebook and audiobook pair by delegating each one to the
 * ISyncData it wraps, logging most results at debug level. Conversions in both directions pass one
 * of the sync data's maxima as a bound. Ebook-to-audiobook lookups use getStartPosition, and
 * audiobook-to-ebook lookups use getEndPosition, so those two getters feed the other methods. The
 * wrapped data is fixed at construction and cannot be null.
 */
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.audible.sdk.hushpuppy.syncfile.IWsPositionSyncManager;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.audible.hushpuppy.sync.ISyncData;
import com.audible.hushpuppy.sync.SyncDataUtils;

public class WsPositionSyncManager implements IWsPositionSyncManager {

    private static final Log LOG = Log.getLogger(WsPositionSyncManager.class.getName());

    private final ISyncData syncData;

    public WsPositionSyncManager(final ISyncData syncData) throws IllegalArgumentException {
        if (syncData == null) {
            throw new IllegalArgumentException("SyncData cannot be null for initializing WsPositionSyncManager");
        }

        this.syncData = syncData;
    }

    @Override
    public long toAbsolutePosition(long eBookPosition) {
        // The bound comes from getStartPosition, so each call makes two calls into syncData and
        // logs twice.
        long pos = syncData.getMinAudiobookPosAfterEbookPosition(eBookPosition, getStartPosition());

        AudibleSdkUtil.logDebug(LOG, "getMinAudiobookPosAfterEbookPosition returning " + pos);
        return pos;
    }

    @Override
    public long toRelativePosition(final long audioBookPosition) {
        // Mirrors toAbsolutePosition but is bounded by getEndPosition, the audiobook-side maximum.
        long pos = syncData.getMinEbookPosAfterAudiobookPosition(audioBookPosition, getEndPosition());

        AudibleSdkUtil.logDebug(LOG, "getMinEbookPosAfterAudiobookPosition returning " + pos);
        return pos;
    }

    @Override
    public SyncDataUtils.RangeMembership getRangeMembership(final long eBookPosition) {

        // A value of -1 is caught before any sync data lookup and is reported as BEFORE.
        if (eBookPosition == -1) {
            LOG.error("Invalid Position to determin the ebook RangeMembership");
            return SyncDataUtils.RangeMembership.BEFORE;
        }

        long startPos = syncData.getMinEBookPositionWithSyncedAudio();
        // The upper bound reuses getStartPosition, the maximum ebook position with synced audio.
        // For example, with a minimum of 100 and a maximum of 900, 50 gives BEFORE, 100 and 900
        // give WITHIN, and 901 gives AFTER.
        long endPos = getStartPosition();

        // Positions equal to either bound are treated as in range.
        if (eBookPosition < startPos) {
            return SyncDataUtils.RangeMembership.BEFORE;
        }

        if (eBookPosition <= endPos) {
            return SyncDataUtils.RangeMembership.WITHIN;
        }

        return SyncDataUtils.RangeMembership.AFTER;
    }

    @Override
    public long getStartPosition() {
        long pos = syncData.getMaxEBookPositionWithSyncedAudio();

        AudibleSdkUtil.logDebug(LOG, "getMaxEBookPositionWithSyncedAudio returning " + pos);
        return pos;
    }

    @Override
    public long getEndPosition() {
        long pos = syncData.getMaxSyncedAudiobookPositionWithEbook();

        AudibleSdkUtil.logDebug(LOG, "getMaxSyncedAudiobookPositionWithEbook returning " + pos);
        return pos;
    }

    @Override
    public long adjustPosition(final long eBookPosition) {

        // Passes the position straight through with no bound, unlike toAbsolutePosition, and logs
        // the pair of positions.
        long correctedAudiobookPos = syncData.getCorrespondingAudioPosition(eBookPosition);
        AudibleSdkUtil.logDebug(LOG, "getCorrespondingAudioPosition" + " eBookPosition: " + eBookPosition
                + ", syncedAudioPosition: " + correctedAudiobookPos);
        return correctedAudiobookPos;
    }

    @Override
    public long offsetPosition(final long audioBookPosition) {
        // Reverse of adjustPosition. It maps an audiobook position to an ebook position through
        // syncData with no bound.
        long correctedEbookPos = syncData.getCorrespondingEBookPosition(audioBookPosition);
        AudibleSdkUtil.logDebug(LOG, "getCorrespondingEBookPosition" + " audioBookPosition: " + audioBookPosition
                + ", syncedEBookPosition: " + correctedEbookPos);
        return correctedEbookPos;
    }

    @Override
    public long getFirstSyncedPosition() {
        return syncData.getFirstSyncedPosition();
    }

    @Override
    public long getLastSyncedPosition() {
        return syncData.getLastSyncedPosition();
    }

}
