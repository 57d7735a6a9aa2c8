package com.amazon.audible.sdk.hushpuppy.syncfile;

import com.audible.hushpuppy.sync.SyncDataUtils;

/**
 * WhisperSync position sync manager: maps the positions of an ebook to the positions of its companion
 * audiobook and back, using the sync file of the two. The position lookups return -1 when there is no match.
 */
public interface IWsPositionSyncManager {

    /**
     * Returns the lowest audiobook position synced with the ebook from the ebook position on.
     *
     * @param eBookPosition
     *            the ebook position
     * @return the audiobook position, or -1
     */
    long toAbsolutePosition(long eBookPosition);

    /**
     * Returns the lowest ebook position synced with the audiobook from the audiobook position on.
     *
     * @param audioBookPosition
     *            the audiobook position
     * @return the ebook position, or -1
     */
    long toRelativePosition(long audioBookPosition);

    /**
     * Tells whether the ebook position lies before, within or after the part of the ebook that has synced audio.
     *
     * @param eBookPosition
     *            the ebook position
     * @return the range membership of the position
     */
    SyncDataUtils.RangeMembership getRangeMembership(long eBookPosition);

    /**
     * @return the highest ebook position that has synced audio
     */
    long getStartPosition();

    /**
     * @return the highest audiobook position that is synced with the ebook
     */
    long getEndPosition();

    /**
     * Returns the audiobook position that corresponds to the ebook position.
     *
     * @param eBookPosition
     *            the ebook position
     * @return the audiobook position, or -1
     */
    long adjustPosition(long eBookPosition);

    /**
     * Returns the ebook position that corresponds to the audiobook position.
     *
     * @param audioBookPosition
     *            the audiobook position
     * @return the ebook position, or -1
     */
    long offsetPosition(long audioBookPosition);

    /**
     * @return the audiobook position of the first sync point
     */
    long getFirstSyncedPosition();

    /**
     * @return the audiobook position of the last sync point
     */
    long getLastSyncedPosition();
}
