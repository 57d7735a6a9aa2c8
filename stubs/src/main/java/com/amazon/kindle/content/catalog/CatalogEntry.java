// Stands in for the device framework's class com.amazon.kindle.content.catalog.CatalogEntry.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.lang.UUID;
import com.amazon.ebook.util.text.LString;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of the content catalog as it was when it was read: its fields by name ("uuid", "cdeKey", "cdeType",
 * "title", "location", "mimeType", "isArchived", "contentSize", "companionCdeKey", "displayTags",
 * "percentFinished", "lastAccessDate", "credits"), the names that predicates use.
 */
public class CatalogEntry {
    final Map<String, Object> fields;

    CatalogEntry(Map<String, Object> fields) {
        this.fields = new LinkedHashMap<>(fields);
    }

    Object field(String name) {
        return fields.get(name);
    }

    public UUID getUUID() {
        return (UUID) fields.get("uuid");
    }

    /**
     * @return the content's key (the ASIN of a book)
     */
    public String getCdeKey() {
        return (String) fields.get("cdeKey");
    }

    public String getCdeType() {
        return (String) fields.get("cdeType");
    }

    /**
     * @return the titles of the content: its title, in its language when the entry has one
     */
    public LString[] getTitles() {
        return new LString[] { new LString((String) fields.get("title"), (String) fields.get("language")) };
    }

    /**
     * @return the path of the content's cover thumbnail, or null
     */
    public String getThumbnailLocation() {
        return (String) fields.get("thumbnailLocation");
    }

    /**
     * @return the path of the content's file, or null for an entry with no file on the device
     */
    public String getLocation() {
        return (String) fields.get("location");
    }

    /**
     * @return the tags shown on the entry in the library (such as "NEW"), or null
     */
    public String[] getDisplayTags() {
        String[] tags = (String[]) fields.get("displayTags");
        return tags == null ? null : tags.clone();
    }

    /**
     * @return the people credited (authors, narrators), or null
     */
    public Credit[] getCredits() {
        Credit[] credits = (Credit[]) fields.get("credits");
        return credits == null ? null : credits.clone();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ").append(field.getKey()).append('=')
                    .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.append('}').toString();
    }
}
