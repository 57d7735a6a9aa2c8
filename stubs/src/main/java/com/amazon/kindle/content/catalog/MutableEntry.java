// Stands in for the device framework's class com.amazon.kindle.content.catalog.MutableEntry.
package com.amazon.kindle.content.catalog;

import java.util.Date;
import java.util.Map;

/**
 * A changeable copy of a catalog entry. Its changes reach the catalog when a transaction that holds it commits.
 */
public class MutableEntry extends CatalogEntry {
    MutableEntry(Map<String, Object> fields) {
        super(fields);
    }

    /**
     * @return the key of the companion content (the audiobook of an ebook, or the ebook of an audiobook), or null
     */
    public String getCompanionCdeKey() {
        return (String) fields.get("companionCdeKey");
    }

    /**
     * Sets the key of the companion content; null or empty for none.
     */
    public void setCompanionCdeKey(String companionCdeKey) {
        fields.put("companionCdeKey", companionCdeKey);
    }

    public void setLastAccessDate(Date lastAccessDate) {
        fields.put("lastAccessDate", lastAccessDate);
    }

    public void setContentSize(long contentSize) {
        fields.put("contentSize", contentSize);
    }

    /**
     * Sets the people credited (authors, narrators).
     */
    public void setCredits(Credit[] credits) {
        fields.put("credits", credits == null ? null : credits.clone());
    }
}
