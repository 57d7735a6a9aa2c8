// Stands in for the reader's interface com.amazon.kindle.krx.providers.ReaderSyncDataProvider.
package com.amazon.kindle.krx.providers;

import com.amazon.kindle.reader.commons.sync.ReaderSyncData;

/**
 * Hands the reader a reading position from another source, for the reader's sync.
 */
public interface ReaderSyncDataProvider {

    void setSyncData(ReaderSyncData syncData);

    /**
     * @return the position to sync the reader to, or null
     */
    ReaderSyncData getSyncData();
}
