// Stands in for the reader's class com.amazon.kindle.reader.commons.content.ContentUpdateAttributes.
package com.amazon.kindle.reader.commons.content;

/**
 * The content that an update would replace: its key and type.
 */
public class ContentUpdateAttributes {
    private final String cdeKey;
    private final String contentType;

    public ContentUpdateAttributes(String cdeKey, String contentType) {
        this.cdeKey = cdeKey;
        this.contentType = contentType;
    }

    public String getCdeKey() {
        return cdeKey;
    }

    public String getContentType() {
        return contentType;
    }
}
