/*
 * Keeps a title's bookmarks, notes and last-position marker in the local repository and mirrors
 * each change into the content journal, optionally scheduling a journal upload. Each public
 * operation follows the same order: reject bad input, write to the repository, journal, then
 * upload. A repository failure returns before journaling, so nothing is journaled for a change the
 * repository rejected. Journal entries are keyed to the title currently selected in the audio
 * player, not to the bookmark's own asin, and journaling errors are logged and swallowed. One
 * lazily built instance is shared through getInstance.
 */
package com.amazon.audible.sdk.annotations;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.AnnotationsRepoException;
import com.amazon.audible.sdk.annotations.repository.IAudibleAnnotationsRepository;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.apps.util.ReaderUtils;
import com.amazon.kindle.content.journal.JournalingService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.restricted.webservices.whispersync.v1.WhisperSyncV1;
import com.amazon.kindlejournallib.annotation.AnnotationAction;
import com.amazon.kindlejournallib.annotation.AudibleBookmarkAnnotation;
import com.amazon.kindlejournallib.annotation.AudibleNoteAnnotation;
import com.amazon.kindlejournallib.annotation.BaseAnnotation;
import com.amazon.kindlejournallib.annotation.ContentReference;
import com.amazon.kindlejournallib.annotation.LastPageHeardAnnotation;
import com.amazon.kindlejournallib.annotation.Position;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for managing Audible Annotations data.
 */
public class AudibleAnnotationsManager
{
    private static final Log LOG = Log.getLogger(AudibleAnnotationsManager.class.getSimpleName());

    // LOG MESSAGE CONSTANTS
    private static final LogMessage JOURNALED_ANNOTATION_MSG =
            new LogMessage("journaledAnnotation", new String[] { "annotType", "asin", "position", "action" });
    private static final LogMessage UNSUPPORTED_ANNOTATION_TYPE_MSG =
            new LogMessage("unsupportedAnnotationType", new String[] { "type" });
    private static final LogMessage JOURNALING_SERVICE_EXCEPTION_MSG =
            new LogMessage("journalingServiceException", new String[] { "type", "position" });
    private static final LogMessage INVALID_LPH_PARAM_MSG =
            new LogMessage("invalidLPHParam", new String[]{"lph"});
    private static final LogMessage NULL_NOTE_IN_BOOKMARK_MSG =
            new LogMessage("nullNoteInBookmark", new String[]{"bookmark"});

    // Other Constants
    private static final String JOURNALING_SERVICE_NULL_MSG = "Dependency:journalingService is null";
    private static final String AUDIBLE_AUDIO_PLAYER_NULL_MSG = "Dependency:audibleAudioPlayer is null";
    private static final String WHISPER_SYNC_NULL_MSG = "Dependency:whisperSyncV1 is null";
    private static final String REPOSITORY_FAILURE_MSG = "Failure in AudibleAnnotationsRepository";
    private static final String NULL_BOOKMARK_MSG = "null bookmark";
    /**
     * Provider id stamped on every ContentReference this class builds.
     */
    private static final String PROVIDER_ID = "AUDI";
    /**
     * Property key under which a bookmark's note text travels in journal entries.
     */
    protected static final String NOTE_KEY = "note";

    /**
     * All five collaborators are final and set once by a constructor; the shared instance looks
     * them up from the framework, while the package-private constructor takes them as given.
     */
    private final IAudibleAnnotationsRepository annotationsRepository;
    private final JournalingService journalingService;
    private final WhisperSyncV1 whisperSyncService;
    private final AudibleAudioPlayer audioPlayer;
    private final MetricsUtils metrics;

    /**
     * Holder idiom: the JVM initializes INSTANCE on the first getInstance call, once and
     * thread-safely, so the service lookups happen on first use rather than when the outer class
     * loads.
     */
    private static class InstanceHolder {
        private static final AudibleAnnotationsManager INSTANCE = new AudibleAnnotationsManager();
    }

    /**
     * Looks up the journaling service, audio player and sync service in that order and throws on
     * the first missing one after logging and counting it. A throw here fails the holder's class
     * initialization, so later getInstance calls get NoClassDefFoundError instead of a retry.
     */
    private AudibleAnnotationsManager()
    {
        annotationsRepository = AudibleAnnotationsRepository.getInstance();
        metrics = MetricsUtils.getInstance();

        journalingService = (JournalingService) Framework.getService(JournalingService.class);
        if (journalingService == null){
            LOG.error(JOURNALING_SERVICE_NULL_MSG);
            metrics.logEvent("Annotations", "JournalingServiceNull");
            throw new RuntimeException(JOURNALING_SERVICE_NULL_MSG);
        }

        audioPlayer = (AudibleAudioPlayer) Framework.getService(AudibleAudioPlayer.class);
        if (audioPlayer == null){
            LOG.error(AUDIBLE_AUDIO_PLAYER_NULL_MSG);
            metrics.logEvent("Annotations", "AudibleAudioPlayerNull");
            throw new RuntimeException(AUDIBLE_AUDIO_PLAYER_NULL_MSG);
        }

        whisperSyncService = (WhisperSyncV1) Framework.getService(WhisperSyncV1.class);
        if (whisperSyncService == null) {
            LOG.error(WHISPER_SYNC_NULL_MSG);
            metrics.logEvent("Annotations", "WhsiperSyncV1Null");
            throw new RuntimeException(WHISPER_SYNC_NULL_MSG);
        }
    }

    /**
     * Package-private constructor that stores the given collaborators without null checks and
     * bypasses the shared instance.
     */
    AudibleAnnotationsManager(IAudibleAnnotationsRepository annotationsRepository,
                                        JournalingService journalingService,
                                        AudibleAudioPlayer audioPlayer,
                                        WhisperSyncV1 whisperSyncService,
                                        MetricsUtils metricsUtils)
    {
        this.annotationsRepository = annotationsRepository;
        this.journalingService = journalingService;
        this.whisperSyncService = whisperSyncService;
        this.audioPlayer = audioPlayer;
        this.metrics = metricsUtils;
    }

    public static AudibleAnnotationsManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Saves a LPH bookmark.
     *
     * @param bookmark                the last page heard bookmark
     * @param writeToJournal          should save to the journal or not
     * @param uploadJournal           should upload to server or not
     */
    public void saveLocalLph(final AudibleLPH bookmark, final boolean writeToJournal,
                             final boolean uploadJournal)
    {
        // Always save the lph to local db
        if (bookmark == null) {
            // A null bookmark is logged and counted, then ignored; no exception reaches the
            // caller.
            LOG.logError(INVALID_LPH_PARAM_MSG, new String[] { String.valueOf(bookmark) }, "nullAudibleLPH");
            metrics.logEvent("Annotations", "LPH:InvalidLphParam");
            return;
        }

        // Only LOCAL_LPH entries are accepted; any other annotation type returns without saving or
        // journaling.
        if (!bookmark.getAnnotationType().equals(AnnotationType.LOCAL_LPH)) {
            LOG.logError(INVALID_LPH_PARAM_MSG, new String[] { String.valueOf(bookmark) }, "invalidLPH");
            metrics.logEventWithAsin("Annotations", "LPH:NotLocal", bookmark.getAsin());
            return;
        }

        // A repository failure returns early, so no LPH entry is journaled for a position the
        // local store did not keep.
        try {
            annotationsRepository.saveLph(bookmark);
        } catch (AnnotationsRepoException repoException) {
            LOG.error(REPOSITORY_FAILURE_MSG, repoException);
            return;
        }

        // Save to journal if requested
        AudibleSdkUtil.logDebug(LOG,
                String.format("WriteToJournal flag passed: %s, uploadJournal flag passed: %s", writeToJournal,
                        uploadJournal));
        // The upload call sits inside this branch, so uploadJournal=true has no effect when
        // writeToJournal is false; the entry is LAST_PAGE_HEARD ADD at the start position with no
        // properties.
        if( writeToJournal ) {
            journalAnnotation(BaseAnnotation.AnnotationType.LAST_PAGE_HEARD, AnnotationAction.ADD,
                    (int) bookmark.getStartPosition(), bookmark.getLastUpdatedDate(), Collections.<String, String>emptyMap());
            // upload the journal
            uploadJournal(uploadJournal);
        }
    }

    /**
     * Adds an Audible bookmark to the bookmarks repository.
     *
     * @param bookmark                the bookmark to be added
     * @param uploadJournal           should upload to server or not
    */
    public void addBookmark(final AudibleBookmark bookmark, final boolean uploadJournal)
    {
        // Null input returns quietly after a metric, as in the other bookmark methods.
        if (bookmark == null) {
            LOG.error(NULL_BOOKMARK_MSG);
            metrics.logEvent("Annotations", "Bookmark:Null");
            return;
        }

        // Save to local storage
        try {
            annotationsRepository.addBookmark(bookmark);
        } catch (AnnotationsRepoException repoException) {
            LOG.error(REPOSITORY_FAILURE_MSG, repoException);
            return;
        }

        // Save to Journal
        Map<String,String> properties = new HashMap<String, String>();
        // With a non-empty note the journal gets a note ADD then a bookmark ADD sharing one
        // properties map; without one only the bookmark ADD is written, with an empty map. For
        // example a bookmark at 3600 with note "intro" yields AUDIBLE_NOTE and AUDIBLE_BOOKMARK
        // entries at 3600, each carrying note=intro.
        if(!StringUtils.isNullOrEmpty(bookmark.getNote())) {
            properties.put(NOTE_KEY, bookmark.getNote());
            journalAnnotation(BaseAnnotation.AnnotationType.AUDIBLE_NOTE, AnnotationAction.ADD, (int) bookmark.getStartPosition(),
                    bookmark.getLastUpdatedDate(), properties);
        }
        journalAnnotation(BaseAnnotation.AnnotationType.AUDIBLE_BOOKMARK, AnnotationAction.ADD, (int) bookmark.getStartPosition(),
                bookmark.getLastUpdatedDate(), properties);

        uploadJournal(uploadJournal);
    }

    /**
     * Updates an Audible bookmark in the bookmarks repository.
     *
     * @param bookmark                the bookmark to add
     * @param uploadJournal           should upload to server or not
     */
    public void updateBookmark(final AudibleBookmark bookmark, final boolean uploadJournal)
    {
        // ADD becomes the action of the note entry in applyBookmarkAction; the bookmark entry
        // there is always journaled as MODIFY.
        applyBookmarkAction(bookmark, AnnotationAction.ADD, uploadJournal);
    }

    /**
     * Restore a deleted Audible bookmark in the bookmarks repository.
     *
     * @param bookmark                the bookmark to add
     * @param uploadJournal           should upload to server or not
     */
    public void restoreBookmark(final AudibleBookmark bookmark, final boolean uploadJournal)
    {
        // MODIFY is the note entry's action; the repository call is the same updateBookmark used
        // by the other two wrappers.
        applyBookmarkAction(bookmark, AnnotationAction.MODIFY, uploadJournal);
    }

    /**
     * Deletes an Audible bookmark from the bookmarks repository.
     *
     * @param bookmark                the bookmark to delete
     * @param uploadJournal           should upload to server or not
     */
    public void deleteBookmark(final AudibleBookmark bookmark, final boolean uploadJournal)
    {
        // DELETE here still goes through the repository's updateBookmark; removeBookmarkAt is the
        // path that calls deleteBookmark.
        applyBookmarkAction(bookmark, AnnotationAction.DELETE, uploadJournal);
    }

    /**
     * Applies a specific action on an Audible bookmark.
     */
    private void applyBookmarkAction(final AudibleBookmark bookmark, final AnnotationAction action,
                                        final boolean uploadJournal)
    {
        // Sanity checks
        if (bookmark == null) {
            // Shared by update, restore and delete; a null bookmark is rejected before anything
            // else.
            LOG.error(NULL_BOOKMARK_MSG);
            metrics.logEvent("Annotations", "Bookmark:Null");
            return;
        }
        // Every action but DELETE needs a non-empty note, so updating or restoring a note-less
        // bookmark is refused and counted, while a delete may carry no note.
        if (!action.equals(AnnotationAction.DELETE) && StringUtils.isNullOrEmpty(bookmark.getNote())) {
            LOG.logError(NULL_NOTE_IN_BOOKMARK_MSG, new String[] { String.valueOf(bookmark) }, "nullNoteInBookmark");
            metrics.logEventWithAsin("Annotations", "Bookmark:NullNote", bookmark.getAsin());
            return;
        }

        // Update in local repository
        try {
            annotationsRepository.updateBookmark(bookmark);
        } catch (AnnotationsRepoException repoException) {
            LOG.error(REPOSITORY_FAILURE_MSG, repoException);
            return;
        }

        // Save to Journal
        Map<String,String> properties = new HashMap<String, String>();
        // Unlike addBookmark, the note entry below is journaled unconditionally; a DELETE without
        // a note sends it with an empty properties map.
        if(!StringUtils.isNullOrEmpty(bookmark.getNote())) {
            properties.put(NOTE_KEY, bookmark.getNote());
        }
        journalAnnotation(BaseAnnotation.AnnotationType.AUDIBLE_NOTE, action, (int) bookmark.getStartPosition(),
                bookmark.getLastUpdatedDate(), properties);
        // The bookmark entry is MODIFY whatever the action, so a delete is journaled as a note
        // DELETE plus a bookmark MODIFY.
        journalAnnotation(BaseAnnotation.AnnotationType.AUDIBLE_BOOKMARK, AnnotationAction.MODIFY, (int) bookmark.getStartPosition(),
                bookmark.getLastUpdatedDate(), properties);

        uploadJournal(uploadJournal);
    }

    /**
     * Removes an Audible bookmark at a certain position from the bookmarks repository. Sends remove event to the
     * Journal.
     *
     * @param bookmark                the bookmark to be removed.
     * @param uploadJournal           should upload to server or not
     */
    public void removeBookmarkAt(final AudibleBookmark bookmark, final boolean uploadJournal)
    {
        if (bookmark == null) {
            LOG.error(NULL_BOOKMARK_MSG);
            metrics.logEvent("Annotations", "Bookmark:Null");
            return;
        }

        // Delete from local storage
        try {
            // Removal is keyed only by asin and start position.
            annotationsRepository.deleteBookmark(bookmark.getAsin(), bookmark.getStartPosition());
        } catch (AnnotationsRepoException repoException) {
            LOG.error(REPOSITORY_FAILURE_MSG, repoException);
            return;
        }

        // Save to Journal
        Map<String,String> properties = new HashMap<String, String>();
        // The note DELETE is journaled only when a note exists, and the bookmark DELETE follows in
        // every case.
        if(!StringUtils.isNullOrEmpty(bookmark.getNote())) {
            properties.put(NOTE_KEY, bookmark.getNote());
            journalAnnotation(BaseAnnotation.AnnotationType.AUDIBLE_NOTE, AnnotationAction.DELETE, (int) bookmark.getStartPosition(),
                    bookmark.getLastUpdatedDate(), properties);
        }
        journalAnnotation(BaseAnnotation.AnnotationType.AUDIBLE_BOOKMARK, AnnotationAction.DELETE, (int) bookmark.getStartPosition(),
                bookmark.getLastUpdatedDate(), properties);

        uploadJournal(uploadJournal);
    }

    // === Journaling Utility Methods === //

    /**
     * Creates an Annotation of supported type and journals it.
     *
     * @param type annotation type
     * @param action annotation action
     * @param position position where annotation happens
     * @param lastUpdatedDate lastUpdatedDate
     * @param properties dictionary of properties
     */
    private void journalAnnotation(final BaseAnnotation.AnnotationType type,
                                   final AnnotationAction action, final int position, final Date lastUpdatedDate,
                                   final Map<String, String> properties)
    {
        // Create ContentReference object, checking for the ContentReference values
        final ContentReference contentReference = getContentReference();
        // With no selected title there is no ContentReference, so the entry is dropped with a
        // warning; callers still go on to upload because this method reports nothing back.
        if(contentReference == null) {
            LOG.warning("journalAnnotation: getContentReference returned null");
            return;
        }

        // Create the journaling library Annotation object
        final BaseAnnotation annotation = createAnnotation(type, contentReference, lastUpdatedDate, action, position,
                properties);

        // createAnnotation runs before this try, so its IllegalArgumentException for an unknown
        // type reaches the caller, while anything the journaling service throws, Errors included,
        // is caught below and only logged and counted.
        try {
            // Call the journaling service
            journalingService.journal(annotation);

            // The guard skips building the argument array when debug logging is off.
            if (Log.isDebugEnabled()) {
                LOG.logDebug(JOURNALED_ANNOTATION_MSG,
                        new String[] { type.toString(), contentReference.getAsin(), String.valueOf(position),
                                action.toString() },
                        "journaled annotation");
            }
            metrics.logEventWithAsin("Journal", "JournalAnnotationSuccess", contentReference.getAsin());

        } catch (final Throwable e) {
            // Catch any io or runtime exceptions that journaling service might throw
            LOG.logException(JOURNALING_SERVICE_EXCEPTION_MSG,
                    new String[] { type.toString(), String.valueOf(position) },
                    "Exception from JournalingService", e);
            metrics.logEventWithAsin("Journal", "JournalServiceError", contentReference.getAsin());
        }
    }

    /**
     * Chooses the annotation class by type and builds a Position whose first argument is always
     * the position: LPH repeats it in the first three slots, a note in the first two, a bookmark
     * only in the first. For 3600, LPH gets (3600, 3600, 3600, null…) and a note gets (3600, 3600,
     * null…). Any other type is logged and rejected.
     */
    private BaseAnnotation createAnnotation(final BaseAnnotation.AnnotationType type,
                                            final ContentReference contentReference, final Date lastUpdatedDate,
                                            final AnnotationAction action, final int position,
                                            final Map<String, String> properties)
    {
        if (BaseAnnotation.AnnotationType.LAST_PAGE_HEARD.equals(type)) {
            Position journalPosition = new Position(position, position, position, null, null, null, null, null);
            return new LastPageHeardAnnotation(contentReference, lastUpdatedDate, action, properties,
                    journalPosition);
        }
        else if (BaseAnnotation.AnnotationType.AUDIBLE_BOOKMARK.equals(type)) {
            Position journalPosition = new Position(position, null, null, null, null, null, null, null);
            return new AudibleBookmarkAnnotation(contentReference, lastUpdatedDate, action, properties,
                    journalPosition);
        }
        else if (BaseAnnotation.AnnotationType.AUDIBLE_NOTE.equals(type)) {
            Position journalPosition = new Position(position, position, null, null, null, null, null, null);
            return new AudibleNoteAnnotation(contentReference, lastUpdatedDate, action, properties, journalPosition);
        }

        LOG.logError(UNSUPPORTED_ANNOTATION_TYPE_MSG, new String[]{type.toString()}, "unsupportedAnnotationType");
        metrics.logEventWithAsin("Journal", "UnsupportedAnnotationType", contentReference.getAsin());
        throw new IllegalArgumentException("Unsupported annotation type");
    }

    /**
     * Returns the ContentReference object for the title selected in the audio player.
     *
     * @return An instance of ContentReference
     */
    private ContentReference getContentReference()
    {
        // Built from the player's metadata on each call, so entries belong to whatever title is
        // loaded at that moment; missing metadata or an empty asin yields null.
        if(audioPlayer.getMetadata() == null) {
            LOG.warning("getContentReference: No title is selected in Audio player");
            return null;
        }
        final String asin = audioPlayer.getMetadata().getAsin();
        if(StringUtils.isNullOrEmpty(asin)) {
            LOG.warning("getContentReference: No title asin is selected in Audio player");
            return null;
        }
        final int version = audioPlayer.getMetadata().getCodecVersion();
        final String format = audioPlayer.getMetadata().getFormatName();

        // The revision comes from getDefaultVersion, and the format name is mapped through
        // ContentReference.Format.fromString.
        final String revision = AudibleSdkUtil.getDefaultVersion();
        return new ContentReference(asin, PROVIDER_ID, revision, ContentReference.Format.fromString(format), version);
    }

    /**
     * @return True if Digital Annotations Upload is enabled
     */
    boolean isUploadJournalEnabled() {
        // Reads the journal upload setting on each call, so a change to it applies from the next
        // upload request.
        return ReaderUtils.isJournalUploadEnabled();
    }

    /**
     * Uploads the annotations journal.
     *
     * @param uploadJournal If journal should be uploaded
     */
    private void uploadJournal(final boolean uploadJournal)
    {
        // false does nothing; true schedules an upload only when the setting allows it, otherwise
        // it records UploadJournalSkipped.
        if(uploadJournal) {
            if (!isUploadJournalEnabled()) {
                AudibleSdkUtil.logDebug(LOG, "uploadJournal: journal upload is disabled in settings.");
                metrics.logEvent("Journal", "UploadJournalSkipped");
                return;
            }
            // Scheduled even when the journal calls before it were skipped or failed, since
            // journalAnnotation returns no status.
            whisperSyncService.scheduleJournalUpload();
            metrics.logEvent("Journal", "UploadJournalScheduled");
        }
    }
}
