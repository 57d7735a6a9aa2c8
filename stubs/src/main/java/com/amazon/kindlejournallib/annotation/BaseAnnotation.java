// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.BaseAnnotation.
package com.amazon.kindlejournallib.annotation;

import java.util.Date;
import java.util.Map;

/**
 * An annotation of a book, as the device's journal records it: its type, the content, the time, the action, its
 * properties and its position.
 */
public abstract class BaseAnnotation {
    /**
     * The kinds of annotation the journal knows.
     */
    public enum AnnotationType {
        LAST_PAGE_HEARD, AUDIBLE_BOOKMARK, AUDIBLE_NOTE
    }

    private final AnnotationType type;
    private final ContentReference contentReference;
    private final AnnotationAction action;
    private final Map<String, String> properties;
    private final Position position;

    protected BaseAnnotation(AnnotationType type, ContentReference contentReference, Date date,
                             AnnotationAction action, Map<String, String> properties, Position position) {
        this.type = type;
        this.contentReference = contentReference;
        this.action = action;
        this.properties = properties;
        this.position = position;
    }

    @Override
    public String toString() {
        return type + " " + action + " " + contentReference + " at " + position + " " + properties;
    }
}
