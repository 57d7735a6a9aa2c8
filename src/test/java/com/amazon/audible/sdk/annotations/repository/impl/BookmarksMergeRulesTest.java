/*
 * Checks AudibleBookmarksMergeUtil.mergeBookmarks, which takes the local list first and the server
 * list second. Bookmarks are matched by position. Within a match, the one with the later update
 * date wins, and the server's wins a tie. Only positions present on the server survive.
 */
package com.amazon.audible.sdk.annotations.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class BookmarksMergeRulesTest {
    private final AudibleBookmarksMergeUtil merge = new AudibleBookmarksMergeUtil();

    private static AudibleBookmark bookmark(long position, String note, long updated) {
        // All bookmarks share one ASIN and a creation date of 0, so only position, note and update
        // time differ between them.
        return new AudibleBookmark("B00MERGE", position, note, new Date(0), new Date(updated));
    }

    private static List<AudibleBookmark> list(AudibleBookmark... bookmarks) {
        return Arrays.asList(bookmarks);
    }

    @Test
    public void atTheSamePositionTheServersBookmarkWinsATie() {
        AudibleBookmark local = bookmark(1000, "local", 5);
        AudibleBookmark server = bookmark(1000, "server", 5);
        // Equal update times of 5 give the server's copy.
        assertEquals(list(server), merge.mergeBookmarks(list(local), list(server)));
    }

    @Test
    public void aNewerLocalNoteWins() {
        AudibleBookmark older = bookmark(1000, "older", 5);
        AudibleBookmark newer = bookmark(1000, "newer", 9);
        // The local bookmark, updated at 9, beats the server's, updated at 5.
        assertEquals(list(newer), merge.mergeBookmarks(list(newer), list(older)));
    }

    @Test
    public void onlyTheServersPositionsAreKept() {
        AudibleBookmark localOnly = bookmark(1000, "deleted on the server", 9);
        AudibleBookmark serverOnly = bookmark(2000, "deleted here", 5);
        // The local-only 1000 ms bookmark is dropped even though its update time, 9, is later.
        assertEquals(list(serverOnly), merge.mergeBookmarks(list(localOnly), list(serverOnly)));
        // A null local list returns the server's list.
        assertEquals(list(serverOnly), merge.mergeBookmarks(null, list(serverOnly)));
        // An empty server list returns null, not an empty list and not the local one.
        assertNull(merge.mergeBookmarks(list(localOnly), Collections.<AudibleBookmark>emptyList()));
    }
}
