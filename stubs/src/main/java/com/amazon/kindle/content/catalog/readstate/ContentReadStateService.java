// Stands in for the device framework's class com.amazon.kindle.content.catalog.readstate.ContentReadStateService.
package com.amazon.kindle.content.catalog.readstate;

import com.amazon.ebook.util.content.catalog.ReadState;
import com.amazon.kindle.content.catalog.readstate.model.ContentReadStateException;
import com.amazon.kindle.content.catalog.readstate.model.ContentReadStateRecord;

import java.util.Map;
import java.util.TreeMap;

/**
 * The reader's read-state ("mark as read") service. It keeps the read state of each book, by its key; the
 * read-state functionality is on, as on a new device.
 */
public class ContentReadStateService {
    private final boolean marUiEnabled;
    private final Map<String, ReadState> readStates = new TreeMap<>();

    public ContentReadStateService(boolean marUiEnabled) {
        this.marUiEnabled = marUiEnabled;
    }

    public boolean isMarUiEnabled() {
        return marUiEnabled;
    }

    /**
     * @return whether the device keeps read states
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Stores the read state of the record's book.
     *
     * @throws ContentReadStateException (error code 2) if there is no record
     */
    public synchronized void updateReadState(ContentReadStateRecord record) throws ContentReadStateException {
        if (record == null) {
            throw new ContentReadStateException(2, "no read state record");
        }
        readStates.put(record.getCdeKey(), record.getReadState());
    }

    /**
     * @return the read states stored, by book key
     */
    public synchronized Map<String, ReadState> getReadStates() {
        return new TreeMap<>(readStates);
    }
}
