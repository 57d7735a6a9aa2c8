package com.amazon.audible.sdk.hushpuppy.domain.relationship;

/**
 * Interface for Companion data class
 *
 */
public interface ICompanion {

    /**
     * Gets the companion's Audible unique identifier
     * @return Unique ASIN identifier
     */
    String getASIN();

    /**
     * Gets the companion's cross-platform unique identifier
     * @return  Unique ACR identifier
     */
    String getAcr();

    /**
     * Gets the Companion's version from CM
     * @return  The Companion's file version
     */
    String getVersion();

    /**
     * Gets the Companion's file format
     * @return  The Companion's format
     */
    String getFormat();

    /**
     * Checks if this companion has an asin or not.
     * @return true if the companion has an asin; false otherwise
     */
    boolean hasAsin();
}
