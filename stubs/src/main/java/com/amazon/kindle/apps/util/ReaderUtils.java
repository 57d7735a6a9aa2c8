// Stands in for the device framework's class com.amazon.kindle.apps.util.ReaderUtils.
package com.amazon.kindle.apps.util;

/**
 * The reader's settings helpers. This stand-in device has the annotations backup (journal upload) turned on,
 * as a new device has.
 */
public final class ReaderUtils {
    private ReaderUtils() {
    }

    /**
     * @return whether the device's settings let the annotations journal be uploaded
     */
    public static boolean isJournalUploadEnabled() {
        return true;
    }
}
