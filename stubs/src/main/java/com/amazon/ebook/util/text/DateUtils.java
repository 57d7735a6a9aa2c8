// Stands in for the device framework's class com.amazon.ebook.util.text.DateUtils.
package com.amazon.ebook.util.text;

import java.util.Locale;

/**
 * Date and duration formatting.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Formats a duration in seconds as "h:mm:ss" (or "m:ss" under an hour).
     */
    public static String formatDuration(long seconds, Locale locale, int style) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(locale, "%d:%02d:%02d", h, m, s) : String.format(locale, "%d:%02d", m, s);
    }
}
