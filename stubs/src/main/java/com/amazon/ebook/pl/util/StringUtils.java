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
}
