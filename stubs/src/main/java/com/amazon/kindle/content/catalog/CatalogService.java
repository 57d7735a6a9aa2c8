// Stands in for the device framework's class com.amazon.kindle.content.catalog.CatalogService.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.lang.UUID;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's content catalog, kept in memory: one entry per ebook or audiobook, on the device or archived (in
 * the cloud). It answers queries, hands out changeable copies of entries, commits transactions and tells its
 * listeners of each change.
 */
public class CatalogService {
    /**
     * How much of each entry a query answers: the main fields (gXx) or all of them (FULL). This catalog's answers
     * always hold every field.
     */
    public enum QueryResultDepth {
        gXx, FULL
    }

    private final Map<UUID, CatalogItem> entries = new LinkedHashMap<>();
    private final List<CatalogChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CatalogChangeEvent> untold = new ArrayList<>();

    /**
     * Finds the entries that match the filter, in the given orders (else in the order they were added).
     *
     * @param filter the condition, or null for all entries
     * @param orders the orders to sort by, the first first; or null
     * @param fields the fields wanted in the answer, or null for all; this catalog always answers all of them
     * @param count at most this many entries; all for a negative count
     * @param start the index of the first match to answer
     * @param depth how much of each entry to answer
     * @return the matching entries, possibly none
     */
    public CatalogEntry[] query(Predicate filter, CollationCriteria[] orders, String[] fields, int count, int start,
            QueryResultDepth depth) {
        dropMissing();
        List<CatalogEntry> found = new ArrayList<>();
        synchronized (this) {
            for (CatalogItem entry : entries.values()) {
                if (filter == null || filter.matches(entry)) {
                    found.add(entry);
                }
            }
        }
        if (orders != null) {
            found.sort((one, other) -> {
                for (CollationCriteria order : orders) {
                    int c = order.compare(one, other);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            });
        }
        int from = Math.min(Math.max(start, 0), found.size());
        int to = count < 0 ? found.size() : Math.min(found.size(), from + count);
        return found.subList(from, to).toArray(new CatalogEntry[0]);
    }

    /**
     * Finds the entries that match the filter, in the given order: at most count of them (all for a negative
     * count), from the start-th match on.
     */
    public CatalogEntry[] a(Predicate filter, CollationCriteria order, int count, int start) {
        return query(filter, order == null ? null : new CollationCriteria[] { order }, null, count, start,
                QueryResultDepth.gXx);
    }

    /**
     * @return a changeable copy of the entry, or null if the catalog has no entry with this id
     */
    public synchronized MutableEntry getMutableEntry(UUID uuid) {
        CatalogItem entry = entries.get(uuid);
        return entry == null ? null : new MutableEntry(entry.fields);
    }

    /**
     * @return a changeable copy of the item, or null if the catalog has no entry with this id
     */
    public synchronized MutableItem d(UUID uuid) {
        CatalogItem entry = entries.get(uuid);
        return entry == null ? null : new MutableItem(entry.fields);
    }

    public CatalogTransaction beginTransaction() {
        return new CatalogTransaction(this);
    }

    /**
     * Adds a listener of the catalog's changes.
     */
    public void a(CatalogChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener of the catalog's changes.
     */
    public void b(CatalogChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds an item, as the device does when a download finishes or its scanner finds a sideloaded file (or, for an
     * archived item, when the cloud library lists one). An item on the device is tagged "NEW" until it is opened.
     *
     * @param cdeKey the content's key (a book's ASIN)
     * @param cdeType the content's type, e.g. "EBOK" or "AUDI"
     * @param title the title
     * @param location the path of the content's file; null for an archived item
     * @param mimeType the content's MIME type
     * @param archived true for an archived (cloud) item
     * @return the id of the new entry
     */
    public UUID addItem(String cdeKey, String cdeType, String title, String location, String mimeType,
            boolean archived) {
        MutableItem item = new MutableItem(new LinkedHashMap<>());
        item.fields.put("uuid", new UUID());
        item.fields.put("cdeKey", cdeKey);
        item.fields.put("cdeType", cdeType);
        item.fields.put("title", title);
        item.fields.put("location", location);
        // The device reads a book's GUID from its file; here a book on the device gets "CR!" and its key.
        item.fields.put("guid", location == null ? null : "CR!" + cdeKey);
        item.fields.put("mimeType", mimeType);
        item.fields.put("isArchived", archived);
        // The size of the content on the device: its file's, none for an archived item.
        item.fields.put("contentSize", location == null ? 0L : new File(location).length());
        item.setDisplayTags(archived ? new String[0] : new String[] { "NEW" });
        CatalogTransaction transaction = beginTransaction();
        transaction.addEntry(item);
        transaction.commit();
        return item.getUUID();
    }


    /**
     * @return all entries, in the order they were added
     */
    public List<CatalogEntry> entries() {
        dropMissing();
        synchronized (this) {
            return new ArrayList<>(entries.values());
        }
    }

    /**
     * As the device's content scanner does: drops the entry of each item on the device whose file is gone, and tells
     * the listeners.
     */
    private void dropMissing() {
        List<CatalogChangeEvent> tell = new ArrayList<>();
        synchronized (this) {
            entries.values().removeIf(entry -> {
                boolean gone = !entry.isArchived() && entry.getLocation() != null
                        && !new File(entry.getLocation()).exists();
                if (gone) {
                    tell.add(new CatalogChangeEvent(CatalogChangeEvent.Change.gVq, entry.getUUID()));
                }
                return gone;
            });
        }
        tell(tell);
    }

    CatalogTransaction.TransactionResult apply(Map<UUID, Map<String, Object>> changes, Set<UUID> added,
            boolean moreToFollow) {
        List<CatalogChangeEvent> tell = new ArrayList<>();
        synchronized (this) {
            for (UUID uuid : changes.keySet()) {
                if (added.contains(uuid) == entries.containsKey(uuid)) {
                    return new CatalogTransaction.TransactionResult(0,
                            (added.contains(uuid) ? "entry exists: " : "no entry: ") + uuid);
                }
            }
            for (Map.Entry<UUID, Map<String, Object>> change : changes.entrySet()) {
                UUID uuid = change.getKey();
                entries.put(uuid, new CatalogItem(change.getValue()));
                untold.add(new CatalogChangeEvent(added.contains(uuid)
                        ? CatalogChangeEvent.Change.gVr : CatalogChangeEvent.Change.UPDATED, uuid));
            }
            if (!moreToFollow) {
                tell.addAll(untold);
                untold.clear();
            }
        }
        tell(tell);
        return new CatalogTransaction.TransactionResult(changes.size(), null);
    }

    private void tell(List<CatalogChangeEvent> events) {
        for (CatalogChangeEvent event : events) {
            for (CatalogChangeListener listener : listeners) {
                listener.catalogChanged(event);
            }
        }
    }
}
