// Stands in for the device framework's class com.amazon.ebook.util.text.LString.
package com.amazon.ebook.util.text;

/**
 * A text as the catalog keeps it (on the device, with its language).
 */
public final class LString {
    private final String text;
    private final String language;

    public LString(String text) {
        this(text, null);
    }

    public LString(String text, String language) {
        this.text = text;
        this.language = language;
    }

    /**
     * @return the text
     */
    public String biy() {
        return text;
    }

    /**
     * @return the text as the library sorts it; this catalog keeps no other sort form than the text
     */
    public String biz() {
        return text;
    }

    /**
     * @return the language of the text, or null if it is not known
     */
    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return text;
    }
}
