// Stands in for Audible's read-along sync library class com.audible.hushpuppy.sync.ISyncData.
package com.audible.hushpuppy.sync;

/**
 * The sync data of an ebook and its audiobook: the sync points read from a sync file, each pairing an ebook
 * position with the audiobook position (in milliseconds) where the same text is read. The methods that look up
 * a position return -1 when there is none.
 */
public interface ISyncData {

    /**
     * Returns the audiobook position of the sync point at or just before the ebook position.
     *
     * @param eBookPosition the ebook position
     * @return the audiobook position, or -1 if the ebook position lies outside the synced part
     */
    long getCorrespondingAudioPosition(long eBookPosition);

    /**
     * Returns the ebook position of the sync point at or just before the audiobook position.
     *
     * @param audioPosition the audiobook position
     * @return the ebook position, or -1 if the audiobook position lies outside the synced part
     */
    long getCorrespondingEBookPosition(long audioPosition);

    /**
     * Returns the lowest audiobook position of the sync points whose ebook position lies from the given ebook
     * position up to the given maximum.
     *
     * @param eBookPosition the lowest ebook position to look at
     * @param maxEBookPosition the highest ebook position to look at
     * @return the audiobook position, or -1 if no sync point lies in that range
     */
    long getMinAudiobookPosAfterEbookPosition(long eBookPosition, long maxEBookPosition);

    /**
     * Returns the lowest ebook position of the sync points whose audiobook position lies from the given
     * audiobook position up to the given maximum.
     *
     * @param audioPosition the lowest audiobook position to look at
     * @param maxAudioPosition the highest audiobook position to look at
     * @return the ebook position, or -1 if no sync point lies in that range
     */
    long getMinEbookPosAfterAudiobookPosition(long audioPosition, long maxAudioPosition);

    /**
     * @return the lowest ebook position that has synced audio
     */
    long getMinEBookPositionWithSyncedAudio();

    /**
     * @return the highest ebook position that has synced audio
     */
    long getMaxEBookPositionWithSyncedAudio();

    /**
     * @return the highest audiobook position that is synced with the ebook
     */
    long getMaxSyncedAudiobookPositionWithEbook();

    /**
     * @return the audiobook position of the first sync point, the one at the lowest ebook position
     */
    long getFirstSyncedPosition();

    /**
     * @return the audiobook position of the last sync point, the one at the highest ebook position
     */
    long getLastSyncedPosition();
}
