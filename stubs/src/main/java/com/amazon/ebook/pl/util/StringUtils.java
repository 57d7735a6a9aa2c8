// Stands in for the device framework's class com.amazon.ebook.pl.util.StringUtils.
package com.amazon.ebook.pl.util;

/**
 * String helpers of the platform library.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true for null, an empty text or one of only white space
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
