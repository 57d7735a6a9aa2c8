package com.amazon.audible.sdk.audiblefile;

/**
 * A chapter of an Audible file: its title, offset and duration in milliseconds.
 */
public class Chapter {
    private final String title;
    private final int offset;
    private final int duration;

    public Chapter(final String title, final int offset, final int duration) {
        this.title = title;
        this.offset = offset;
        this.duration = duration;
    }

    public int getOffset() {
        return offset;
    }

    public int getDuration() {
        return duration;
    }
}
