// Stands in for the device framework's class com.amazon.kindle.media.PlayableEvent.
package com.amazon.kindle.media;

import org.json.simple.JSONObject;

/**
 * An event of a player: what happened, its code and its data.
 */
public class PlayableEvent {
    /**
     * What happened.
     */
    public enum EventType {
        /** A source was opened. */
        khm,
        /** The source was closed. */
        khn,
        /** Playing started. */
        khp,
        /** Playing was paused. */
        khq,
        /** Playing was stopped by the device. */
        khr,
        /** A seek is done. */
        khs,
        /** Playing reached the end of the source. */
        kht,
        /** Playing failed; the code and the data's "errorCode" tell why. */
        khv,
        /** The audio service was reset; the open source is lost. */
        khw,
        /** The narration speed is set. */
        khx
    }

    private final EventType eventType;
    private final long code;
    private final JSONObject data;

    public PlayableEvent(EventType eventType, long code, JSONObject data) {
        this.eventType = eventType;
        this.code = code;
        this.data = data;
    }

    /**
     * @return what happened
     */
    public EventType cEA() {
        return eventType;
    }

    /**
     * @return the event's code: the error code of a failure, 0 otherwise
     */
    public long cEB() {
        return code;
    }

    /**
     * @return the event's data; a failure holds its error code under "errorCode"
     */
    public JSONObject cED() {
        return data;
    }
}
