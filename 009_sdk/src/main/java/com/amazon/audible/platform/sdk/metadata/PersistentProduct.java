package com.amazon.audible.platform.sdk.metadata;

import java.util.Set;

public interface PersistentProduct {

    /**
     * @return The ASIN of the product
     */
    public abstract String getAsin();

    /**
     * Codec identifiers for the product; a Set, so no duplicates.
     */
    public abstract Set<String> getAvailableCodecs();
}
