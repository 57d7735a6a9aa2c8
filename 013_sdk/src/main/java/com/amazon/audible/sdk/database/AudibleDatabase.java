/*
 * Binds AbstractDatabase to the annotations schema: one shared instance, a per-user file name
 * built from the template with "default", the unprefixed file as the legacy path, and create and
 * drop steps that run the AudibleDBConstants statement lists through executeScript.
 */
package com.amazon.audible.sdk.database;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.text.format.MessageFormat;
import com.amazon.kindle.database.DatabaseAdapter;

/**
 * This class is a wrapper class for the Audible SQLite database.
 */
public class AudibleDatabase extends AbstractDatabase {
    private static final Log LOG = Log.getLogger(AudibleDatabase.class.getName());
    private static final int MAX_INIT_ATTEMPTS = 3;

    private AudibleDatabase() {
        super(MAX_INIT_ATTEMPTS);
    }

    /**
     * Package-private so code in the same package can supply its own adapter instead of one
     * obtained from ConnectionManager during initialize.
     */
    AudibleDatabase(DatabaseAdapter dbAdapter) {
        super(dbAdapter, MAX_INIT_ATTEMPTS);
    }

    /**
     * Gets a singleton instance of AudibleDatabase.
     *
     * @return instance of AudibleDatabase
     */
    public static AudibleDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is loaded, and the instance built, only when getInstance first reads
     * INSTANCE, and the JVM runs that class initialization once.
     */
    private static final class InstanceHolder {
        private static final AudibleDatabase INSTANCE = new AudibleDatabase();
    }

    @Override
    protected String getDatabasePath() {
        return MessageFormat.format(AudibleDBConstants.USER_DB_PATH_TEMPLATE, new Object[] { "default" });
    }

    @Override
    protected String getLegacyDatabasePath() {
        return AudibleDBConstants.DEFAULT_DB_PATH;
    }

    @Override
    protected void createSchema() throws DatabaseException {
        if (Log.isDebugEnabled()) {
            LOG.debug("Initializing audible database");
        }
        executeScript(AudibleDBConstants.getCreateStatements());
    }

    @Override
    protected void dropSchema() throws DatabaseException {
        if (Log.isDebugEnabled()) {
            LOG.debug("Deleting audible database");
        }
        executeScript(AudibleDBConstants.getDropStatements());
    }
}
