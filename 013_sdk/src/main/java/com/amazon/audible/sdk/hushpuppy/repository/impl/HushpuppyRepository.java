package com.amazon.audible.sdk.hushpuppy.repository.impl;

import com.amazon.audible.sdk.database.AbstractDatabase;
import com.amazon.audible.sdk.database.DatabaseException;
import com.amazon.audible.sdk.database.HushpuppyDatabase;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.Companion;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.ICompanion;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.IRelationship;
import com.amazon.audible.sdk.hushpuppy.domain.relationship.Relationship;
import com.amazon.audible.sdk.hushpuppy.repository.HushpuppyRepoException;
import com.amazon.audible.sdk.hushpuppy.repository.IHushpuppyRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.ISyncRelationship;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncRelationship;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.database.Stmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * The repository for accessing and persisting IRelationship objects
 */
public class HushpuppyRepository implements IHushpuppyRepository {
    // Create a logger for this particular class
    private static final Log LOG = Log.getLogger(HushpuppyRepository.class.getName());

    private static final String insertRelationshipSql = "INSERT INTO relationships VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String insertSyncRelationshipSql = "INSERT INTO sync_relationships VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String deleteAllRelationshipsSql = "DELETE FROM relationships";
    private static final String deleteAllSyncRelationshipsSql = "DELETE FROM sync_relationships";
    private static final String deleteRelationshipSql = "DELETE FROM relationships WHERE e_asin = ? AND e_format = ? AND e_version = ?";
    private static final String deleteSyncRelationshipSql = "DELETE FROM sync_relationships WHERE e_asin = ? AND e_guid = ? AND a_asin = ? AND a_acr = ?";
    private static final String selectRelationshipsByAudiobookSql = "SELECT * FROM relationships WHERE a_asin = ?";
    private static final String selectRelationshipsByEbookSql = "SELECT * FROM relationships WHERE e_asin = ?";
    private static final String selectRelationshipByKeySql = "SELECT * FROM relationships WHERE e_asin = ? AND e_version = ? AND e_format = ?";
    private static final String selectRelationshipBySyncFileSql =
                                        "SELECT * FROM relationships "   +
                                        "WHERE e_asin = ? AND e_version = ? AND e_format = ? "   +
                                            "AND (sync_file_acr = ? OR sync_file_acr = '')";
    private static final String selectRelationshipsFilteredSql = "SELECT * FROM relationships WHERE e_asin = ? %s %s";
    private static final String selectAllRelationshipsSql = "SELECT * FROM relationships";
    private static final String selectRelationshipsNotFetchedSql = "SELECT * FROM relationships WHERE time_last_fetched != ?";
    private static final String selectContentCatalogPairsSql = "SELECT DISTINCT e_asin, a_asin, is_audiobook_owned FROM relationships WHERE is_audiobook_owned == 1";

    private static final String selectSyncRelationshipsByEbookSql = "SELECT * FROM sync_relationships WHERE e_asin = ? ";
    private static final String selectSyncRelationshipsByAudiobookSql = "SELECT * FROM sync_relationships WHERE a_asin = ? ";

    private final HushpuppyDatabase database;

    // Holder to hold the singleton instance of the Repository for lazy instantiation
    private static final class SingletonHolder {
        private static HushpuppyRepository instance = new HushpuppyRepository();
    }

    /**
     * Uses the initialization-on-demand holder pattern to instantiate the singleton instance
     * in a lazy and thread-safe manner.
     *
     * @return The singleton instance of the HushpuppyRepository.
     */
    public static HushpuppyRepository getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Private constructor for the Repository. Client code should call {@code getInstance()}
     * to obtain the reference to the singleton instance instead of instantiating new repository instances
     */
    private HushpuppyRepository() {
        this(HushpuppyDatabase.getInstance());
    }

    HushpuppyRepository(HushpuppyDatabase db) {
        database = db;
    }

    @Override
    public synchronized void saveRelationship(final IRelationship relationship) throws HushpuppyRepoException {
        final Object[] args = relationshipInsertArgs(relationship);

        if (args == null) {
            LOG.warning("Attemping to insert relationship with null insert args.");
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get insertion arguments for the provided relationship."));
        }

        try {
            database.executeStatement(insertRelationshipSql, args);
        }
        catch (DatabaseException e) {
            LOG.error("Failed to insert the relatinoship into the db");
            throw new HushpuppyRepoException(e);
        }
        finally {
            database.close();
        }
    }

    // Deletes the record matching the provided relationship's ebook
    @Override
    public synchronized void deleteRelationship(final IRelationship relationship) throws HushpuppyRepoException {
        final Object[] args = relationshipDeleteArgs(relationship);

        if (args == null) {
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get delete query arguments for the provided relationship."));
        }

        try {
            database.executeStatement(deleteRelationshipSql, args);
        } catch (DatabaseException e) {
            LOG.error("Failed to delete relationship from db");
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    @Override
    public synchronized void clearRelationships() throws HushpuppyRepoException {
        try {
            database.executeStatement(deleteAllRelationshipsSql);
        } catch (DatabaseException e) {
            LOG.error("Failed to delete all relationships from db");
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    // Deletes all sync relationships
    @Override
    public synchronized void commitRelationships() throws HushpuppyRepoException {
        try {
            database.executeStatement(deleteAllSyncRelationshipsSql);
        } catch (DatabaseException e) {
            LOG.error("Failed to delete all syncrelationships from db");
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    // Deletes the record matching the provided sync relationship
    @Override
    public synchronized void deleteSyncRelationship(final ISyncRelationship relationship) throws HushpuppyRepoException {
        final Object[] deleteArgs = syncDeleteArgs(relationship);
        if (deleteArgs == null) {
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get delete query arguments for the provided sync relationship."));
        }

        try {
            database.executeStatement(deleteSyncRelationshipSql, deleteArgs);
        } catch (DatabaseException e) {
            LOG.error("Failed to delete relationship from db");
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Inserts a list of relationships into the database, clearing old ones first
     * @param relationships The changesets for relationships
     */
    @Override
    public synchronized void saveRelationships(List<IRelationship> relationships) throws HushpuppyRepoException {
        try {
            final List<String> sqlStatements = new ArrayList<String>(relationships.size() + 1);
            final List<Object[]> argsPerStatement = new ArrayList<Object[]>(relationships.size() + 1);

            sqlStatements.add(deleteAllRelationshipsSql);
            argsPerStatement.add(new Object[0]);

            for (final IRelationship relationship : relationships) {
                sqlStatements.add(insertRelationshipSql);
                argsPerStatement.add(relationshipInsertArgs(relationship));
            }

            database.executeBatchInTransaction(sqlStatements, argsPerStatement);
        }
        catch (DatabaseException e) {
            LOG.error("Failed to sync the relationships table");
            throw new HushpuppyRepoException(e);
        }
        finally {
            database.close();
        }
    }

    /**
     * Replaces the relationship in the DB by deleting the existing record
     * and inserting the provided one in a single transaction.
     *
     * @param relationship The relationship to write to the DB
     */
    @Override
    public synchronized void updateRelationship(IRelationship relationship) throws HushpuppyRepoException {
        final Object[] deleteArgs = relationshipDeleteArgs(relationship);
        if (deleteArgs == null) {
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get delete query arguments for the provided relationship."));
        }

        final Object[] insertArgs = relationshipInsertArgs(relationship);
        if (insertArgs == null) {
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get insert query arguments for the" +
                    "provided relationship."));
        }

        final List<String> updateStatements = new LinkedList<String>();
        final List<Object[]> updateStatementArgs = new LinkedList<Object[]>();

        updateStatements.add(deleteRelationshipSql);
        updateStatementArgs.add(deleteArgs);

        updateStatements.add(insertRelationshipSql);
        updateStatementArgs.add(insertArgs);

        try {
            database.executeBatchInTransaction(updateStatements, updateStatementArgs);
        } catch (DatabaseException e) {
            LOG.error("Exception trying to update relationship: " + e.getMessage());
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    /**
     * Inserts or replaces the relationship in the database
     *
     * @param relationships a list of the relationships to be inserted or replaced
     */
    @Override
    public synchronized void replaceRelationships(Collection<IRelationship> relationships) throws HushpuppyRepoException {
        for (final IRelationship relationship : relationships) {
            if (relationship == null) {
                continue;
            }

            updateRelationship(relationship);
        }
    }

    /**
     * Finds an IRelationship matching the constraints of the provided
     * parameters. This will generally only return one relationship.
     *
     * @param asin asin of ebook we're querying
     * @param version version of ebook we're querying
     * @param format format of ebook we're querying
     * @return an IRelationship or null if it didn't exist
     */
    @Override
    public synchronized IRelationship findRelationship(final String asin, final String version, final String format) throws HushpuppyRepoException {
        final List<IRelationship> relationships = query(selectRelationshipByKeySql,
                this::mapRelationship, asin, version, format);

        if (relationships == null || relationships.isEmpty()) {
            LOG.warning("No relationship found for the provided eBook ASIN");
            return null;
        }

        return relationships.get(0);
    }

    /**
     * Finds an IRelationship matching the constraints of the provided
     * parameters. This will generally only return one relationship.
     *
     * @param asin asin of ebook we're querying
     * @param version version of ebook we're querying
     * @param format format of ebook we're querying
     * @param sync_file_acr acr of sync file we're querying
     * @return an IRelationship or null if it didn't exist
     */
    @Override
    public synchronized IRelationship findRelationshipByIds(final String asin, final String version, final String format, final String sync_file_acr) throws HushpuppyRepoException {
        final List<IRelationship> relationships = query(selectRelationshipBySyncFileSql,
                this::mapRelationship, asin, version, format, sync_file_acr);

        if (relationships == null || relationships.isEmpty()) {
            LOG.warning("No relationship found for the provided eBook ASIN");
            return null;
        }

        return relationships.get(0);
    }

    /**
     * Finds a list of {@code IRelationship} matching the constraints of the provided
     * parameters. This is generally for searching by ebook asin where either version,
     * format, or both are unknown.
     *
     * @param asin asin of ebook we're querying
     * @param version version of ebook we're querying, may be null or empty
     * @param format format of ebook we're querying, may be null or empty
     * @return the matching relationships
     */
    @Override
    public synchronized List<IRelationship> findRelationships(final String asin, final String version, final String format) throws HushpuppyRepoException {
        final List<IRelationship> matchingRelationships = new LinkedList<IRelationship>();

        if ((version == null || StringUtils.isNullOrEmpty(version)) && (format == null || StringUtils.isNullOrEmpty(format))) {
            return findRelationshipsByEbookAsin(asin);
        }

        if (version == null || StringUtils.isNullOrEmpty(version) || format == null || StringUtils.isNullOrEmpty(format)) {
            final List<Object> queryParams = new LinkedList<Object>();
            String versionPredicate = "";
            String formatPredicate = "";

            queryParams.add(asin);

            if (version != null && !StringUtils.isNullOrEmpty(version)) {
                versionPredicate = " AND e_version = ? ";
                queryParams.add(version);
            }
            if (format != null && !StringUtils.isNullOrEmpty(format)) {
                formatPredicate = " AND e_format = ? ";
                queryParams.add(format);
            }

            final String sql = String.format(selectRelationshipsFilteredSql, versionPredicate, formatPredicate);

            return query(sql, this::mapRelationship, queryParams.toArray());
        }

        final IRelationship relationship = findRelationship(asin, version, format);

        if (relationship != null) {
            matchingRelationships.add(relationship);
        }

        return matchingRelationships;
    }

    /**
     * Finds a {@code IRelationship} matching the provided ebook ASIN.
     *
     * @param ebookAsin a non-null, non-empty String representing the ebook ASIN
     * @return the matching {@code IRelationship} object
     */
    @Override
    public synchronized List<IRelationship> findRelationshipsByEbookAsin(final String ebookAsin) throws HushpuppyRepoException {
        return query(selectRelationshipsByEbookSql, this::mapRelationship, ebookAsin);
    }

    /**
     * Finds a {@code IRelationship} matching the provided audio ASIN.
     *
     * @param audioAsin a non-null, non-empty String representing the audio ASIN
     * @return the matching {@code IRelationship} object
     */
    @Override
    public synchronized List<IRelationship> findRelationshipsByAudioAsin(final String audioAsin) throws HushpuppyRepoException {
        return query(selectRelationshipsByAudiobookSql, this::mapRelationship, audioAsin);
    }

    /*
     * Finds all relationships
     */
    @Override
    public synchronized List<IRelationship> getAllRelationships() throws HushpuppyRepoException {
        return query(selectAllRelationshipsSql, this::mapRelationship);
    }

    /**
     * Finds a list of {@code IRelationship} records by last fetched timestamp
     * @param timestamp Finds records where the last fetched time does not
     *                  match the provided value
     *
     * @return A list of {@code IRelationship} records
     */
    @Override
    public synchronized List<IRelationship> findRelationshipsByTimestamp(final long timestamp) throws HushpuppyRepoException {
        return query(selectRelationshipsNotFetchedSql, this::mapRelationship, timestamp);
    }

    /**
     * Retrieves unique and distinct ebook ASIN and audiobook ASIN pairs.
     * @return List of ContentCatalogPairs.
     */
    @Override
    public List<ContentCatalogPair> getContentCatalogPairs() throws HushpuppyRepoException {
        return query(selectContentCatalogPairsSql, this::mapContentCatalogPair);
    }

    /**
     * Provides SyncRelationships for further processing.
     *
     * @param asin       must not be null or empty
     * @param customerId can be null or empty
     * @return list of {@link ISyncRelationship}
     * @throws HushpuppyRepoException if asin is null or empty
     */
    @Override
    public synchronized List<ISyncRelationship> findSyncRelationships(final String asin, final String customerId) throws HushpuppyRepoException {

        if (StringUtils.isNullOrEmpty(asin)) {
            LOG.warning("Attempting to select sync relationships with a null ebook ASIN.");

            throw new HushpuppyRepoException(new IllegalArgumentException("Ebook asin cannot be null."));
        }

        String sql = selectSyncRelationshipsByEbookSql;
        final List<String> queryOptions = new LinkedList<String>();
        queryOptions.add(asin);
        if (!StringUtils.isNullOrEmpty(customerId)) {
            sql += " AND e_guid = ?";
            queryOptions.add(customerId);
        }

        return query(sql, this::mapSyncRelationship, queryOptions.toArray());
    }

    @Override
    public synchronized List<ISyncRelationship> findSyncRelationshipsByAsin(final String asin) throws HushpuppyRepoException {

        if (StringUtils.isNullOrEmpty(asin)) {
            LOG.warning("Attempting to select sync relationships with a null ebook ASIN.");

            throw new HushpuppyRepoException(new IllegalArgumentException("Audiobook asin cannot be null."));
        }

        String sql = selectSyncRelationshipsByAudiobookSql;
        final List<String> queryOptions = new LinkedList<String>();
        queryOptions.add(asin);

        return query(sql, this::mapSyncRelationship, queryOptions.toArray());
    }

    /**
     * Replaces the sync relationship in the DB by deleting the existing record
     * and inserting the provided one in a single transaction.
     *
     * @param relationship The sync relationship to write to the DB
     */
    @Override
    public synchronized void saveSyncRelationship(final ISyncRelationship relationship) throws HushpuppyRepoException {
        final Object[] deleteArgs = syncDeleteArgs(relationship);
        if (deleteArgs == null) {
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get delete query arguments for the provided sync relationship."));
        }

        final Object[] insertArgs = syncInsertArgs(relationship);
        if (insertArgs == null) {
            throw new HushpuppyRepoException(new IllegalArgumentException("Unable to get insert query arguments for the provided sync relationship."));
        }

        final List<String> updateStatements = new LinkedList<String>();
        final List<Object[]> updateStatementArgs = new LinkedList<Object[]>();

        updateStatements.add(deleteSyncRelationshipSql);
        updateStatementArgs.add(deleteArgs);

        updateStatements.add(insertSyncRelationshipSql);
        updateStatementArgs.add(insertArgs);

        try {
            database.executeBatchInTransaction(updateStatements, updateStatementArgs);
        } catch (DatabaseException e) {
            LOG.error("Exception trying to update sync relationship: " + e.getMessage());
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    /*
     * Executes a database query and maps the results based on the
     * the provided {@code AbstractDatabase.RowMapper} instance
     */
    private <T> List<T> query(final String sql, final AbstractDatabase.RowMapper<T> mapper, final Object... args) throws HushpuppyRepoException {
        try {
            return database.query2(sql, mapper, args);
        } catch (final DatabaseException e) {
            LOG.error("Failed to get relationships from the db");
            throw new HushpuppyRepoException(e);
        } finally {
            database.close();
        }
    }

    /*
     * Creates an array of objects for use in an insert statement
     * matching the schema of the relationships table for the provided
     * {@code IRelationship} object
     */
    private Object[] relationshipInsertArgs(IRelationship relationship) {
        final ICompanion ebook = relationship.getEbookCompanion();

        if (ebook == null) {
            LOG.warning("Null eBook trying to get insert query args.");
            return null;
        }

        final Object[] updateStatementArgs = new Object[12];

        //these are the args in the order of the table's columns
        updateStatementArgs[0] = ebook.getASIN();
        updateStatementArgs[1] = ebook.getAcr();
        updateStatementArgs[2] = ebook.getVersion();
        updateStatementArgs[3] = ebook.getFormat();

        final ICompanion audiobook = relationship.getAudioCompanion();

        updateStatementArgs[4] = audiobook.getASIN();
        updateStatementArgs[5] = audiobook.getAcr();
        updateStatementArgs[6] = audiobook.getVersion();
        updateStatementArgs[7] = audiobook.getFormat();

        updateStatementArgs[8] = relationship.getAmznAudiobookAsin();
        updateStatementArgs[9] = relationship.getSyncFileAcr();
        updateStatementArgs[10] = relationship.isOwnAudiobookCompanion() ? 1 : 0;
        updateStatementArgs[11] = relationship.getTimeLastFetchedMillis();

        return updateStatementArgs;
    }

    /*
 * Creates an array of objects for use in an insert statement
 * matching the schema of the sync_relationships table for the provided
 * {@code ISyncRelationship} object
 */
    private Object[] syncInsertArgs(final ISyncRelationship relationship) {
        if (relationship == null) {
            LOG.warning("Null sync relationship trying to get insert query args.");
            return null;
        }

        final Object[] updateStatementArgs = new Object[7];

        //these are the args in the order of the table's columns
        updateStatementArgs[0] = relationship.getAcr();
        updateStatementArgs[1] = relationship.getAsin();
        updateStatementArgs[2] = relationship.getEbookAsin();
        updateStatementArgs[3] = relationship.getSyncAsin();
        updateStatementArgs[4] = relationship.getCustomerId();
        updateStatementArgs[5] = relationship.getSyncAcr();
        updateStatementArgs[6] = relationship.getFileName();

        return updateStatementArgs;
    }

    /*
     * Creates an array of objects for use in a delete statement
     * based on the provided {@code IRelationship} object
     */
    private Object[] relationshipDeleteArgs(IRelationship relationship) {
        if (relationship == null) {
            LOG.warning("Null relationship trying to get delete query args.");
            return null;
        }

        final ICompanion ebook = relationship.getEbookCompanion();

        if (ebook == null) {
            LOG.warning("Null eBook trying to get delete query args.");
            return null;
        }

        return new Object[] {
                ebook.getASIN(),
                ebook.getFormat(),
                ebook.getVersion()
        };
    }

    /*
     * Creates an array of objects for use in a delete statement
     * based on the provided {@code ISyncRelationship} object
     */
    private Object[] syncDeleteArgs(final ISyncRelationship relationship) {
        if (relationship == null) {
            LOG.warning("Null sync relationship trying to get delete query args.");
            return null;
        }

        return new Object[] {
                relationship.getAcr(),
                relationship.getEbookAsin(),
                relationship.getSyncAsin(),
                relationship.getCustomerId()
        };
    }

    /*
     * Maps a record from the relationships table to an {@code IRelationship}
     * instance
     */
    private IRelationship mapRelationship(final Stmt statement) throws HushpuppyRepoException {
        try {
            final ICompanion ebookCompanion = mapCompanion(statement, 0, 1, 2, 3);
            final ICompanion audiobookCompanion = mapCompanion(statement, 4, 5, 6, 7);
            final String amznAudiobookAsin = (String) statement.column(8);
            final String syncFileAcr = (String) statement.column(9);
            final boolean isOwned = ((Long) statement.column(10)) == 1;
            final long lastModified = (Long) statement.column(11);

            return new Relationship(ebookCompanion, audiobookCompanion, amznAudiobookAsin, syncFileAcr, isOwned, lastModified);
        } catch (final SQLite.Exception e) {
            LOG.error("Failed to map relationship to POJO");
            throw new HushpuppyRepoException(e);
        }
    }

    /*
     * Maps a record from the companion data in the relationships table to
     * a {@code ICompanion} instance
     */
    private ICompanion mapCompanion(Stmt statement, int asin, int acr, int version, int format) throws SQLite.Exception {
        return new Companion(
                (String) statement.column(asin),
                (String) statement.column(acr),
                (String) statement.column(version),
                (String) statement.column(format));
    }

    /*
    * Maps a set of columns to ContentCatalogPair
    */
    private ContentCatalogPair mapContentCatalogPair(final Stmt statement) throws HushpuppyRepoException {
        try {
            final String ebookAsin = (String) statement.column(0);
            final String audiobookAsin = (String) statement.column(1);
            return new ContentCatalogPair(ebookAsin, audiobookAsin);
        } catch (final SQLite.Exception e) {
            LOG.error("Failed to map to ContentCatalogPair");
            throw new HushpuppyRepoException(e);
        }
    }

    /*
     * Maps a record from the sync_relationships table to an {@code ISyncRelationship}
     * instance
     */
    private ISyncRelationship mapSyncRelationship(final Stmt statement) throws HushpuppyRepoException {
        try {
            final String acr = (String) statement.column(0);
            final String asin = (String) statement.column(1);
            final String ebookAsin = (String) statement.column(2);
            final String syncAsin = (String) statement.column(3);
            final String syncCustomerId = (String) statement.column(4);
            final String syncAcr = (String) statement.column(5);
            final String syncFileName = (String) statement.column(6);

            return new SyncRelationship(acr, asin, ebookAsin, syncAsin, syncCustomerId, syncAcr, syncFileName);
        } catch (final SQLite.Exception e) {
            LOG.error("Failed to map sync relationship to POJO");
            throw new HushpuppyRepoException(e);
        }
    }
}
