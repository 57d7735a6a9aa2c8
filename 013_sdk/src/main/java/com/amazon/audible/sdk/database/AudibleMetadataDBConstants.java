package com.amazon.audible.sdk.database;

import com.amazon.audible.sdk.util.AudibleSdkUtil;

import java.util.Arrays;
import java.util.List;

/**
 * All audible mapping Table Constants.
 */
public class AudibleMetadataDBConstants {

    /**
     * Default DB, not per user, for audible metadata
     */
    public static final String DEFAULT_DB_PATH = AudibleSdkUtil.getAudibleDirectory() + "/audiblemetadata.db";

    /**
     * For example, "default" gives <audible dir>/default.audiblemetadata.db.
     */
    public static final String USER_DB_PATH_TEMPLATE = AudibleSdkUtil.getAudibleDirectory() + "/{0}." + "audiblemetadata.db";

    private AudibleMetadataDBConstants() {
    }

    /**
     * DB for mapping ASINs and format
     */

    public static final String TABLE_PRODUCTS = "products";

    public static final String ASIN = "asin";

    public static final String COLUMN_FORMATS = "formats";

    /**
     * Positions follow the CREATE column order: asin first, then formats.
     */
    public static final int COLUMN_ASIN_INDEX = 0;

    public static final int COLUMN_FORMATS_INDEX = 1;

    /**
     * All formats of a product are stored as one string in the formats column, joined with this
     * separator. SQLite does not enforce the declared VARCHAR(2048) length.
     */
    public static final String FORMATS_SEPARATOR = ",";

    private static final String CREATE_PRODUCTS_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCTS + " (" + ASIN + " VARCHAR(255) NOT NULL, "
                    + COLUMN_FORMATS + " VARCHAR(2048) NOT NULL)";
    /**
     * Unique, so there is at most one products row per asin. A duplicate insert fails unless the
     * statement resolves the conflict.
     */
    private static final String CREATE_ASIN_INDEX_SQL =
            "CREATE UNIQUE INDEX IF NOT EXISTS IDX_ASIN ON " + TABLE_PRODUCTS + "(" + ASIN + ")";
    private static final String DROP_PRODUCTS_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_PRODUCTS;

    /**
     * Create statements for audible metadata DB.
     *
     * @return list of statements to create audible metadata DB.
     */
    public static List<String> getCreateStatements() {
        // The table is listed before its index.
        return Arrays.asList(CREATE_PRODUCTS_TABLE_SQL, CREATE_ASIN_INDEX_SQL);
    }

    /**
     * Drop statements for audible metadata DB.
     *
     * @return list of statements to delete audible metadata DB.
     */
    public static List<String> getDropStatements() {
        return Arrays.asList(DROP_PRODUCTS_TABLE_SQL);
    }

}
