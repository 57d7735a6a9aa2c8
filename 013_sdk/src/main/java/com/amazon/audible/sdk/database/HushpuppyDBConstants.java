/*
 * Holds the schema of the hushpuppy database: its file paths, the relationships and
 * sync_relationships tables with their columns, keys and indexes, the drop statements, and the
 * zero-based column positions. HushpuppyDatabase formats USER_DB_PATH_TEMPLATE with "default",
 * treats DEFAULT_DB_PATH as the legacy file, and passes the two statement lists to executeScript
 * when creating or deleting the schema.
 */
package com.amazon.audible.sdk.database;

import com.amazon.audible.sdk.util.AudibleSdkUtil;

import java.util.Arrays;
import java.util.List;

/**
 * All Hushpuppy relationship table Constants.
 */
public final class HushpuppyDBConstants {

    /**
     * Default DB, not per user
     */
    public static final String DEFAULT_DB_PATH = AudibleSdkUtil.getAudibleDirectory() + "/hushpuppy.db";
    /**
     * MessageFormat fills the {0} placeholder, so "default" yields the audible directory followed
     * by "/default.hushpuppy.db".
     */
    public static final String USER_DB_PATH_TEMPLATE = AudibleSdkUtil.getAudibleDirectory() + "/{0}." + "hushpuppy.db";

    private HushpuppyDBConstants() {

    }

    /**
     * DB for mapping eASINs, ACRs, formats and aASINs
     */
    public static final String TABLE_RELATIONSHIPS = "relationships";

    public static final String TABLE_SYNC_RELATIONSHIPS = "sync_relationships";

    /**
     * Several of these strings equal SYNC_ constants further down (e_asin, e_format, a_asin,
     * a_acr, a_version, sync_file_acr), since both tables name those columns alike, so either
     * prefix gives the same SQL text.
     */
    public static final String RELATIONSHIPS_E_ASIN = "e_asin";

    public static final String RELATIONSHIPS_E_ACR = "e_acr";

    public static final String RELATIONSHIPS_E_VERSION = "e_version";

    public static final String RELATIONSHIPS_E_FORMAT = "e_format";

    public static final String RELATIONSHIPS_A_ASIN = "a_asin";

    public static final String RELATIONSHIPS_A_ACR = "a_acr";

    public static final String RELATIONSHIPS_A_VERSION = "a_version";

    public static final String RELATIONSHIPS_A_FORMAT = "a_format";

    public static final String RELATIONSHIPS_AMZ_ASIN = "amz_asin";

    public static final String RELATIONSHIPS_SYNC_FILE_ACR = "sync_file_acr";

    public static final String COLUMN_IS_AUDIOBOOK_OWNED = "is_audiobook_owned";

    public static final String COLUMN_TIME_LAST_FETCHED = "time_last_fetched";

    /**
     * These are separate constants from the RELATIONSHIPS_ ones, so renaming a column in one table
     * does not rename it in the other.
     */
    public static final String SYNC_E_ASIN = "e_asin";

    public static final String SYNC_E_FORMAT = "e_format";

    public static final String SYNC_E_GUID = "e_guid";

    public static final String SYNC_A_ASIN = "a_asin";

    public static final String SYNC_A_ACR = "a_acr";

    public static final String SYNC_A_VERSION = "a_version";

    public static final String SYNC_FILE_ACR = "sync_file_acr";

    /**
     * Twelve columns; a row is keyed by e_asin, e_version, e_format and sync_file_acr together, so
     * several rows may share the first three and differ only in sync_file_acr.
     */
    private static final String CREATE_RELATIONSHIPS_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_RELATIONSHIPS + " ("
                    + RELATIONSHIPS_E_ASIN
                    + " VARCHAR(255) NOT NULL, "
                    + RELATIONSHIPS_E_ACR + " VARCHAR(255) NOT NULL, "
                    + RELATIONSHIPS_E_VERSION + " VARCHAR(255), "
                    + RELATIONSHIPS_E_FORMAT + " VARCHAR(255), "
                    + RELATIONSHIPS_A_ASIN + " VARCHAR(255) NOT NULL, "
                    + RELATIONSHIPS_A_ACR + " VARCHAR(255) NOT NULL, "
                    + RELATIONSHIPS_A_VERSION + " VARCHAR(255), "
                    + RELATIONSHIPS_A_FORMAT + " VARCHAR(255), "
                    + RELATIONSHIPS_AMZ_ASIN + " VARCHAR(255) NOT NULL, "
                    + RELATIONSHIPS_SYNC_FILE_ACR + " VARCHAR(255) NOT NULL, "
                    + COLUMN_IS_AUDIOBOOK_OWNED + " INTEGER, "
                    + COLUMN_TIME_LAST_FETCHED + " INTEGER, PRIMARY KEY ("
                    + RELATIONSHIPS_E_ASIN + ", "
                    + RELATIONSHIPS_E_VERSION + ", " + RELATIONSHIPS_E_FORMAT + ", " + RELATIONSHIPS_SYNC_FILE_ACR
                    + "))";
    /**
     * Covers the first three primary-key columns in the same order, so lookups by e_asin alone, or
     * by e_asin with version and format, can use it.
     */
    private static final String CREATE_RELATIONSHIPS_INDEX_SQL =
            "CREATE INDEX IF NOT EXISTS IDX_RELATIONSHIPS_E_ASIN_A_ASIN ON " + TABLE_RELATIONSHIPS + "("
                    + RELATIONSHIPS_E_ASIN + ", "
                    + RELATIONSHIPS_E_VERSION + ", " + RELATIONSHIPS_E_FORMAT + ")";
    /**
     * Seven columns keyed by e_asin and e_guid; e_format and a_version may be NULL and every other
     * column is required.
     */
    private static final String CREATE_SYNC_RELATIONSHIPS_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SYNC_RELATIONSHIPS + " ("
                    + SYNC_E_ASIN
                    + " VARCHAR(255) NOT NULL, "
                    + SYNC_E_FORMAT + " VARCHAR(255), "
                    + SYNC_E_GUID + " VARCHAR(255) NOT NULL, "
                    + SYNC_A_ASIN + " VARCHAR(255) NOT NULL, "
                    + SYNC_A_ACR + " VARCHAR(255) NOT NULL, "
                    + SYNC_A_VERSION + " VARCHAR(255), "
                    + SYNC_FILE_ACR + " VARCHAR(255) NOT NULL, PRIMARY KEY ("
                    + SYNC_E_ASIN + ", "
                    + SYNC_E_GUID + "))";
    private static final String CREATE_SYNC_RELATIONSHIPS_INDEX_SQL =
            "CREATE INDEX IF NOT EXISTS IDX_SYNC_RELATIONSHIP_E_ASIN_E_GUID ON " + TABLE_SYNC_RELATIONSHIPS + "("
                    + SYNC_E_ASIN + ", "
                    + SYNC_E_GUID + ")";
    /**
     * Both drops use IF EXISTS, so they run without a SQL error when either table is already
     * missing.
     */
    private static final String DROP_RELATIONSHIPS_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_RELATIONSHIPS;
    private static final String DROP_SYNC_RELATIONSHIPS_TABLE_SQL =
            "DROP TABLE IF EXISTS " + TABLE_SYNC_RELATIONSHIPS;

    /**
     * Positions 0 to 11 follow the column order of CREATE_RELATIONSHIPS_TABLE_SQL, so adding,
     * removing or reordering a column there means renumbering here.
     */
    public static final int RELATIONSHIPS_E_ASIN_INDEX = 0;

    public static final int RELATIONSHIPS_E_ACR_INDEX = 1;

    public static final int RELATIONSHIPS_E_VERSION_INDEX = 2;

    public static final int RELATIONSHIPS_E_FORMAT_INDEX = 3;

    public static final int RELATIONSHIPS_A_ASIN_INDEX = 4;

    public static final int RELATIONSHIPS_A_ACR_INDEX = 5;

    public static final int RELATIONSHIPS_A_VERSION_INDEX = 6;

    public static final int RELATIONSHIPS_A_FORMAT_INDEX = 7;

    public static final int RELATIONSHIPS_AMZ_ASIN_INDEX = 8;

    public static final int RELATIONSHIPS_SYNC_FILE_ACR_INDEX = 9;

    public static final int RELATIONSHIPS_IS_AUDIOBOOK_OWNED_INDEX = 10;

    public static final int RELATIONSHIPS_TIME_LAST_FETCHED_INDEX = 11;

    /**
     * Positions 0 to 6 follow CREATE_SYNC_RELATIONSHIPS_TABLE_SQL; they overlap numerically with
     * the RELATIONSHIPS_ positions, so a reader must use the set that matches the table it
     * queried.
     */
    public static final int SYNC_E_ASIN_INDEX = 0;

    public static final int SYNC_E_FORMAT_INDEX = 1;

    public static final int SYNC_E_GUID_INDEX = 2;

    public static final int SYNC_A_ASIN_INDEX = 3;

    public static final int SYNC_A_ACR_INDEX = 4;

    public static final int SYNC_A_VERSION_INDEX = 5;

    public static final int SYNC_FILE_ACR_INDEX = 6;

    /**
     * Create statements for hushpuppy DB.
     *
     * @return list of statements to create hushpuppy DB.
     */
    public static List<String> getCreateStatements() {
        // Each index statement comes right after its own table, because an index needs its table
        // to exist first.
        return Arrays.asList(CREATE_RELATIONSHIPS_TABLE_SQL, CREATE_RELATIONSHIPS_INDEX_SQL,
                CREATE_SYNC_RELATIONSHIPS_TABLE_SQL,
                CREATE_SYNC_RELATIONSHIPS_INDEX_SQL);
    }

    /**
     * Drop statements for hushpuppy DB.
     *
     * @return list of statements to delete hushpuppy DB.
     */
    public static List<String> getDropStatements() {
        // No foreign keys link the two tables, so the drop order has no effect on whether either
        // statement succeeds.
        return Arrays.asList(DROP_RELATIONSHIPS_TABLE_SQL, DROP_SYNC_RELATIONSHIPS_TABLE_SQL);
    }

}
