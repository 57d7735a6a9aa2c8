// Stands in for the device framework's class com.amazon.kindle.content.catalog.CatalogTransaction.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.lang.UUID;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A set of changes to the catalog that are made together when the transaction commits: all of them, or none if
 * one of them can't be made.
 */
public class CatalogTransaction {
    /**
     * What a commit did.
     */
    public static class TransactionResult {
        private final int changeCount;
        private final String failure;

        TransactionResult(int changeCount, String failure) {
            this.changeCount = changeCount;
            this.failure = failure;
        }

        public boolean isSuccess() {
            return failure == null;
        }

        /**
         * @return how many entries the commit added, changed or removed
         */
        public int getChangeCount() {
            return changeCount;
        }

        /**
         * @return why the commit failed, or null if it succeeded
         */
        public String bBr() {
            return failure;
        }
    }

    private final CatalogService catalog;
    /** The changes by entry: the entry's new fields. */
    private final Map<UUID, Map<String, Object>> changes = new LinkedHashMap<>();
    /** The entries that the transaction adds. */
    private final Set<UUID> added = new HashSet<>();

    CatalogTransaction(CatalogService catalog) {
        this.catalog = catalog;
    }

    /**
     * Adds the changes of an entry to the transaction.
     */
    public synchronized void updateEntry(MutableEntry entry) {
        changes.put(entry.getUUID(), new LinkedHashMap<>(entry.fields));
    }

    synchronized void addEntry(MutableEntry entry) {
        updateEntry(entry);
        added.add(entry.getUUID());
    }

    /**
     * Makes the changes and tells the catalog's listeners.
     */
    public TransactionResult commit() {
        return commit(false);
    }

    /**
     * Makes the changes. The catalog's listeners are told of them at once, or, when more changes follow in another
     * transaction, at the next commit that is not followed by more.
     */
    public synchronized TransactionResult commit(boolean moreToFollow) {
        TransactionResult result = catalog.apply(changes, added, moreToFollow);
        changes.clear();
        added.clear();
        return result;
    }
}
