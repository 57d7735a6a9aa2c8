// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.AudibleBookmarkAnnotation.
package com.amazon.kindlejournallib.annotation;

import java.util.Date;
import java.util.Map;

/**
 * A journal record of an Audible bookmark.
 */
public class AudibleBookmarkAnnotation extends BaseAnnotation {
    public AudibleBookmarkAnnotation(ContentReference contentReference, Date date, AnnotationAction action,
            Map<String, String> properties, Position position) {
        super(AnnotationType.AUDIBLE_BOOKMARK, contentReference, date, action, properties, position);
    }
}
