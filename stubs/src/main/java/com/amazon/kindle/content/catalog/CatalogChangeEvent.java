// Stands in for the device framework's class com.amazon.kindle.content.catalog.CatalogChangeEvent.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.lang.UUID;

/**
 * A change of one catalog entry.
 */
public class CatalogChangeEvent {
    /**
     * What happened to the entry.
     */
    public enum Change {
        /** The entry was removed. */
        gVq,
        /** The entry was added. */
        gVr,
        /** The entry's fields were changed. */
        UPDATED
    }

    private final Change change;
    private final UUID uuid;

    CatalogChangeEvent(Change change, UUID uuid) {
        this.change = change;
        this.uuid = uuid;
    }

    /**
     * @return what happened to the entry
     */
    public Change bBc() {
        return change;
    }

    @Override
    public String toString() {
        return change + " " + uuid;
    }
}
