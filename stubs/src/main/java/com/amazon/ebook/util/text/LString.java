// Stands in for the device framework's class com.amazon.ebook.util.text.LString.
package com.amazon.ebook.util.text;

/**
 * A text as the catalog keeps it (on the device, with its language).
 */
public final class LString {
    private final String text;

    public LString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
