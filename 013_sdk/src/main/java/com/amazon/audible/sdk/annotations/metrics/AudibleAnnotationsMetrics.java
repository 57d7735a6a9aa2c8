/*
 * Collects the string names of metric categories and events for annotations: three broad
 * categories, a database category, events for missing dependencies and for LPH input that is
 * invalid or not local, bookmark and LPH operation errors, journal outcomes and sidecar failures.
 * The values are the text that gets recorded, so changing one changes what reports see.
 */
package com.amazon.audible.sdk.annotations.metrics;

public final class AudibleAnnotationsMetrics {

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private AudibleAnnotationsMetrics() {}

    public static final String ANNOTATIONS_CATEGORY = "Annotations";
    public static final String JOURNAL_CATEGORY = "Journal";
    public static final String SIDECAR_CATEGORY = "Sidecar";

    /**
     * The repository records its database errors under this category, but it passes the category
     * and error event names as string literals rather than these constants, so editing a value
     * here does not change what the repository records.
     */
    public static final String ANNOTATIONS_DB_CATEGORY = "AnnotationsDB";
    public static final String JOURNALING_SERVICE_NULL = "JournalingServiceNull";
    public static final String AUDIO_PLAYER_NULL = "AudibleAudioPlayerNull";
    public static final String WHISPERSYNC_V1_NULL = "WhsiperSyncV1Null";
    public static final String LPH_INVALID_PARAM = "LPH:InvalidLphParam";
    public static final String LPH_NOT_LOCAL = "LPH:NotLocal";

    public static final String BOOKMARK_NULL = "Bookmark:Null";
    public static final String BOOKMARK_NULL_NOTE = "Bookmark:NullNote";
    public static final String ANNOTATIONS_SYNCED_FROM_SERVER = "AnnotationsSyncedFromServer";
    public static final String BOOKMARK_GET_ERROR = "Bookmark:GetError";
    public static final String BOOKMARK_SAVE_ERROR = "Bookmark:SaveError";
    public static final String BOOKMARK_ADD_ERROR = "Bookmark:AddError";
    public static final String BOOKMARK_UPDATE_ERROR = "Bookmarks:UpdateError";
    public static final String BOOKMARK_DELETE_ERROR = "Bookmark:DeleteError";

    public static final String LPH_GET_ERROR = "LPH:GetError";
    public static final String LPH_SAVE_ERROR = "LPH:SaveError";
    public static final String LPH_DELETE_ERROR = "LPH:DeleteError";

    public static final String JOURNAL_SERVICE_ERROR = "JournalServiceError";
    public static final String UNSUPPORTED_ANNOTATION_TYPE = "UnsupportedAnnotationType";
    public static final String UPLOAD_JOURNAL_SCHEDULED = "UploadJournalScheduled";
    public static final String JOURNAL_ANNOTATION_SUCCESS = "JournalAnnotationSuccess";
    public static final String UPLOAD_JOURNAL_SKIPPED = "UploadJournalSkipped";

    public static final String SIDECAR_PARSING_FAILED = "SidecarParsingFailed";
    public static final String SIDECAR_FILE_DELETE_FAILED = "SidecarFileDeleteFailed";
    public static final String SIDECAR_DOWNLOAD_FAILED = "SidecarDownloadFailed";
    public static final String SIDECAR_NOT_FOUND = "SidecarNotFound";

}
