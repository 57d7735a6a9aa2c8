// Stands in for the device framework's class com.amazon.kindle.content.catalog.CollationCriteria.
package com.amazon.kindle.content.catalog;

/**
 * An order of the entries that a catalog query answers: by one field, entries without a value last.
 */
public final class CollationCriteria {
    /**
     * The most recently accessed first.
     */
    public static final CollationCriteria gYp = new CollationCriteria("lastAccessDate", true);

    /**
     * By title, A to Z.
     */
    public static final CollationCriteria gYo = new CollationCriteria("title", false);

    private final String field;
    private final boolean descending;

    private CollationCriteria(String field, boolean descending) {
        this.field = field;
        this.descending = descending;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    int compare(CatalogEntry one, CatalogEntry other) {
        Comparable a = (Comparable) one.field(field);
        Comparable b = (Comparable) other.field(field);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        return descending ? b.compareTo(a) : a.compareTo(b);
    }
}
