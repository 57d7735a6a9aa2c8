/*
 * Holds the last ReaderSyncData given to setSyncData and returns it from getSyncData; the value is
 * null until set.
 */
package com.amazon.audible.krx;

import com.amazon.kindle.krx.providers.ReaderSyncDataProvider;
import com.amazon.kindle.reader.commons.sync.ReaderSyncData;

public class AudibleReaderSyncDataProvider implements ReaderSyncDataProvider {

    private ReaderSyncData syncData;

    @Override
    public void setSyncData(final ReaderSyncData syncData) {
        this.syncData = syncData;
    }

    @Override
    public ReaderSyncData getSyncData() {
        return syncData;
    }
	
}
