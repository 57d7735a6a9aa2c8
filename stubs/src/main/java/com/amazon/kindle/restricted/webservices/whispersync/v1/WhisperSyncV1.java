// Stands in for the device framework's class com.amazon.kindle.restricted.webservices.whispersync.v1.WhisperSyncV1.
package com.amazon.kindle.restricted.webservices.whispersync.v1;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's Whispersync client. It records each request to upload the annotations journal; the upload itself
 * belongs to the device and is not made here.
 */
public class WhisperSyncV1 {
    private final AtomicInteger scheduledUploads = new AtomicInteger();

    /**
     * Schedules an upload of the annotations journal.
     */
    public void scheduleJournalUpload() {
        scheduledUploads.incrementAndGet();
    }

    /**
     * @return how many journal uploads have been scheduled
     */
    public int getScheduledUploads() {
        return scheduledUploads.get();
    }
}
