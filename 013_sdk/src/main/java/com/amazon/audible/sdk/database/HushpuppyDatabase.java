package com.amazon.audible.sdk.database;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.text.format.MessageFormat;
import com.amazon.kindle.database.DatabaseAdapter;

/**
 * Wrapper for hushpuppy.db with the relationships and sync_relationships tables. A single instance
 * is shared through getInstance().
 */
public class HushpuppyDatabase extends AbstractDatabase {
    private static final Log LOG = Log.getLogger(HushpuppyDatabase.class.getName());
    /**
     * Passed to AbstractDatabase, which makes up to three open attempts per initialize() call.
     */
    private static final int MAX_INIT_ATTEMPTS = 3;

    private HushpuppyDatabase() {
        super(MAX_INIT_ATTEMPTS);
    }

    HushpuppyDatabase(final DatabaseAdapter dbAdapter) {
        super(dbAdapter, MAX_INIT_ATTEMPTS);
    }

    /**
     * Gets a singleton instance of HushpuppyDatabase.
     *
     * @return instance of HushpuppyDatabase
     */
    public static HushpuppyDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Created on the first getInstance() call; JVM class initialization keeps it single and
     * thread-safe.
     */
    private static final class InstanceHolder {
        private static final HushpuppyDatabase INSTANCE = new HushpuppyDatabase();
    }

    @Override
    protected String getDatabasePath() {
        // Always uses the "default" key, giving <audible dir>/default.hushpuppy.db. The legacy
        // hushpuppy.db is moved here on the first initialize.
        return MessageFormat.format(HushpuppyDBConstants.USER_DB_PATH_TEMPLATE, new Object[] { "default" });
    }

    @Override
    protected String getLegacyDatabasePath() {
        return HushpuppyDBConstants.DEFAULT_DB_PATH;
    }

    /**
     * Creates the tables and indices of the database when it is initialized.
     */
    @Override
    protected void createSchema() throws DatabaseException {
        if (Log.isDebugEnabled()) {
            LOG.debug("Initializing hushpuppy database");
        }
        // Runs inside initialize() under the lock. A failure makes that init attempt fail and be
        // retried.
        executeScript(HushpuppyDBConstants.getCreateStatements());
        if (Log.isDebugEnabled()) {
            LOG.debug("Finished initializing hushpuppy database");
        }
    }

    /**
     * Delete all database rows and all constructs associated with the database. It removes all tables and indices from db.
     */
    @Override
    protected void dropSchema() throws DatabaseException {
        if (Log.isDebugEnabled()) {
            LOG.debug("Deleting hushpuppy database");
        }
        executeScript(HushpuppyDBConstants.getDropStatements());
        if (Log.isDebugEnabled()) {
            LOG.debug("Finished deleting hushpuppy database");
        }
    }
}
