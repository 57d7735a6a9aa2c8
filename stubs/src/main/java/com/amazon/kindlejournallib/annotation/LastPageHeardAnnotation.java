// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.LastPageHeardAnnotation.
package com.amazon.kindlejournallib.annotation;

import java.util.Date;
import java.util.Map;

/**
 * A journal record of the last position heard of an audiobook.
 */
public class LastPageHeardAnnotation extends BaseAnnotation {
    public LastPageHeardAnnotation(ContentReference contentReference, Date date, AnnotationAction action,
            Map<String, String> properties, Position position) {
        super(AnnotationType.LAST_PAGE_HEARD, contentReference, date, action, properties, position);
    }
}
