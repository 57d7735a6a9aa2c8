/*
 * Pairs one LPH with a list of bookmarks and compares instances by both parts. The constructor
 * does no null checks and keeps the caller's list reference as given, so later changes to that
 * list show through getBookmarks and alter equals and hashCode.
 */
package com.amazon.audible.sdk.annotations.domain;

import java.util.List;
import java.util.Objects;

/**
 * Domain object for sidecar annotations: an LPH and a list of bookmarks.
 */
public class AudibleSidecarAnnotations {
    private final AudibleLPH lph;
    private final List<AudibleBookmark> bookmarks;

    public AudibleSidecarAnnotations(AudibleLPH lph, List<AudibleBookmark> bookmarks) {
        this.lph = lph;
        this.bookmarks = bookmarks;
    }

    public AudibleLPH getLph() {
        return lph;
    }

    public List<AudibleBookmark> getBookmarks() {
        return bookmarks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || this.getClass() != o.getClass()) {
            return false;
        } else {
            AudibleSidecarAnnotations annotations = (AudibleSidecarAnnotations)o;
            return Objects.equals(this.lph, annotations.lph) && Objects.equals(this.bookmarks, annotations.bookmarks);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(lph, bookmarks);
    }
}
