/*
 * Holds the schema of the annotations database: its file paths, table and column names, the SQL
 * that builds the table and index and drops the table, and the zero-based column positions.
 * AudibleDatabase passes the lists from getCreateStatements and getDropStatements to
 * executeScript, so each list element must be one complete SQL statement.
 */
package com.amazon.audible.sdk.database;

import com.amazon.audible.sdk.util.AudibleSdkUtil;

import java.util.Arrays;
import java.util.List;

/**
 * All Audible relation table Constants.
 */
public final class AudibleDBConstants {

    /**
     * Default DB, not per user
     */
    public static final String DEFAULT_DB_PATH = AudibleSdkUtil.getAudibleDirectory() + "/audible.db";
    /**
     * MessageFormat fills {0}; AudibleDatabase passes "default", giving the audible directory plus
     * "/default.audible.db", and migrateLegacyDatabase moves DEFAULT_DB_PATH to this name when
     * only the older file exists.
     */
    public static final String USER_DB_PATH_TEMPLATE = AudibleSdkUtil.getAudibleDirectory() + "/{0}." + "audible.db";

    private AudibleDBConstants() {
    }

    /**
     * Table of the user's annotations
     */
    public static final String TABLE_ANNOTATIONS = "ANNOTATIONS";
    public static final String COLUMN_ASIN = "ASIN";
    public static final String COLUMN_START_POS_MS = "START_POS_MS";
    public static final String COLUMN_END_POS_MS = "END_POS_MS";
    public static final String COLUMN_CREATION_DATE = "CREATION_DATE";
    public static final String COLUMN_LAST_UPDATED_DATE = "LAST_UPDATED_DATE";
    public static final String COLUMN_NOTES = "NOTES";
    public static final String COLUMN_SRC_DEVICE = "SRC_DEVICE";
    public static final String COLUMN_LTO = "LTO";
    public static final String COLUMN_TYPE = "TYPE";
    /**
     * A row is identified by ASIN, TYPE and START_POS_MS together, so a plain INSERT of a second
     * row with the same three values fails.
     */
    private static final String CREATE_ANNOTATIONS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_ANNOTATIONS + " ("
            + COLUMN_ASIN + " VARCHAR(255) NOT NULL, " + COLUMN_START_POS_MS + " INTEGER NOT NULL, "
            + COLUMN_END_POS_MS + " INTEGER, " + COLUMN_CREATION_DATE + " INTEGER NOT NULL, "
            + COLUMN_LAST_UPDATED_DATE + " INTEGER, " + COLUMN_NOTES + " VARCHAR(500), " + COLUMN_SRC_DEVICE
            + " VARCHAR(100), " + COLUMN_LTO + " INTEGER, " + COLUMN_TYPE + " VARCHAR(20) NOT NULL, PRIMARY KEY ("
            + COLUMN_ASIN + ", " + COLUMN_TYPE + ", " + COLUMN_START_POS_MS + "))";
    private static final String CREATE_ANNOTATIONS_INDEX_SQL = "CREATE INDEX IF NOT EXISTS IDX_ANNOTATIONS_ASIN_TYPE ON "
            + TABLE_ANNOTATIONS + "(" + COLUMN_ASIN + ", " + COLUMN_TYPE + ")";
    private static final String DROP_ANNOTATIONS_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_ANNOTATIONS;

    /**
     * These numbers match the order in which CREATE_ANNOTATIONS_TABLE_SQL declares its columns,
     * counting from zero, so adding or reordering a column means updating both.
     */
    public static final int COLUMN_ASIN_INDEX = 0;
    public static final int COLUMN_START_POS_MS_INDEX = 1;
    public static final int COLUMN_END_POS_MS_INDEX = 2;
    public static final int COLUMN_CREATION_DATE_INDEX = 3;
    public static final int COLUMN_LAST_UPDATED_DATE_INDEX = 4;
    public static final int COLUMN_NOTES_INDEX = 5;
    public static final int COLUMN_SRC_DEVICE_INDEX = 6;
    public static final int COLUMN_LTO_INDEX = 7;
    public static final int COLUMN_TYPE_INDEX = 8;

    /**
     * Create statements for audible DB.
     *
     * @return list of statements to create audible DB.
     */
    public static List<String> getCreateStatements() {
        // The table statement comes first because the index statement needs the table to exist.
        return Arrays.asList(CREATE_ANNOTATIONS_TABLE_SQL, CREATE_ANNOTATIONS_INDEX_SQL);
    }

    /**
     * Drop statements for audible DB.
     *
     * @return list of statements to delete audible DB.
     */
    public static List<String> getDropStatements() {
        return Arrays.asList(DROP_ANNOTATIONS_TABLE_SQL);
    }

}
