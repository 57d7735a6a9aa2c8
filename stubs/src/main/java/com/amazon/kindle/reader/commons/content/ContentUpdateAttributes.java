// Stands in for the reader's class com.amazon.kindle.reader.commons.content.ContentUpdateAttributes.
package com.amazon.kindle.reader.commons.content;

/**
 * The content that an update would replace: its key.
 */
public class ContentUpdateAttributes {
    private final String cdeKey;

    public ContentUpdateAttributes(String cdeKey) {
        this.cdeKey = cdeKey;
    }

    public String getCdeKey() {
        return cdeKey;
    }
}
