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

    /**
     * @return true if the text has at least one character
     */
    public static boolean wG(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * @return the parts of the text between the separators
     */
    public static String[] split(String s, char separator) {
        return s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
    }
}
