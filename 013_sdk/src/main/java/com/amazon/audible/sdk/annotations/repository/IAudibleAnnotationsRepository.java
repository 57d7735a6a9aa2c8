package com.amazon.audible.sdk.annotations.repository;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;

import java.util.List;

/**
 * <p>
 * Audible Annotations Repository is responsible for persisting and maintaining
 * bookmarks and LPH (local, remote).
 * </p>
 *
 */
public interface IAudibleAnnotationsRepository {
    /**
     * Load bookmarks from database for a given ASIN
     *
     * @param asin of content
     * @throws AnnotationsRepoException when an error occurs
     * @return list of bookmarks
     */
    public List<AudibleBookmark> getBookmarks(String asin) throws AnnotationsRepoException;

    /**
     * Save a list of bookmarks, merged by position with the current ones
     *
     * @param asin of content
     * @param bookmarks to save
     * @throws AnnotationsRepoException when an error occurs
     */
    public void saveBookmarks(String asin, List<AudibleBookmark> bookmarks) throws AnnotationsRepoException;

    /**
     * Add a bookmark to the current set
     *
     * @param bookmark to add
     * @throws AnnotationsRepoException when an error occurs
     */
    public void addBookmark(AudibleBookmark bookmark) throws AnnotationsRepoException;

    /**
     * Update a given bookmark
     *
     * @param bookmark to update
     * @throws AnnotationsRepoException when an error occurs
     */
    public void updateBookmark(AudibleBookmark bookmark) throws AnnotationsRepoException;

    /**
     * Delete the bookmark that matches the provided position
     *
     * @param asin of content
     * @param startPositionMs position to match
     * @throws AnnotationsRepoException when an error occurs
     */
    public void deleteBookmark(String asin, long startPositionMs) throws AnnotationsRepoException;

    /**
     * Get LPH (Local or remote) for a given ASIN from the database
     *
     * @param asin of content
     * @param type (LOCAL_LPH, REMOTE_LPH)
     * @throws AnnotationsRepoException when an error occurs
     * @return The LPH for the content (if exists), null otherwise
     */
    public AudibleLPH getLph(String asin, AnnotationType type) throws AnnotationsRepoException;

    /**
     * Save LPH for a given content
     *
     * @param lph to persist
     * @throws AnnotationsRepoException when an error occurs
     */
    public void saveLph(AudibleLPH lph) throws AnnotationsRepoException;

    /**
     * Delete the LPH object for a given content
     *
     * @param asin of content
     * @throws AnnotationsRepoException when an error occurs
     */
    public void deleteLph(String asin, AnnotationType type) throws AnnotationsRepoException;
}
