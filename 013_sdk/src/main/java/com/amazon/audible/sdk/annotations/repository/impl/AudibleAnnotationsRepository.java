/*
 * Stores bookmarks and LPH entries in one ANNOTATIONS table, one row per annotation told apart by
 * its TYPE column, and rebuilds them with index-based row mappers. Bookmark lists are saved by
 * merging with the stored ones, deleting all bookmark rows of the ASIN and inserting the result;
 * an LPH is saved by deleting its ASIN-and-type row and inserting a new one. The interface's write
 * methods are synchronized on the shared instance. Each database failure is logged, recorded as an
 * AnnotationsDB metric with the ASIN and rethrown as AnnotationsRepoException, and local LPH
 * changes also dispatch a LOCAL_LPH_CHANGED event.
 */
package com.amazon.audible.sdk.annotations.repository.impl;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.AnnotationsRepoException;
import com.amazon.audible.sdk.annotations.repository.IAudibleAnnotationsRepository;
import com.amazon.audible.sdk.database.AudibleDatabase;
import com.amazon.audible.sdk.database.DatabaseException;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.database.Stmt;
import com.amazon.kindle.restricted.runtime.Framework;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class AudibleAnnotationsRepository implements IAudibleAnnotationsRepository {

    private static final Log LOG = Log.getLogger(AudibleAnnotationsRepository.class.getSimpleName());

    private static final LogMessage BOOKMARK_DB_ERROR =
            new LogMessage("Error during bookmarks db operation", new String[]{"operation"});

    private static final LogMessage LPH_DB_ERROR =
            new LogMessage("Error lph db operation", new String[]{"operation", "lphType"});

    private static final LogMessage DB_OPERATION_SUCCESSFUL =
            new LogMessage("DBOperationSuccessful", new String[]{"msg", "asin", "position", "note"});

    /**
     * SELECT * relies on the table's column order, because the mappers read by index: 0 ASIN, 1
     * start, 2 end, 3 creation ms, 4 last-updated ms, 5 bookmark note or LPH synced flag, 6 LPH
     * note, 7 LPH version, 8 type.
     */
    private static final String SELECT_ANNOTATIONS_SQL =
            "SELECT * FROM ANNOTATIONS WHERE ASIN = ? AND TYPE = ?";

    /**
     * Positional insert with no column list, so every argument array must keep the nine-slot order
     * above.
     */
    private static final String INSERT_ANNOTATION_SQL =
            "INSERT INTO ANNOTATIONS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String UPDATE_BOOKMARK_SQL =
            "UPDATE ANNOTATIONS "
                    + "SET LAST_UPDATED_DATE = ?, NOTES = ? WHERE ASIN = ? AND TYPE = ? AND START_POS_MS = ?";

    private static final String DELETE_BOOKMARK_SQL =
            "DELETE FROM ANNOTATIONS WHERE ASIN = ? AND TYPE = ? AND START_POS_MS = ?";

    private static final String DELETE_BY_ASIN_AND_TYPE_SQL =
            "DELETE FROM ANNOTATIONS WHERE ASIN = ? AND TYPE = ?";

    private static final String DELETE_BY_ASIN_AND_TYPE_ALT_SQL =
            "DELETE FROM ANNOTATIONS WHERE ASIN = ? AND TYPE = ?";

    /**
     * Written to the synced slot only for a synced LPH; an unsynced or unknown state is stored as
     * SQL null and read back as false.
     */
    private static final String TRUE_FLAG = "Y";

    private final AudibleDatabase database;
    private final AudibleBookmarksMergeUtil mergeUtil;
    private final MetricsUtils metrics;
    private final AudibleNotificationService notificationService;

    private static final class SingletonHolder {
        private static AudibleAnnotationsRepository instance = new AudibleAnnotationsRepository();
    }

    public static AudibleAnnotationsRepository getInstance() {
        return SingletonHolder.instance;
    }

    private AudibleAnnotationsRepository() {
        this(
                AudibleDatabase.getInstance(),
                new AudibleBookmarksMergeUtil(),
                MetricsUtils.getInstance(),
                Framework.getService(AudibleNotificationService.class)
        );
    }

    /**
     * Package-private so a caller in this package can supply its own database, merge util, metrics
     * and notification service; the notification service may be null, in which case event dispatch
     * is skipped.
     */
    AudibleAnnotationsRepository(AudibleDatabase database,
                                 AudibleBookmarksMergeUtil mergeUtil,
                                 MetricsUtils metrics,
                                 AudibleNotificationService notificationService) {

        this.database = database;
        this.mergeUtil = mergeUtil;
        this.metrics = metrics;
        this.notificationService = notificationService;
    }

    @Override
    public List<AudibleBookmark> getBookmarks(String asin) throws AnnotationsRepoException {
        try {
            // Any exception, including a cast or unboxing failure inside mapBookmark, is caught
            // and rethrown wrapped after the GetError metric.
            final List<AudibleBookmark> result = this.database.query2(SELECT_ANNOTATIONS_SQL, this::mapBookmark, asin, AnnotationType.BOOKMARK.name());
            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"bookmarks loaded", asin, null, null}, "Bookmarks loaded");
            return result;
        } catch (Exception e) {
            LOG.error(BOOKMARK_DB_ERROR, new String[]{"get"}, "Error loading bookmark(s) from db", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "Bookmark:GetError", asin);
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public synchronized void saveBookmarks(String asin, List<AudibleBookmark> bookmarks) throws AnnotationsRepoException {
        // This read runs outside the try, so a load failure surfaces as getBookmarks' GetError
        // metric and exception, not as a SaveError.
        List<AudibleBookmark> currentBookmarks = getBookmarks(asin);
        // The merge keeps only positions present in the incoming list, taking the entry with the
        // later last-updated date where both lists share a position, so stored bookmarks at other
        // positions are dropped. A null or empty incoming list yields null, so the delete below
        // removes every stored bookmark and nothing is inserted. Example: stored {1000 updated at
        // t2, 5000} and incoming {1000 updated at t1, 9000}, with t1 before t2, gives {stored
        // 1000, 9000}.
        List<AudibleBookmark> mergedBookmarks = this.mergeUtil.mergeBookmarks(currentBookmarks, bookmarks);
        try {
            // Clears every bookmark row of the ASIN before reinserting the merged set; holding
            // this instance's lock keeps its other synchronized writers out between the two steps.
            deleteBookmarks(asin);

            if (mergedBookmarks != null && !mergedBookmarks.isEmpty()) {
                List<Object[]> mergedBookmarksArgs = new ArrayList<>();
                mergedBookmarksArgs.addAll(mergedBookmarks.stream().map(this::toBookmarkArgs).collect(Collectors.toList()));
                this.database.executeBatch(INSERT_ANNOTATION_SQL, mergedBookmarksArgs);
            }

            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"bookmarks updated", asin, null, null}, "Bookmarks updated");
        } catch (DatabaseException e) {
            LOG.error(BOOKMARK_DB_ERROR, new String[]{"saveOrUpdate"}, "Error saving bookmark(s) to db", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "Bookmark:SaveError", asin);
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public synchronized void addBookmark(AudibleBookmark bookmark) throws AnnotationsRepoException {
        try {
            this.database.executeStatement(INSERT_ANNOTATION_SQL, toBookmarkArgs(bookmark));
            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"bookmark added",
                    bookmark.getAsin(), String.valueOf(bookmark.getStartPosition()), bookmark.getNote()}, "Bookmark added");
        } catch (DatabaseException e) {
            LOG.error(BOOKMARK_DB_ERROR, new String[]{"add"}, "Error saving bookmark(s) to db", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "Bookmark:AddError", bookmark.getAsin());
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public synchronized void updateBookmark(AudibleBookmark bookmark) throws AnnotationsRepoException {
        try {
            // Selects the row by ASIN, type and start position and changes only its last-updated
            // date and note; with no matching row the statement updates nothing.
            this.database.executeStatement(UPDATE_BOOKMARK_SQL, toBookmarkUpdateArgs(bookmark));
            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"bookmark updated",
                    bookmark.getAsin(), String.valueOf(bookmark.getStartPosition()), bookmark.getNote()}, "Bookmark added");
        } catch (DatabaseException e) {
            LOG.error(BOOKMARK_DB_ERROR, new String[]{"update"}, "Error updating the bookmark", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "Bookmarks:UpdateError", bookmark.getAsin());
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public synchronized void deleteBookmark(String asin, long startPositionMs) throws AnnotationsRepoException {
        try {
            // Removes each bookmark row of this ASIN at exactly this position; LPH rows stay
            // because the type is fixed to BOOKMARK.
            this.database.executeStatement(DELETE_BOOKMARK_SQL, asin, AnnotationType.BOOKMARK.name(), startPositionMs);
            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"bookmark deleted",
                    asin, String.valueOf(startPositionMs), null}, "Bookmark deleted");
        } catch (DatabaseException e) {
            LOG.error(BOOKMARK_DB_ERROR, new String[]{"delete"}, "Error deleting the bookmark", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "Bookmark:DeleteError", asin);
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public AudibleLPH getLph(String asin, AnnotationType type) throws AnnotationsRepoException {
        // Runs outside the try, so a null or non-LPH type throws before any query, without logging
        // or a metric.
        validateLphType(type);
        try {
            List<AudibleLPH> result = this.database.query2(SELECT_ANNOTATIONS_SQL, stmt -> mapLph(stmt, type), asin, type.name());
            if (result == null || result.isEmpty()) {
                return null;
            }
            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"lph loaded",
                    asin, null, null}, "Bookmark loaded");

            // Only the first row is returned; saveLph keeps one row per ASIN and type by deleting
            // before it inserts.
            return result.get(0);
        }  catch (Exception e) {
            LOG.error(LPH_DB_ERROR, new String[]{"get", type.name()}, "Error loading LPH from db", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "LPH:GetError", asin);
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public synchronized void saveLph(AudibleLPH lph) throws AnnotationsRepoException {
        try {
            // A null synced state means unknown, so the stored LPH's state is carried over rather
            // than written as unsynced. Example: a new local LPH built without a synced value,
            // saved over a stored row flagged Y, keeps the flag Y.
            if (lph.getSynced() == null) {
                // A failure here propagates as getLph's own exception with its GetError metric,
                // because the catch below handles only DatabaseException.
                AudibleLPH currentLph = getLph(lph.getAsin(), lph.getAnnotationType());
                if (currentLph != null && currentLph.getSynced() != null) {
                    lph.setSynced(currentLph.getSynced());
                }
            }
            deleteLphRow(lph.getAsin(), lph.getAnnotationType());

            this.database.executeStatement(INSERT_ANNOTATION_SQL, toLphArgs(lph));
            LOG.info("LPH updated");
            // Only local LPH saves notify listeners; remote saves dispatch nothing.
            if (AnnotationType.LOCAL_LPH == lph.getAnnotationType() && this.notificationService != null) {
                this.notificationService.dispatchEvent(new NotificationEvent(EventType.LOCAL_LPH_CHANGED, lph.getAsin()));
            }
        } catch (DatabaseException e) {
            LOG.error(LPH_DB_ERROR, new String[]{"saveOrUpdate", lph.getAnnotationType().name()}, "Error saving LPH to db", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "LPH:SaveError", lph.getAsin());
            throw new AnnotationsRepoException(e);
        }
    }

    @Override
    public synchronized void deleteLph(String asin, AnnotationType type) throws AnnotationsRepoException {
        validateLphType(type);
        try {
            deleteLphRow(asin, type);
            AudibleSdkUtil.logInfo(LOG, DB_OPERATION_SUCCESSFUL, new String[]{"lph deleted",
                    asin, null, null}, "LPH deleted");
            if (AnnotationType.LOCAL_LPH == type && this.notificationService != null) {
                this.notificationService.dispatchEvent(new NotificationEvent(EventType.LOCAL_LPH_CHANGED, asin));
            }
        } catch (DatabaseException e) {
            LOG.error(LPH_DB_ERROR, new String[]{"delete", type.name()}, "Error deleting LPH from db", e);
            this.metrics.logEventWithAsin("AnnotationsDB", "LPH:DeleteError", asin);
            throw new AnnotationsRepoException(e);
        }
    }

    /**
     * Builds a bookmark from a row by index, skipping column 2 because a bookmark's end equals its
     * start; a SQL null in a numeric column makes the Long unboxing throw.
     */
    private AudibleBookmark mapBookmark(Stmt stmt) throws Exception {
        String asin = (String) stmt.column(0);
        long startPositionMs = (Long) stmt.column(1);
        Date creationDate = new Date((Long) stmt.column(3));
        Date updateDate = new Date((Long) stmt.column(4));
        String note = (String) stmt.column(5);

        return new AudibleBookmark(asin, startPositionMs, note, creationDate, updateDate);
    }

    /**
     * Index 5 carries the note, and the LPH-only slots 6 and 7 stay null; dates are stored as
     * epoch milliseconds.
     */
    private Object[] toBookmarkArgs(AudibleBookmark bookmark) {
        return new Object[]{
                bookmark.getAsin(),
                bookmark.getStartPosition(),
                bookmark.getEndPosition(),
                bookmark.getCreationDate().getTime(),
                bookmark.getLastUpdatedDate().getTime(),
                bookmark.getNote(),
                null,
                null,
                AnnotationType.BOOKMARK.name()
        };
    }

    /**
     * Order matches UPDATE_BOOKMARK_SQL's placeholders: last-updated ms and note to set, then
     * ASIN, type and position to select the row.
     */
    private Object[] toBookmarkUpdateArgs(AudibleBookmark bookmark) {
        return new Object[]{
                bookmark.getLastUpdatedDate().getTime(),
                bookmark.getNote(),
                bookmark.getAsin(),
                AnnotationType.BOOKMARK.name(),
                bookmark.getStartPosition()
        };
    }

    /**
     * Public and not synchronized, unlike the interface's write methods; it removes every bookmark
     * row of the ASIN and throws the raw DatabaseException without logging or a metric.
     */
    public void deleteBookmarks(String asin) throws DatabaseException {
        this.database.executeStatement(DELETE_BY_ASIN_AND_TYPE_SQL, asin, AnnotationType.BOOKMARK.name());
    }


    /**
     * Reads the LPH layout: index 5 is the synced flag, where only Y maps to true, index 6 the
     * note and index 7 the version, which must be non-null or unboxing throws. Index 4 is not read
     * because an LPH reports its creation date as its last update.
     */
    private AudibleLPH mapLph(Stmt stmt, AnnotationType type) throws Exception {
        String asin = (String) stmt.column(0);
        long startPositionMs = (Long) stmt.column(1);
        Date creationDate = new Date((Long) stmt.column(3));
        String synced = (String) stmt.column(5);
        String note = (String) stmt.column(6);
        long version = (Long) stmt.column(7);

        AudibleLPH lph = new AudibleLPH(asin, startPositionMs, creationDate, TRUE_FLAG.equals(synced), type);
        lph.setNote(note);
        lph.setVersion(version);
        return lph;
    }

    /**
     * Deletes by ASIN and the given type; callers only pass LPH types, checked by validateLphType
     * or guaranteed by the AudibleLPH constructor, so bookmark rows stay.
     */
    private void deleteLphRow(String asin, AnnotationType type) throws DatabaseException {
        this.database.executeStatement(DELETE_BY_ASIN_AND_TYPE_ALT_SQL, asin, type.name());
    }

    /**
     * Same nine slots as a bookmark row, but slot 5 holds Y only when synced is true and null
     * otherwise, followed by the note and version; the last-updated slot repeats the creation
     * time.
     */
    private Object[] toLphArgs(AudibleLPH lph) {
        return new Object[] {
                lph.getAsin(),
                lph.getStartPosition(),
                lph.getEndPosition(),
                lph.getCreationDate().getTime(),
                lph.getLastUpdatedDate().getTime(),
                (lph.getSynced() != null && lph.getSynced()) ? TRUE_FLAG : null,
                lph.getNote(),
                lph.getVersion(),
                lph.getAnnotationType().name()
        };
    }

    /**
     * Throws the repository's unchecked exception directly, so callers see the same type as for
     * database failures.
     */
    private void validateLphType(AnnotationType type) {
        if (type == null || (!type.equals(AnnotationType.LOCAL_LPH) && !type.equals(AnnotationType.REMOTE_LPH))) {
            throw new AnnotationsRepoException("Allowed lph types: LOCAL_LPH or REMOTE_LPH");
        }
    }
}
