// Stands in for the reader's class com.amazon.kindle.reader.commons.sync.ReaderSyncData.
package com.amazon.kindle.reader.commons.sync;

import com.amazon.kindle.content.catalog.CatalogEntry;

import java.util.Date;

/**
 * A reading position of a book, from another source than the reader (e.g. the audiobook), for the reader's sync.
 */
public class ReaderSyncData {
    private final String cdeKey;
    private volatile int position;
    private volatile Date lastUpdated;

    /**
     * @param entry the catalog entry of the book
     */
    public ReaderSyncData(CatalogEntry entry) {
        this.cdeKey = entry.getCdeKey();
    }

    public String getCdeKey() {
        return cdeKey;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String toString() {
        return "ReaderSyncData[" + cdeKey + " at " + position + ", " + lastUpdated + "]";
    }
}
