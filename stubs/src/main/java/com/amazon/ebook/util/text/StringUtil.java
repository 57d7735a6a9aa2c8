// Stands in for the device framework's class com.amazon.ebook.util.text.StringUtil.
package com.amazon.ebook.util.text;

/**
 * String helpers of the framework.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
