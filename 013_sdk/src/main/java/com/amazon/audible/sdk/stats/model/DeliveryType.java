package com.amazon.audible.sdk.stats.model;

/**
 * How the content listened to reached the device.
 */
public enum DeliveryType {
    /** The content was downloaded to the device. */
    DOWNLOAD("Download");

    private final String value;

    private DeliveryType(final String value) {
        this.value = value;
    }

    /**
     * Gets the value associated with this delivery type.
     *
     * @return the wire format value for this delivery type.
     */
    public String getValue() {
        return value;
    }
}
