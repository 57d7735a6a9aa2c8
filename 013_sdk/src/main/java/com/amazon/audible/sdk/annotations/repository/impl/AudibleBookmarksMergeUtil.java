package com.amazon.audible.sdk.annotations.repository.impl;

import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges local/remote bookmark lists. The behavior is:
 * <br/>
 * -  Bookmarks are merged based on position in content.
 * <br/>
 * -  Bookmarks with the same position are resolved based on the last updated timestamp
 */
public class AudibleBookmarksMergeUtil {
    /**
     * Merges 2 list of bookmarks into 1. Only positions present in `secondList` are kept;
     * conflicts are resolved by the last updated date.
     *
     * @param firstList of Audible Bookmarks to be used for merge
     * @param secondList of Audible Bookmarks to be used for merge
     *
     * @return Resulting (merged) list of Audible Bookmarks
     */
    public List<AudibleBookmark> mergeBookmarks(List<AudibleBookmark> firstList, List<AudibleBookmark> secondList) {
        // A null or empty second list yields null, not the first list. When the first list is
        // empty, the second list itself is returned.
        if (secondList == null || secondList.isEmpty()) {
            //No data to update the first list
            return null;
        } else if (firstList == null || firstList.isEmpty()){
            //First list is null, so the other is the only source.
            return secondList;
        }

        // If firstList repeats a position, its later entry wins.
        Map<Long, AudibleBookmark> firstListMap = new HashMap<>();
        for (AudibleBookmark item : firstList) {
            firstListMap.put(item.getStartPosition(), item);
        }
        List<AudibleBookmark> mergedList = new ArrayList(secondList.size());
        // Duplicates in secondList are all kept. Example: first {1000 updated t5, 2000}, second
        // {1000 updated t3, 3000} gives [first's 1000, 3000]; 2000 is dropped.
        for (AudibleBookmark secondListItem : secondList) {
            AudibleBookmark firstListItem = firstListMap.get(secondListItem.getStartPosition());
            if (firstListItem != null) {
                AudibleBookmark withLastUpdate = pickLatest(firstListItem, secondListItem);
                mergedList.add(withLastUpdate);
            } else {
                mergedList.add(secondListItem);
            }
        }

        return mergedList;
    }

    /**
     * Resolves any conflict (bookmark with similar content position) from different list of bookmarks
     *
     * @return bookmark with more recent lastUpdateTimestamp
     */
    private AudibleBookmark pickLatest(AudibleBookmark firstBookmark, AudibleBookmark secondBookmark) {
        // Strictly after: equal timestamps pick the second bookmark.
        return firstBookmark.getLastUpdatedDate().after(secondBookmark.getLastUpdatedDate()) ? firstBookmark : secondBookmark;
    }
}
