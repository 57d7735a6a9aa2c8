// Stands in for the device framework's class com.amazon.kindle.content.journal.JournalingService.
package com.amazon.kindle.content.journal;

import com.amazon.kindlejournallib.annotation.BaseAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's annotations journal: keeps every annotation journaled, in order, for the Whispersync upload.
 */
public class JournalingService {
    private final List<BaseAnnotation> journal = new CopyOnWriteArrayList<>();

    /**
     * Adds an annotation to the journal.
     */
    public void journal(BaseAnnotation annotation) {
        journal.add(annotation);
    }

    /**
     * @return the annotations journaled so far, oldest first
     */
    public List<BaseAnnotation> getJournal() {
        return new ArrayList<>(journal);
    }
}
