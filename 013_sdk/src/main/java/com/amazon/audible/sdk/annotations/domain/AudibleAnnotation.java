package com.amazon.audible.sdk.annotations.domain;

import java.util.Date;

/**
 * Positions are in milliseconds. The point annotations in this package (bookmarks and LPH) return
 * the same value for start and end position, and the repository stores both.
 */
public interface AudibleAnnotation {
    /**
     * Gets the ASIN of the audiobook to which the annotation belongs
     *
     * @return book's ASIN
     */
    String getAsin();

    /**
     * Returns the position in the audiobook at which the annotation is started
     *
     * @return the start position of the annotation in milliseconds
     */
    long getStartPosition();

    /**
     * Returns the position in the audiobook at which the annotation ends
     *
     * @return the end position of the annotation in milliseconds
     */
    long getEndPosition();

    /**
     * Gets the date when the annotation was created
     *
     * @return the date when the annotation was created
     */
    Date getCreationDate();

    /**
     * Gets the date when the annotation was last updated
     *
     * @return the date when the annotation was updated
     */
    Date getLastUpdatedDate();

    /**
     * Gets the annotation type
     *
     * @return the type of the annotation
     */
    AnnotationType getAnnotationType();
}
