/*
 * Declares the store of relationships and sync relationships: saves, batch and full replacements,
 * deletions, and lookups by ASIN, IDs, domain or timestamp, plus the ebook/audiobook ASIN pairs
 * read back as ContentCatalogPair. Every method declares HushpuppyRepoException, which wraps the
 * cause of a store failure, so callers must handle it for reads as well as writes.
 */
package com.amazon.audible.sdk.hushpuppy.repository;

import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.repository.impl.ContentCatalogPair;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;

import java.util.Collection;
import java.util.List;

public interface IHushpuppyRepository {

    void saveRelationship(IRelationship relationship) throws HushpuppyRepoException;

    /**
     * Takes an ISyncRelationship rather than an IRelationship and is separate from the
     * relationship saves.
     */
    void saveSyncRelationship(ISyncRelationship relationship) throws HushpuppyRepoException;

    /**
     * Add and replace, in a single batch operation.
     */
    void saveRelationships(List<IRelationship> relationships) throws HushpuppyRepoException;

    void deleteRelationship(IRelationship relationship) throws HushpuppyRepoException;

    /**
     * Clear existing DB and add all relationships to DB
     */
    void replaceRelationships(final Collection<IRelationship> relationships) throws HushpuppyRepoException;

    /**
     * Takes the same three keys as findRelationships below but returns a single relationship
     * instead of a list.
     */
    IRelationship findRelationship(String audibleId, String kindleId, String domain)
                                               throws HushpuppyRepoException;

    /**
     * Matches on four keys: the audible and kindle IDs together with a vendor ID for each side.
     */
    IRelationship findRelationshipByIds(String audibleId, String audibleVendorId, String kindleId,
                                                    String kindleVendorId) throws HushpuppyRepoException;

    List<IRelationship> findRelationships(String audibleId, String kindleId, String domain)
                                                      throws HushpuppyRepoException;

    List<IRelationship> findRelationshipsByEbookAsin(final String ebookAsin) throws HushpuppyRepoException;

    List<IRelationship> findRelationshipsByAudioAsin(final String audioAsin) throws HushpuppyRepoException;

    List<IRelationship> getAllRelationships() throws HushpuppyRepoException;

    List<IRelationship> findRelationshipsByTimestamp(long timestamp) throws HushpuppyRepoException;

    /**
     * Each ContentCatalogPair value holds one ebook ASIN and one audiobook ASIN.
     */
    List<ContentCatalogPair> getContentCatalogPairs() throws HushpuppyRepoException;

    /**
     * Narrows the lookup of findSyncRelationshipsByAsin by domain.
     */
    List<ISyncRelationship> findSyncRelationships(final String asin, final String domain) throws HushpuppyRepoException;

    List<ISyncRelationship> findSyncRelationshipsByAsin(final String asin) throws HushpuppyRepoException;

    /**
     * Refreshes an existing relationship in the db.
     */
    void updateRelationship(IRelationship syncRelationship) throws HushpuppyRepoException;

    /**
     * Delete a sync relationship
     */
    void deleteSyncRelationship(ISyncRelationship syncRelationship) throws HushpuppyRepoException;


    /**
     * Clean state of repository.
     */
    void clearRelationships() throws HushpuppyRepoException;


    /**
     * Commit transaction
     */
    void commitRelationships() throws HushpuppyRepoException;
}
