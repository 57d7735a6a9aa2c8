// Stands in for the device framework's class com.amazon.ebook.util.text.format.MessageFormat.
package com.amazon.ebook.util.text.format;

/**
 * Formats "{0}"-style patterns.
 */
public final class MessageFormat {
    private MessageFormat() {
    }

    public static String format(String pattern, Object[] args) {
        return java.text.MessageFormat.format(pattern, args);
    }
}
