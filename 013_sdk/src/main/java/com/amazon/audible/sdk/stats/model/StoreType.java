package com.amazon.audible.sdk.stats.model;

/**
 * Represents the different types of store to which this product can belong
 */
public enum StoreType {

    /**
     * Indicates the product belongs to the Audible store
     */
    AUDIBLE("Audible"),

    /**
     * Indicates the product belongs to the Amazon English store
     */
    AMAZON_ENGLISH("AmazonEnglish");

    /**
     * fromValue returns this for any input that matches no value, including null.
     */
    public static final StoreType DEFAULT_STORE_TYPE = AUDIBLE;

    private final String value;

    private StoreType(final String value) {
        this.value = value;
    }

    /**
     * Gets the value associated with this store type.
     *
     * @return the wire format value for this store type.
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets a {@link StoreType} instance associated with a wire format value.
     * @param storeType - the store type wire format value
     * @return the associated {@link StoreType} instance or the DEFAULT value if not present
     */
    public static StoreType fromValue(final String storeType) {
        // Exact, case-sensitive match on the wire value. For example, "amazonenglish" matches
        // nothing and yields AUDIBLE.
        for (StoreType type : StoreType.values()) {
            if (type.getValue().equals(storeType)) {
                return type;
            }
        }
        return DEFAULT_STORE_TYPE;
    }
}
