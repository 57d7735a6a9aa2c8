// Stands in for the device framework's class com.amazon.kindle.content.catalog.MutableItem.
package com.amazon.kindle.content.catalog;

import java.util.Map;

/**
 * A changeable copy of a catalog item.
 */
public class MutableItem extends MutableEntry {
    MutableItem(Map<String, Object> fields) {
        super(fields);
    }

    public void setDisplayTags(String[] displayTags) {
        fields.put("displayTags", displayTags == null ? null : displayTags.clone());
    }

    /**
     * Sets how much of the content was read or heard, in percent.
     */
    public void setPercentFinished(int percentFinished) {
        fields.put("percentFinished", percentFinished);
    }
}
