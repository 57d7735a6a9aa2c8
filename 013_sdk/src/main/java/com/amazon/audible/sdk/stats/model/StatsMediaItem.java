package com.amazon.audible.sdk.stats.model;

import java.util.Collections;
import java.util.List;

/**
 * Encapsulate the information about a media item used in a Stats event.
 */
public class StatsMediaItem {

    private final String asin;
    private final long bookLength;
    private final float playbackSpeed;
    private final boolean sample;
    private final DeliveryType deliveryType;
    /**
     * The caller's list is stored as given and is never null after construction. Its order and
     * contents take part in equals and hashCode.
     */
    private final List<ContentDiscoverySource> discoverySources;
    private final String trackingId;
    /**
     * Position in ms at which the item starts, or null when not supplied. It is part of equality,
     * so two items that differ only in start position are not equal.
     */
    private final Long startPosition;

    private static final DeliveryType DEFAULT_DELIVERY_TYPE = DeliveryType.DOWNLOAD;

    /**
     * Constructor for StatsMediaItem
     *
     * @param asin          cannot be null or empty
     * @param bookLength    should be non null and greater then 0
     * @param playbackSpeed should be greater then 0, defaults to 1 if null
     * @param sample        defaults to false if null
     *
     * @throws IllegalArgumentException
     */
    public StatsMediaItem(final String asin, final Long bookLength, final Float playbackSpeed, final Boolean sample)
            throws IllegalArgumentException {

        this(asin, bookLength, playbackSpeed, sample, null, Collections.emptyList(), null, null);
    }

    /**
     * Constructor for StatsMediaItem
     *
     * @param asin                 cannot be null or empty
     * @param bookLength           should be non null and greater then 0
     * @param playbackSpeed        should be greater then 0, defaults to 1 if null
     * @param sample               defaults to false if null
     * @param contentDiscoverySources defaults to an empty list if null
     *
     * @throws IllegalArgumentException
     */
    public StatsMediaItem(final String asin, final Long bookLength, final Float playbackSpeed, final Boolean sample,
                          final List<ContentDiscoverySource> contentDiscoverySources)
            throws IllegalArgumentException {

        // Three five-argument constructors differ only in the type of the fifth parameter (List,
        // DeliveryType, Long). A literal null there is ambiguous and does not compile, so cast it
        // or use the full constructor.
        this(asin, bookLength, playbackSpeed, sample, null, contentDiscoverySources, null, null);
    }

    /**
     * Constructor for StatsMediaItem
     *
     * @param asin          cannot be null or empty
     * @param bookLength    should be non null and greater then 0
     * @param playbackSpeed should be greater then 0, defaults to 1 if null
     * @param sample        defaults to false if null
     * @param deliveryType  defaults to DeliveryType.DOWNLOAD if null
     *
     * @throws IllegalArgumentException
     */
    public StatsMediaItem(final String asin, final Long bookLength, final Float playbackSpeed, final Boolean sample,
                          final DeliveryType deliveryType)
            throws IllegalArgumentException {

        this(asin, bookLength, playbackSpeed, sample, deliveryType, Collections.emptyList(), null, null);
    }

    /**
     * Constructor for StatsMediaItem
     *
     * @param asin          cannot be null or empty
     * @param bookLength    should be non null and greater then 0
     * @param playbackSpeed should be greater then 0, defaults to 1 if null
     * @param sample        defaults to false if null
     * @param startPosition the current position (in ms) within the content associated with this event
     *
     * @throws IllegalArgumentException
     */
    public StatsMediaItem(final String asin, final Long bookLength, final Float playbackSpeed, final Boolean sample,
                          final Long startPosition)
            throws IllegalArgumentException {

        this(asin, bookLength, playbackSpeed, sample, null, Collections.emptyList(), null, startPosition);
    }

    /**
     * Constructor for StatsMediaItem
     *
     * @param asin                                       cannot be null or empty
     * @param bookLength                                 should be non null and greater then 0
     * @param playbackSpeed                              should be greater then 0, defaults to 1 if null
     * @param sample                                     defaults to false if null
     * @param deliveryType                               defaults to DeliveryType.DOWNLOAD if null
     * @param contentDiscoverySources the content discovery sources on which affected this user's discovery of the associated content; at most 5
     * @param startPosition                              the current position (in ms) within the content associated with this event
     *
     * @throws IllegalArgumentException
     */
    public StatsMediaItem(final String asin, final Long bookLength, final Float playbackSpeed, final Boolean sample,
                          final DeliveryType deliveryType,
                          final List<ContentDiscoverySource> contentDiscoverySources, final String trackingId,
                          final Long startPosition)
            throws IllegalArgumentException {

        // validate and/or fill in defaults for required fields
        if (asin == null || asin.equals("")) {
            // Only null and the exact empty string are rejected. A blank ASIN such as a single
            // space is accepted.
            throw new IllegalArgumentException("ASIN cannot be null or empty");
        }

        // A length of 0 is rejected as well as negatives. A media duration of 0 therefore makes
        // construction throw.
        if (bookLength == null || bookLength <= 0) {
            throw new IllegalArgumentException("Length of Book cannot be null or less than or equal to 0");
        }

        // This is checked before the null default is applied. Null means no sources and passes,
        // exactly five passes, and six or more throws.
        if (contentDiscoverySources != null && contentDiscoverySources.size() > 5) {
            throw new IllegalArgumentException("You can only specify up to 5 content discovery sources.");
        }

        this.asin = asin;
        this.bookLength = bookLength;
        // Speed, sample, delivery type and sources fall back to defaults when null. trackingId and
        // startPosition stay null.
        this.playbackSpeed = playbackSpeed == null ? 1.0f : playbackSpeed;
        this.sample = sample == null ? false : sample;
        this.deliveryType = deliveryType == null ? DEFAULT_DELIVERY_TYPE : deliveryType;
        this.discoverySources = contentDiscoverySources == null ? Collections.emptyList() : contentDiscoverySources;
        this.trackingId = trackingId;
        this.startPosition = startPosition;
    }

    public String getAsin() {
        return asin;
    }

    public long getBookLength() {
        return bookLength;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public boolean isSample() {
        return sample;
    }

    public List<ContentDiscoverySource> getDiscoverySources() {
        return discoverySources;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public Long getStartPosition() { return startPosition; }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof StatsMediaItem)) return false;

        final StatsMediaItem that = (StatsMediaItem) o;

        // Fields are compared after defaulting, so an item built with a null speed equals one
        // built with 1.0f.
        if (bookLength != that.bookLength) return false;
        // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself, unlike ==.
        if (Float.compare(that.playbackSpeed, playbackSpeed) != 0) return false;
        if (sample != that.sample) return false;
        if (asin != null ? !asin.equals(that.asin) : that.asin != null) return false;
        if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null) return false;
        if (deliveryType != that.deliveryType) return false;
        if (startPosition != null ? !startPosition.equals(that.startPosition) : that.startPosition != null) return false;
        return discoverySources != null ? discoverySources.equals(that.discoverySources) : that.discoverySources == null;

    }

    @Override
    public int hashCode() {
        int result = asin != null ? asin.hashCode() : 0;
        // Folds the 64-bit length into 32 bits the same way Long.hashCode does.
        result = 31 * result + (int) (bookLength ^ (bookLength >>> 32));
        // -0.0f != +0.0f is false, so both zeros hash to 0. equals still tells them apart, which
        // is allowed because unequal items may share a hash.
        result = 31 * result + (playbackSpeed != +0.0f ? Float.floatToIntBits(playbackSpeed) : 0);
        result = 31 * result + (sample ? 1 : 0);
        result = 31 * result + (deliveryType != null ? deliveryType.hashCode() : 0);
        result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
        result = 31 * result + (discoverySources != null ? discoverySources.hashCode() : 0);
        result = 31 * result + (startPosition != null ? startPosition.hashCode() : 0);

        return result;
    }
}
