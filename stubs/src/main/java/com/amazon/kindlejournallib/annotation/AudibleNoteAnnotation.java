// Stands in for the device's journal library class com.amazon.kindlejournallib.annotation.AudibleNoteAnnotation.
package com.amazon.kindlejournallib.annotation;

import java.util.Date;
import java.util.Map;

/**
 * A journal record of the note of an Audible bookmark.
 */
public class AudibleNoteAnnotation extends BaseAnnotation {
    public AudibleNoteAnnotation(ContentReference contentReference, Date date, AnnotationAction action,
            Map<String, String> properties, Position position) {
        super(AnnotationType.AUDIBLE_NOTE, contentReference, date, action, properties, position);
    }
}
