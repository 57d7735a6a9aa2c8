package com.amazon.audible.sdk.database;

import com.amazon.audible.sdk.util.FileUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.database.ConnectionManager;
import com.amazon.kindle.database.DatabaseAdapter;
import com.amazon.kindle.database.Statement;
import com.amazon.kindle.database.Stmt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the base class for all Audible SDK database classes
 */
public abstract class AbstractDatabase {
    private static final Log LOG = Log.getLogger(AbstractDatabase.class.getName());

    // Log messages
    private static final LogMessage initStatusMessage = new LogMessage(
            "DBInitStatus", new String[] { "status", "path" });
    private static final LogMessage attemptInitMessage = new LogMessage(
            "AttemptingDbInit", new String[] { "attempt" });
    private static final LogMessage notInitializedMessage = new LogMessage(
            "DBNotInitialed", new String[] { "path" });
    private static final LogMessage schemaDeleteFailedMessage = new LogMessage(
            "SchemaDeleteFailed", new String[] { "path" });
    private static final LogMessage fileDeleteFailedMessage = new LogMessage(
            "DBFileDeleteFailed", new String[] { "path" });
    private static final LogMessage copyErrorMessage = new LogMessage(
            "IOErrorWhileCopyingFile", new String[] { "from", "to", "error" });
    private static final LogMessage migrationMessage = new LogMessage(
            "MigratingOldDBToNewNomenclature", new String[] { "from", "to" });

    // Error messages
    private static final String sqliteErrorMessage = "Error from SQLite database";
    private static final String stmtCloseErrorMessage = "Error when closing SQLite Stmt";
    private static final String successMessage = "Successfully executed query(ies)";

    private static final String beginTransactionSql = "BEGIN TRANSACTION";
    private static final String endTransactionSql = "END TRANSACTION";
    private static final String rollbackTransactionSql = "ROLLBACK TRANSACTION";

    /**
     * Null until the first initialize and again after close() or delete(). The next operation then
     * reopens it through ensureInitialized().
     */
    private DatabaseAdapter dbAdapter;
    /**
     * Guards dbAdapter and every statement run on it. The lock is reentrant, which lets
     * createSchema() call executeScript() while initialize() already holds it.
     */
    private final Object lock = new Object();
    /**
     * Number of tryInitialize() passes made by one initialize() call.
     */
    private final int maxInitAttempts;

    /**
     * An interface for database row iteration. Called by query2(), as a callback method
     * to produce a row result when the DB iterates over a reader.
     */
    public static interface RowMapper<T> {
        /**
         * Produces a row result when the db iterates and advances the reader
         *
         * @param reader the stmt that the db is reading from
         * @return the row result produced
         * @throws Exception
         */
        public T map(Stmt reader) throws Exception;
    }

    protected abstract String getDatabasePath();

    protected abstract String getLegacyDatabasePath();

    /**
     * Contains SQL statements to create all tables and indices.
     *
     * @throws DatabaseException
     *             will be thrown if there are any errors while initializing the
     *             tables/indices in the database
     */
    protected abstract void createSchema() throws DatabaseException;

    /**
     * Contains SQL statements to delete the database.
     *
     * @throws DatabaseException
     *             will be thrown if there are any errors while deleting the
     *             database
     */
    protected abstract void dropSchema() throws DatabaseException;

    protected AbstractDatabase(int maxInitAttempts) {
        this.maxInitAttempts = maxInitAttempts;
    }

    /**
     * With a preset adapter that reports open and existing, ensureInitialized() uses it as is,
     * without migration or schema creation.
     */
    AbstractDatabase(DatabaseAdapter dbAdapter, int maxInitAttempts) {
        this.dbAdapter = dbAdapter;
        this.maxInitAttempts = maxInitAttempts;
    }

    /**
     * Initializes the database, and retries if needed. The operation upgrades any legacy (non-per user) version of the database to the current per user nomenclature.
     *
     * @return true if the database was successfully initialized, false otherwise
     */
    public boolean initialize() {
        // Migration runs under the same lock as the init attempts. If the move fails, its
        // RuntimeException leaves initialize() directly and uses up no attempt.
        synchronized (lock) {
            migrateLegacyDatabase();
            // Attempts are counted from 1 so the log shows 1..maxInitAttempts. A value of 0 or
            // less skips opening entirely and returns false.
            for (int i = 1; i <= maxInitAttempts; i++) {
                if (Log.isDebugEnabled()) {
                    LOG.logDebug(attemptInitMessage, new String[] { String.valueOf(i) }, "AttemptingDBInit");
                }
                try {
                    // A false result (file creation or open failed) and a DatabaseException from
                    // createSchema() both lead to the next attempt. With 3 attempts, three failed
                    // opens return false.
                    if (tryInitialize()) {
                        LOG.logInfo(initStatusMessage, new String[] { "successful", getDatabasePath() }, "DBInitSuccess");
                        return true;
                    }
                } catch (DatabaseException e) {
                    LOG.logError(initStatusMessage, new String[] { "failed", getDatabasePath() }, "Error initializing database", e);
                }

            }
            return false;
        }
    }

    // Moves the legacy (non per-user) database file to the per-user name when only the legacy file exists
    private void migrateLegacyDatabase() {
        final Path legacyDbPath = Paths.get(getLegacyDatabasePath());
        final Path newDbPath = Paths.get(getDatabasePath());

        // Migration happens only when the legacy file exists and the per-user file does not. If
        // both exist, the legacy file is left in place and the per-user file is used.
        if (FileUtils.getInstance().fileExists(legacyDbPath) && !FileUtils.getInstance().fileExists(newDbPath)) {
            LOG.logInfo(migrationMessage, new String[] { legacyDbPath.toString(), newDbPath.toString() }, null);

            // Move the legacy DB to the new nomenclature
            try {
                FileUtils.getInstance().moveFile(legacyDbPath, newDbPath, true);
            } catch (IOException e) {
                LOG.logError(copyErrorMessage, new String[] { legacyDbPath.toString(), newDbPath.toString(), e.getMessage() }, null);
                // Wrapped unchecked so it is not caught by initialize()'s DatabaseException
                // handler and reaches every caller, ensureInitialized() included.
                throw new RuntimeException(copyErrorMessage.getId(), e);
            }
        }
    }

    private boolean tryInitialize() throws DatabaseException {
        // Releases any adapter left open by an earlier pass before a new one is obtained.
        close();
        // A missing database file is created empty before opening. A creation failure counts as a
        // failed, retryable attempt.
        if (!Files.exists(Paths.get(getDatabasePath()))) {
            try {
                Files.createFile(Paths.get(getDatabasePath()));
            } catch (IOException e) {
                LOG.logError(initStatusMessage, new String[] { "failed", getDatabasePath() }, "Cannot create database", e);
                return false; // Possible to retry
            }
        }
        dbAdapter = ConnectionManager.getDatabaseAdapter(getDatabasePath());
        if (!dbAdapter.open(6)) {
            LOG.logError(initStatusMessage, new String[] { "failed", getDatabasePath() }, "Cannot open database", null);
            return false; // Possible to retry
        }
        // Runs on every successful open. The create statements use IF NOT EXISTS, so rerunning
        // them on an existing file keeps its data. The nested executeScript() passes
        // ensureInitialized() because the adapter is now open.
        createSchema();
        return true;
    }

    /**
     * Callers hold the lock. The fast path needs an open adapter whose database exists; otherwise
     * a full initialize, migration included, runs. Failure throws the unchecked
     * IllegalStateException rather than DatabaseException.
     */
    private void ensureInitialized() throws DatabaseException {
        if ((dbAdapter != null && dbAdapter.isOpen() && dbAdapter.exists())
                || initialize()) {
            return;
        }
        LOG.logError(notInitializedMessage, new String[] { getDatabasePath() }, "DB not initialized", null);
        throw new IllegalStateException("DB not initialized:" + getDatabasePath());
    }

    /**
     * Closes db connection.
     */
    public void close() {
        synchronized (lock) {
            // Only an open adapter is closed and cleared; the next operation reinitializes.
            if (dbAdapter != null && dbAdapter.isOpen()) {
                dbAdapter.close();
                dbAdapter = null;
            }
        }
    }

    /**
     * Runs a single SQL statement with one or more arguments. The query is compiled and then stepped
     * and it does not generate a ResultSet, so queries that return a result are not supported.
     *
     * @param query
     *            the statement to execute, with "?" as the argument in place, where parameters are
     *            present. Regardless of number of parameters, query is always compiled only once.
     * @param parameters
     *            String or Long parameters where each parameter corresponds to a "?" in query in the order from left to right.
     *            Pass no arguments, if there are none i.e. run without PreparedStatement.
     * @throws DatabaseException on SQL errors
     */
    public void executeStatement(String query, Object ...parameters) throws DatabaseException {
        synchronized (lock) {
            ensureInitialized();

            Stmt statement = null;
            try {
                statement = dbAdapter.prepare(query);
                StmtArgumentBinder.bindArguments(statement, parameters);
                // Stepped once; any result rows are ignored.
                statement.step();
                if (Log.isDebugEnabled()) {
                    LOG.debug(successMessage);
                }
            } catch (SQLite.Exception e) {
                LOG.error(sqliteErrorMessage, e);
                throw new DatabaseException(e);
            } finally {
                // Close errors are only logged, so they never replace the exception already being
                // thrown.
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLite.Exception e) {
                        LOG.error(stmtCloseErrorMessage, e);
                    }
                }
            }
        }
    }

    /**
     * Queries the database for the given SQL query with any number of PreparedStatement parameters, and returns
     * results of a generic type T. Uses the mapper to parse the resultset as rows are returned.
     *
     * @param query
     *            the query to execute, with "?" as the argument in place, where parameters are
     *            present. Regardless of number of parameters, query is always compiled only once.
     * @param mapper
     *            Callback invoked for parsing the resultset as rows are returned, requires generic type T as a return type
     * @param parameters
     *            0-N String or Long parameters to bind
     * @return results, generic datatype T, parsed by the mapper
     * @throws DatabaseException on SQL errors
     */
    public <T> List<T> query2(String query, RowMapper<T> mapper, Object ...parameters) throws DatabaseException {
        synchronized (lock) {
            ensureInitialized();

            Stmt statement = null;
            try {
                statement = dbAdapter.prepare(query);
                StmtArgumentBinder.bindArguments(statement, parameters);
                List<T> results = new ArrayList<>();
                // The mapper must read only the current row and must not step or close the
                // statement. No rows gives an empty list, never null.
                while (statement.step()) {
                    results.add(mapper.map(statement));
                }
                if (Log.isDebugEnabled()) {
                    LOG.debug(successMessage);
                }
                return results;
            } catch (Exception e) {
                LOG.error(sqliteErrorMessage, e);
                throw new DatabaseException(e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLite.Exception e) {
                        LOG.error(stmtCloseErrorMessage, e);
                    }
                }
            }
        }
    }

    /**
     * Runs all the commands supplied as one batch on a new statement of the connection.
     *
     * @param commandBatch
     *            list of commands to run as a batch (for performance)
     * @throws DatabaseException on SQL errors
     */
    public void executeScript(List<String> commandBatch) throws DatabaseException {
        synchronized (lock) {
            ensureInitialized();

            Statement script = dbAdapter.createStatement();
            try {
                // Commands run in list order, so a table's CREATE must come before its index.
                commandBatch.forEach(script::addBatch);
                script.executeBatch();
                if (Log.isDebugEnabled()) {
                    LOG.debug(successMessage);
                }
            } catch (Exception e) {
                LOG.error(sqliteErrorMessage, e);
                throw new DatabaseException(e);
            } finally {
                // The batch is cleared and the statement closed even after a failure.
                script.clearBatch();
                script.close();
            }
        }
    }

    /**
     * Runs a SQL update query with the List of bulk insertion args. The query is compiled only once
     * with "?" placeholders and each index of bulkInsertArgs contains the parameters list for each query
     * invocation. Uses Stmt.reset() API to prepare for each next invocation.
     *
     * @param updateQuery
     *            the statement to execute once per argument array, with "?" as the argument in place, where parameters are
     *            present. Regardless of number of parameters, query is always compiled only once.
     * @param bulkInsertArgs
     *            list of bulk insertion arguments
     * @throws DatabaseException on SQL errors
     */
    public void executeBatch(String updateQuery, List<Object[]> bulkInsertArgs) throws DatabaseException {
        synchronized (lock) {
            ensureInitialized();

            Stmt statement = null;
            try {
                statement = dbAdapter.prepare(updateQuery);
                // Each array binds the full parameter set for one run. No transaction is opened
                // here, and an empty list prepares the statement but runs nothing.
                for (Object[] args : bulkInsertArgs) {
                    StmtArgumentBinder.bindArguments(statement, args);
                    statement.step();
                    // Reset returns the compiled statement to its start so the next array can be
                    // bound and stepped.
                    statement.reset();
                }
                if (Log.isDebugEnabled()) {
                    LOG.debug(successMessage);
                }
            } catch (SQLite.Exception e) {
                LOG.error(sqliteErrorMessage, e);
                throw new DatabaseException(e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLite.Exception e) {
                        LOG.error(stmtCloseErrorMessage, e);
                    }
                }
            }
        }
    }

    /**
     * Runs a series of SQL updates with the corresponding parameters in a transaction. Unlike executeBatch, each
     * query is prepared separately. The same number of argument arrays must be provided as there are queries
     * for binding.
     *
     * @param queries
     *            list of group insertion queries
     * @param bulkInsertArgs
     *            list of parameters for binding for each respective query
     * @throws DatabaseException on SQL errors
     */
    public void executeBatchInTransaction(List<String> queries, List<Object[]> bulkInsertArgs) throws DatabaseException {
        // Checked before locking or initializing, so a size mismatch fails without touching the
        // database.
        if (queries.size() != bulkInsertArgs.size()) {
            LOG.warning("Query and argument list sizes don't match");
            throw new DatabaseException(
                    new IllegalArgumentException("Query list and argument array lists have mismatched sizes"));
        }

        synchronized (lock) {
            ensureInitialized();

            Stmt statement = null;
            Statement transactionScript = null;
            try {
                transactionScript = dbAdapter.createStatement();
                // All queries commit together at END or are rolled back together.
                transactionScript.executeUpdate(beginTransactionSql);
                for (int i = 0; i < queries.size(); i++) {
                    // Close the statement of the previous query before preparing the next one
                    if (statement != null) {
                        statement.close();
                        statement = null;
                    }
                    statement = dbAdapter.prepare(queries.get(i));
                    StmtArgumentBinder.bindArguments(statement, bulkInsertArgs.get(i));
                    statement.step();
                    statement.reset();
                }
                if (Log.isDebugEnabled()) {
                    LOG.debug(successMessage);
                }
                // A failure during END also falls into the rollback path below.
                transactionScript.executeUpdate(endTransactionSql);
            } catch (SQLite.Exception e) {
                LOG.error(sqliteErrorMessage, e);
                if (transactionScript != null) {
                    try {
                        // Rollback errors are only logged, so the original SQLite error is the one
                        // rethrown.
                        transactionScript.executeUpdate(rollbackTransactionSql);
                    } catch (Exception rollbackError) {
                        LOG.error(sqliteErrorMessage, rollbackError);
                    }
                }
                throw new DatabaseException(e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLite.Exception e) {
                        LOG.error(stmtCloseErrorMessage, e);
                    }
                }
            }
        }
    }

    /**
     * Drops all tables and removes DB file if it exists.
     */
    public void delete() {
        synchronized (lock) {
            try {
                // dropSchema() goes through ensureInitialized(), so on a closed database it first
                // opens it and creates the schema, then drops it. Drop errors are logged, not
                // thrown.
                dropSchema();
                dbAdapter.close();
            } catch (DatabaseException e) {
                LOG.logWarning(schemaDeleteFailedMessage, new String[] { getDatabasePath() }, "Error in schema cleanup", e);
            }
            // Cleared so the next operation initializes again and creates a fresh file and schema.
            dbAdapter = null;
            try {
                // The file is removed even when dropping the schema failed.
                Files.deleteIfExists(Paths.get(getDatabasePath()));
            } catch (IOException e) {
                LOG.logWarning(fileDeleteFailedMessage, new String[] { getDatabasePath() }, "Error deleting database file", e);
            }
        }
    }
}
