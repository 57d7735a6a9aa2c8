// Stands in for the device framework's class com.amazon.ebook.util.lang.UUID.
package com.amazon.ebook.util.lang;

/**
 * A unique id, as the catalog gives each of its entries.
 */
public final class UUID {
    private final java.util.UUID value;

    /**
     * Makes a new random id.
     */
    public UUID() {
        value = java.util.UUID.randomUUID();
    }

    /**
     * @return the id as a JSON string (its text in quotes)
     */
    public String toJSONString() {
        return "\"" + value + "\"";
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UUID && ((UUID) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
