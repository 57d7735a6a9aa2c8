// Stands in for the device framework's class com.amazon.kindle.content.catalog.readstate.ContentReadStateService.
package com.amazon.kindle.content.catalog.readstate;

/**
 * The reader's read-state ("mark as read") service.
 */
public class ContentReadStateService {
    private final boolean marUiEnabled;

    public ContentReadStateService(boolean marUiEnabled) {
        this.marUiEnabled = marUiEnabled;
    }

    public boolean isMarUiEnabled() {
        return marUiEnabled;
    }
}
