/*
 * Models one listening-statistics event and writes it as a JSON object. Instances come from the
 * nested Builder, whose build() passes every collected field to the package-private constructor.
 * The constructor fills defaults for delivery type, event type, time zone and store type, rejects
 * Listening events not longer than five seconds, and assigns a UUID. hashCode and equals rest on
 * that UUID alone. The static helpers format dates and check time-zone ids, and toJson uses them
 * for timestamps and the local_timezone value, adding optional keys only when their values are
 * set.
 */
package com.amazon.audible.sdk.stats.model;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Represents a single stats event that can be converted to JSON
 */
public class StatEvent implements IJSONConvertible {
    /**
     * A Listening event needs end minus start strictly above this 5,000 ms; exactly 5,000 is
     * rejected.
     */
    public static final long MIN_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Doubled in updateLastUpdateTime, which gives a 60,000 ms window.
     */
    public static final int PLAYBACK_WINDOW_SECONDS = 30;
    public static final int DEFAULT_BATCH_SIZE = 20;

    /**
     * In the first three patterns the Z is quoted, so it prints as the letter Z.
     * DATE_FORMAT_OFFSET leaves it unquoted, and SimpleDateFormat prints it as a numeric offset
     * such as +0100.
     */
    public static final String DATE_FORMAT_SECONDS = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DATE_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DATE_FORMAT_MINUTES = "yyyy-MM-dd'T'HH:mm'Z'";
    public static final String DATE_FORMAT_OFFSET = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final String EVENT_LISTENING = "Listening";
    public static final String EVENT_START_LISTENING = "StartListening";
    public static final String EVENT_VIEW_STATS_PAGE = "ViewStatsPage";
    public static final String EVENT_MARK_AS_FINISHED = "MarkAsFinished";
    public static final String EVENT_MANUAL_MARK_AS_FINISHED = "ManualMarkAsFinished";
    public static final String EVENT_MANUAL_MARK_AS_UNFINISHED = "ManualMarkAsUnfinished";
    public static final String EVENT_SHARING = "Sharing";
    public static final String EVENT_BOOKMARK = "Bookmark";

    /**
     * Applied by the constructor when no event type or delivery type is given.
     */
    private static final String DEFAULT_EVENT_TYPE = EVENT_LISTENING;
    private static final DeliveryType DEFAULT_DELIVERY_TYPE = DeliveryType.DOWNLOAD;

    /**
     * JSON keys written by toJson. ASIN and EVENT_TYPE here are key names, unlike the EVENT_
     * constants above, which are event type values.
     */
    private static final String ASIN = "asin";
    private static final String ASIN_OWNED_KEY = "asin_owned";
    private static final String EVENT_TYPE = "event_type";
    private static final String EVENT_TIMESTAMP_KEY = "event_timestamp";
    private static final String EVENT_END_TIMESTAMP_KEY = "event_end_timestamp";
    private static final String LOCAL_TIMEZONE_KEY = "local_timezone";
    private static final String PLAYING_IMMERSION_READING_KEY = "playing_immersion_reading";
    private static final String NARRATION_SPEED_KEY = "narration_speed";
    private static final String LENGTH_OF_BOOK_KEY = "length_of_book";

    private static final String DELIVERY_TYPE_KEY = "delivery_type";
    private static final String LISTENING_MODE_KEY = "listening_mode";
    private static final String VERSION_OF_APP_KEY = "version_of_app";
    private static final String CONTENT_DISCOVERY_SOURCE_KEY = "content_discovery_source";
    private static final String SUBSCRIPTION_ID_KEY = "subscription_id";
    private static final String STORE_KEY = "store";
    private static final String EVENT_START_POSITION_KEY = "event_start_position";
    private static final String EVENT_END_POSITION_KEY = "event_end_position";

    /**
     * Filled once at class load from the platform's known time-zone ids. isValidZoneId checks both
     * this set and the character pattern below.
     */
    private static final Set<String> AVAILABLE_TIME_ZONE_IDS = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
    private static final Pattern TIME_ZONE_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_/+-]+$");
    /**
     * Sent as local_timezone when the event's zone id fails isValidZoneId.
     */
    private static final String UTC_ZONE_ID = "UTC";

    /**
     * Convenience method for working with timestamps outside of {@link StatEvent}.
     * 
     * @param date the date to be formatted
     * @return the resulting timestamp with the zone offset
     */
    public static String formatTimestampWithOffset(final Date date) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe. It
        // uses the default zone, so 12:00 UTC with a default zone at +0100 prints as
        // ...T13:00:00+0100.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_OFFSET, Locale.US);
        return sdf.format(date);
    }

    /**
     * Formats the date as a UTC timestamp, taking the default time zone into account.
     */
    public static String formatInDefaultZone(final Date date) {
        return formatInZone(date, TimeZone.getDefault());
    }

    /**
     * Shifts the instant back by the zone's offset and then formats it in that same zone. In the
     * usual case the printed wall time equals the UTC wall time of date, followed by a literal Z.
     * Example: a zone at +01:00 with one hour of daylight saving, and a summer date of 12:00 UTC.
     * 12:00 minus 1 h is 11:00, which is in daylight time, so 1 h more gives 10:00, still in
     * daylight time. 10:00 UTC is then formatted at +02:00 and prints 12:00:00Z.
     */
    public static String formatInZone(final Date date, final TimeZone tz) {
        String ret;
        Date modifiedDate = null;

        if (isValidZoneId(tz.getID())) {
            long ms = date.getTime();
            ms -= tz.getRawOffset();
            modifiedDate = new Date(ms);

            if (tz.inDaylightTime(modifiedDate)) {
                ms -= tz.getDSTSavings();
                Date tmp = new Date(ms);

                // The extra daylight-saving subtraction is kept only if the shifted instant is
                // still in daylight time, which can differ near a transition.
                if (tz.inDaylightTime(tmp)) {
                    modifiedDate = tmp;
                }
            }
        }

        // An invalid zone id leaves date unshifted, and then no zone is set on the formatter. It
        // prints the date in the JVM default zone with the literal Z.
        if (modifiedDate == null) {
            modifiedDate = date;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_SECONDS, Locale.US);
        if (modifiedDate != date) {
            sdf.setTimeZone(tz);
        }
        ret = sdf.format(modifiedDate);
        return ret;
    }

    /**
     * Returns the zone id if it is valid, otherwise "UTC".
     * 
     * @return the zone id or "UTC"
     * @see {@link TimeZone#getID()}
     */
    public static String getValidZoneId(final TimeZone tz) {
        return isValidZoneId(tz.getID()) ? tz.getID() : UTC_ZONE_ID;
    }

    /**
     * Is this time zone ID known and made only of allowed characters?
     */
    public static boolean isValidZoneId(final String zoneId) {
        // A null id is rejected first. An id must also appear in the known-id set and use only
        // letters, digits, _, /, + and -, so an id containing a colon or space fails even if the
        // platform lists it.
        return zoneId != null && AVAILABLE_TIME_ZONE_IDS.contains(zoneId) && TIME_ZONE_ID_PATTERN.matcher(zoneId).matches();
    }

    /**
     * Identifies the event; used by hashCode and equals. Generated when no ID is given.
     */
    private UUID id;

    /** Last edited */
    private Date lastUpdateTime;

    /** End time field */
    private Date endTime;

    /** Timestamp field */
    private final Date startTime;

    /** local_timezone field */
    private final TimeZone timeZone;

    /** eventType field */
    private final String eventType;

    /** ASIN field */
    private final String asin;

    /** asin_owned field */
    private final Boolean asinOwned;

    /** playing_immersion_reading field */
    private final Boolean playingImmersionReading;

    /** narration_speed field */
    private final Float narrationSpeed;

    /** getLengthOfBook() field */
    private final Long lengthOfBook;

    /** version_of_app field */
    private final String versionOfApp;

    /** Optional */
    private final DeliveryType deliveryType;

    /** Optional */
    private final ListeningMode listeningMode;

    /** Optional */
    private final List<ContentDiscoverySource> contentDiscoverySources;

    /**
     * Subscription Id field for audible plus users
     */
    private final String subscriptionId;

    /** Optional */
    private final StoreType storeType;

    /**
     * Position of playhead at beginning/end of duration
     */
    private final Long startPosition;
    /**
     * Unlike startPosition, this can change after construction through setEndPositionIfGreater.
     */
    private Long endPosition;

    public UUID getId() {
        return this.id;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    /**
     * Keeps the new end time only when it is more than MIN_DURATION_MILLIS after startTime. With
     * start at 0, an end of 5,000 returns false and leaves endTime unchanged, while 5,001 is
     * stored. Both dates must be non-null.
     */
    public boolean setEndTimeIfValid(final Date endTime) {
        boolean ret = true;
        if ((endTime.getTime() - startTime.getTime()) <= MIN_DURATION_MILLIS) {
            ret = false;
        } else {
            this.endTime = endTime;
        }
        return ret;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public Long getStartPosition() {
        return this.startPosition;
    }

    /**
     * Stores endPosition only when both positions are set and the end is strictly greater. Start
     * 100 with end 100 returns false and keeps the old value.
     */
    public boolean setEndPositionIfGreater(final Long endPosition) {
        boolean ret = true;
        if ((this.startPosition != null) && (endPosition != null) && (endPosition > this.startPosition)) {
            this.endPosition = endPosition;
        } else {
            ret = false;
        }
        return ret;
    }

    public Long getEndPosition() {
        return this.endPosition;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public String getEventType() {
        return this.eventType;
    }

    public String getAsin() {
        return this.asin;
    }

    public Boolean getAsinOwned() {
        return this.asinOwned;
    }

    public Boolean getPlayingImmersionReading() {
        return this.playingImmersionReading;
    }

    public Float getNarrationSpeed() {
        return this.narrationSpeed;
    }

    public Long getLengthOfBook() {
        return this.lengthOfBook;
    }

    public DeliveryType getDeliveryType() {
        return this.deliveryType;
    }

    public ListeningMode getListeningMode() {
        return this.listeningMode;
    }

    public List<ContentDiscoverySource> getContentDiscoverySources() {
        return this.contentDiscoverySources;
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    public StoreType getStoreType() {
        return this.storeType;
    }

    /**
     * Updates the last update time if it is still valid
     */
    public void updateLastUpdateTime() {
        // Moves lastUpdateTime to now only while the previous update is in the past and under
        // 60,000 ms (2 × PLAYBACK_WINDOW_SECONDS seconds) old. Once 60 s pass without an update it
        // stays fixed. lastUpdateTime starts as the start date, so that date must be non-null.
        long curTime = System.currentTimeMillis();
        long latestStartTime = PLAYBACK_WINDOW_SECONDS * TimeUnit.SECONDS.toMillis(1) * 2;
        if (curTime > lastUpdateTime.getTime() && curTime - lastUpdateTime.getTime() < latestStartTime) {
            this.lastUpdateTime = new Date();
        }
    }

    public Date getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Constructor Initializes Date fields and assigns an ID to new events.
     * 
     * @throws IOException if a listening event is not longer than {@link #MIN_DURATION_MILLIS}
     */
    StatEvent(final String asin, final Boolean asinOwned, final Boolean playingImmersionReading, final Float narrationSpeed, final Long lengthOfBook,
            final DeliveryType deliveryType, final ListeningMode listeningMode, final Date startDate, final Date endDate, final TimeZone timeZone, final String eventType,
            final String id, final List<ContentDiscoverySource> contentDiscoverySources, final String subscriptionId, final StoreType storeType, final Long startPosition,
            final Long endPosition, final String appVersion) throws IOException {
        this.asin = asin;
        this.asinOwned = asinOwned;
        this.playingImmersionReading = playingImmersionReading;
        this.narrationSpeed = narrationSpeed;
        this.lengthOfBook = lengthOfBook;
        // Null delivery type, time zone, event type and store type are replaced by defaults here,
        // so their getters never return null. The other fields keep nulls as given.
        this.deliveryType = deliveryType == null ? DEFAULT_DELIVERY_TYPE : deliveryType;
        this.listeningMode = listeningMode;
        this.startTime = startDate;
        this.endTime = endDate;
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
        this.eventType = eventType == null ? DEFAULT_EVENT_TYPE : eventType;
        this.lastUpdateTime = startDate;
        this.contentDiscoverySources = contentDiscoverySources;
        this.subscriptionId = subscriptionId;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.storeType = (storeType == null ? StoreType.DEFAULT_STORE_TYPE : storeType);
        this.versionOfApp = appVersion;

        // endTime was already assigned from endDate above. So when setEndTimeIfValid rejects a
        // short span for an event type other than Listening, the short end time is still kept;
        // only Listening events throw.
        if (endDate != null) {
            if ((!this.setEndTimeIfValid(endDate)) && EVENT_LISTENING.equals(this.eventType)) {
                throw new IOException("eventStopTime - eventStartTime must be > " + MIN_DURATION_MILLIS + "!");
            }
        }

        // A given id must be UUID text. UUID.fromString throws IllegalArgumentException otherwise,
        // and build() does not catch it.
        if (id == null) {
            this.id = UUID.randomUUID();
        } else {
            this.id = UUID.fromString(id);
        }
    }

    /**
     * Collects optional fields with chained setters, and nothing is checked until build().
     * setStartDate and setStartTime set the same field.
     */
    public static class Builder {
        private String asin;
        private Boolean asinOwned;
        private Boolean playingImmersionReading;
        private Float narrationSpeed;
        private Long lengthOfBook;
        private DeliveryType deliveryType;
        private ListeningMode listeningMode;
        private Date startTime;
        private Date endTime;
        private TimeZone timeZone;
        private String eventType;
        private String id;
        private List<ContentDiscoverySource> contentDiscoverySources;
        private String subscriptionId;
        private StoreType storeType;
        private Long startPosition;
        private Long endPosition;
        private String versionOfApp;

        public Builder setAsin(final String asin) {
            this.asin = asin;
            return this;
        }

        public Builder setAsinOwned(final Boolean asinOwned) {
            this.asinOwned = asinOwned;
            return this;
        }

        public Builder setPlayingImmersionReading(final Boolean playingImmersionReading) {
            this.playingImmersionReading = playingImmersionReading;
            return this;
        }

        public Builder setNarrationSpeed(final Float narrationSpeed) {
            this.narrationSpeed = narrationSpeed;
            return this;
        }

        public Builder setLengthOfBook(final Long lengthOfBook) {
            this.lengthOfBook = lengthOfBook;
            return this;
        }

        public Builder setDeliveryType(final DeliveryType deliveryType) {
            this.deliveryType = deliveryType;
            return this;
        }

        public Builder setListeningMode(final ListeningMode listeningMode) {
            this.listeningMode = listeningMode;
            return this;
        }

        public Builder setStartTime(final Date startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(final Date endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setTimeZone(final TimeZone timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        public Builder setEventType(final String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setId(final String id) {
            this.id = id;
            return this;
        }

        public Builder setContentDiscoverySources(final List<ContentDiscoverySource> contentDiscoverySources) {
            this.contentDiscoverySources = contentDiscoverySources;
            return this;
        }

        public Builder setSubscriptionId(final String subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this;
        }

        public Builder setStoreType(final StoreType storeType) {
            this.storeType = storeType;
            return this;
        }

        public Builder setStartPosition(final Long startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder setEndPosition(final Long endPosition) {
            this.endPosition = endPosition;
            return this;
        }

        public Builder setVersionOfApp(final String appVersion) {
            this.versionOfApp = appVersion;
            return this;
        }

        public Builder setStartDate(final Date startDate) {
            startTime = startDate;
            return this;
        }

        public StatEvent build() {
            try {
                return new StatEvent(asin, asinOwned, playingImmersionReading, narrationSpeed, lengthOfBook, deliveryType, listeningMode, startTime, endTime, timeZone, eventType,
                        id, contentDiscoverySources, subscriptionId, storeType, startPosition, endPosition, this.versionOfApp);
            } catch (final IOException e) {
                // invalid events are not built
            }
            // Reached when the constructor rejects a Listening event that is too short. Callers
            // get null instead of an exception and must check the result.
            return null;
        }
    }

    @Override
    public int hashCode() {
        // hashCode and equals use only id, so two events with the same UUID are equal even when
        // every other field differs, and a HashSet keeps just one of them.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a StatEvent.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final StatEvent other = (StatEvent) obj;
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJson() throws IOException {
        final JSONObject ret = new JSONObject();
        // storeType is never null after construction, so the store key is always written.
        ret.put(STORE_KEY, this.storeType.getValue());
        if (this.eventType != null) {
            ret.put(EVENT_TYPE, this.eventType);
        }

        // asin and startTime are required for every event type, and a missing one throws
        // IOException. A Listening event also needs an end time.
        if (this.asin != null) {
            ret.put(ASIN, this.asin);

            if (this.asinOwned != null) {
                ret.put(ASIN_OWNED_KEY, this.asinOwned);
            }

            if (this.playingImmersionReading != null) {
                ret.put(PLAYING_IMMERSION_READING_KEY, this.playingImmersionReading);
            }
            if (this.narrationSpeed != null) {
                ret.put(NARRATION_SPEED_KEY, this.narrationSpeed);
            }
            if (this.lengthOfBook != null) {
                ret.put(LENGTH_OF_BOOK_KEY, this.lengthOfBook);
            }

            if (this.deliveryType != null) {
                ret.put(DELIVERY_TYPE_KEY, this.deliveryType.getValue());
            }

            if (this.listeningMode != null) {
                ret.put(LISTENING_MODE_KEY, this.listeningMode.getValue());
            }

            if (this.startTime != null) {
                // Timestamps go through formatInDefaultZone, while local_timezone below reports
                // this event's own timeZone through getValidZoneId.
                ret.put(EVENT_TIMESTAMP_KEY, formatInDefaultZone(this.startTime));
                if (this.endTime != null) {
                    ret.put(EVENT_END_TIMESTAMP_KEY, formatInDefaultZone(this.endTime));
                } else if (EVENT_LISTENING.equals(this.eventType)) {
                    throw new IOException("eventStopTime required");
                }

                if (versionOfApp != null) {
                    ret.put(VERSION_OF_APP_KEY, versionOfApp);
                }

                // Zone ids that fail isValidZoneId are sent as UTC.
                ret.put(LOCAL_TIMEZONE_KEY, getValidZoneId(timeZone));

                // An empty list is left out, the same as a null one.
                if (contentDiscoverySources != null && !contentDiscoverySources.isEmpty()) {
                    final JSONArray contentDiscoverySourceArray = new JSONArray();
                    ContentDiscoverySource cds;
                    for (int i = 0; i < contentDiscoverySources.size(); i++) {
                        cds = this.contentDiscoverySources.get(i);
                        contentDiscoverySourceArray.add(cds.toJson());
                    }
                    ret.put(CONTENT_DISCOVERY_SOURCE_KEY, contentDiscoverySourceArray);
                }

                if (subscriptionId != null) {
                    ret.put(SUBSCRIPTION_ID_KEY, this.subscriptionId);
                }

                // Positions are written only as a pair; if either is missing, both are omitted.
                if (this.startPosition != null && this.endPosition != null) {
                    ret.put(EVENT_START_POSITION_KEY, this.startPosition);
                    ret.put(EVENT_END_POSITION_KEY, this.endPosition);
                }
            } else {
                throw new IOException("eventStartTime required");
            }
        } else {
            throw new IOException("asin required");
        }

        return ret;
    }
}
