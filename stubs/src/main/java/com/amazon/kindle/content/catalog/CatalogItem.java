// Stands in for the device framework's class com.amazon.kindle.content.catalog.CatalogItem.
package com.amazon.kindle.content.catalog;

import java.util.Date;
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

    /**
     * @return the version of the content on the device, or null
     */
    public String getVersion() {
        return (String) fields.get("version");
    }

    /**
     * @return the date the content was published, or null
     */
    public Date getPublicationDate() {
        return (Date) fields.get("publicationDate");
    }
}
