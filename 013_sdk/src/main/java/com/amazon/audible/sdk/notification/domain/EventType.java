package com.amazon.audible.sdk.notification.domain;

/**
 * EventType class to carry the type of event triggered.
 */
public enum EventType {

    /**
     * Event that carries metadata of a new audible file that has been recently fetched
     * from remote, LPH service.
     */
    REMOTE_LPH_AVAILABLE,

    /**
     * Event that carries data about the notes and highlights from a particular audible
     * content.
     */
    BOOKMARKS_UPDATED,

    /**
     * Events corresponding to sync files during state machine startUp.
     */
    DOWNLOAD_SYNC_FILE,

    /**
     * Events dispatch progressive trigger commands on the device.
     */
    PROGRESSIVE_DOWNLOAD,

    /**
     * This event is triggered when an audio position has been synced successfully.
     */
    POSITION_SYNCED_TO_READER,

    /**
     * Event that carries metadata of a new ebook file that has been transitioned from
     * one state to another.
     */
    EBOOK_STATE_CHANGE,

    /**
     * Event that carries metadata of an audible file whose local version of LPH changed.
     */
    LOCAL_LPH_CHANGED,

    /**
     * Event that carries metadata of an audible file that was just downloaded.
     */
    AUDIOBOOK_DOWNLOAD_COMPLETE,

    /**
     * Event that carries metadata of an ebook file that was just downloaded.
     */
    EBOOK_DOWNLOAD_COMPLETE
}
