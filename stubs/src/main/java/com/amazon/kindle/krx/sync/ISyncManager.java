// Stands in for the reader's sync manager com.amazon.kindle.krx.sync.ISyncManager.
package com.amazon.kindle.krx.sync;

import com.amazon.kindle.krx.providers.ReaderSyncDataProvider;
import com.amazon.kindle.reader.commons.sync.ReaderSyncData;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The reader's sync of reading positions: providers register, and on an update the reader takes the provider's
 * position as the sync position of that book. Here a plain class.
 */
public class ISyncManager {
    private final Map<String, ReaderSyncDataProvider> providers = new ConcurrentHashMap<>();
    private final Map<String, Integer> syncPositions = new TreeMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    /**
     * @return the id of the registration
     */
    public String registerReaderSyncDataProvider(ReaderSyncDataProvider provider) {
        String id = "provider-" + lastId.incrementAndGet();
        providers.put(id, provider);
        return id;
    }

    public void unregisterReaderSyncDataProvider(String id) {
        if (id != null) {
            providers.remove(id);
        }
    }

    /**
     * Takes the position of a registered provider as the sync position of its book.
     *
     * @param id the id of the provider's registration
     * @return false if no provider is registered under the id, or it has no position
     */
    public boolean updateReaderSyncData(String id) {
        ReaderSyncDataProvider provider = id == null ? null : providers.get(id);
        ReaderSyncData data = provider == null ? null : provider.getSyncData();
        if (data == null) {
            return false;
        }
        synchronized (syncPositions) {
            syncPositions.put(data.getCdeKey(), data.getPosition());
        }
        return true;
    }

    /**
     * @return the number of providers registered now
     */
    public int getProviderCount() {
        return providers.size();
    }

    /**
     * @return the sync position of each book that has one, by book key
     */
    public Map<String, Integer> getSyncPositions() {
        synchronized (syncPositions) {
            return new TreeMap<>(syncPositions);
        }
    }
}
