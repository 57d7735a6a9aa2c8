// Stands in for the device framework's class com.amazon.kindle.content.catalog.CatalogItem.
package com.amazon.kindle.content.catalog;

import java.util.Map;

/**
 * A catalog entry for one piece of content (an ebook or an audiobook).
 */
public class CatalogItem extends CatalogEntry {
    CatalogItem(Map<String, Object> fields) {
        super(fields);
    }

    /**
     * @return true for an archived (cloud) entry, false for content on the device
     */
    public boolean isArchived() {
        return Boolean.TRUE.equals(fields.get("isArchived"));
    }

    /**
     * @return the content's GUID (the id inside an ebook's file), or null if it has none
     */
    public String getGUID() {
        return (String) fields.get("guid");
    }

    public String getMimeType() {
        return (String) fields.get("mimeType");
    }
}
