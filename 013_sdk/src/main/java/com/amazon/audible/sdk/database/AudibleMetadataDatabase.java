package com.amazon.audible.sdk.database;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.text.format.MessageFormat;
import com.amazon.kindle.database.DatabaseAdapter;

/**
 * This class is a wrapper class for the Audible metadata SQLite database.
 */
public class AudibleMetadataDatabase extends AbstractDatabase {

    private static final Log LOG = Log.getLogger(AudibleMetadataDatabase.class.getName());
    /**
     * Passed to AbstractDatabase, which makes up to three open attempts per initialize() call.
     */
    private static final int MAX_INIT_ATTEMPTS = 3;

    private AudibleMetadataDatabase() {
        super(MAX_INIT_ATTEMPTS);
    }

    /**
     * Lets a caller in the package supply the adapter instead of opening the file on first use.
     */
    AudibleMetadataDatabase(final DatabaseAdapter dbAdapter) {
        super(dbAdapter, MAX_INIT_ATTEMPTS);
    }

    /**
     * Gets a singleton instance of AudibleMetadataDatabase.
     *
     * @return instance of AudibleMetadataDatabase
     */
    public static AudibleMetadataDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Created on the first getInstance() call; JVM class initialization keeps it single and
     * thread-safe.
     */
    private static final class InstanceHolder {
        private static final AudibleMetadataDatabase INSTANCE = new AudibleMetadataDatabase();
    }


    @Override
    protected String getDatabasePath() {
        // Always uses the "default" key, giving <audible dir>/default.audiblemetadata.db. The
        // legacy file is moved here on the first initialize.
        return MessageFormat.format(AudibleMetadataDBConstants.USER_DB_PATH_TEMPLATE, new Object[] { "default" });
    }

    @Override
    protected String getLegacyDatabasePath() {
        return AudibleMetadataDBConstants.DEFAULT_DB_PATH;
    }

    /**
     * Creates the tables and indices of the database when it is initialized.
     */
    @Override
    protected void createSchema() throws DatabaseException {
        if (Log.isDebugEnabled()) {
            LOG.debug("Initializing audiblemetadata database");
        }
        // Runs inside initialize() under the lock. A failure here makes that init attempt fail and
        // be retried.
        executeScript(AudibleMetadataDBConstants.getCreateStatements());
        if (Log.isDebugEnabled()) {
            LOG.debug("Finished initializing audiblemetadata database");
        }
    }

    /**
     * Delete all database rows and all constructs associated with the database. It removes all tables and indices from db.
     */
    @Override
    protected void dropSchema() throws DatabaseException {
        if (Log.isDebugEnabled()) {
            LOG.debug("Deleting audiblemetadata database");
        }
        // Runs while delete() holds the lock. A failure is logged there and the file is still
        // deleted.
        executeScript(AudibleMetadataDBConstants.getDropStatements());
        if (Log.isDebugEnabled()) {
            LOG.debug("Finished deleting audiblemetadata database");
        }
    }
}
