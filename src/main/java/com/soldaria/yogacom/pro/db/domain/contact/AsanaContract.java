/*
 * Defines the SQL names for the asana table in three forms and builds a SELECT column list from
 * them. Columns holds the bare column names, Qualified prefixes each with the table and a dot, and
 * Names joins table and column with an underscore, which gives aliases that stay distinct when
 * rows are joined with other tables. PROJECTION maps each qualified column to its alias.
 */
package com.soldaria.yogacom.pro.db.domain.contact;

import android.provider.BaseColumns;
import android.text.TextUtils;

public class AsanaContract {

    public static final String TABLE = "asana";

    /**
     * Column names as stored in the table; _ID comes from BaseColumns.
     */
    public interface Columns extends BaseColumns {
        public static final String RESOURCE_ID = "identifier";
        public static final String SANSKRIT_NAME = "sanskrit_name";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "information";
        public static final String IS_BREATHING = "is_breathing";
        public static final String BREATHING_VIDEO = "breathing_video";
    }

    public interface Qualified {
        public static final String _ID = TABLE + "." + Columns._ID;
        public static final String RESOURCE_ID = TABLE + "." + Columns.RESOURCE_ID;
        public static final String SANSKRIT_NAME = TABLE + "." + Columns.SANSKRIT_NAME;
        public static final String NAME = TABLE + "." + Columns.NAME;
        public static final String DESCRIPTION = TABLE + "." + Columns.DESCRIPTION;
        public static final String IS_BREATHING = TABLE + "." + Columns.IS_BREATHING;
        public static final String BREATHING_VIDEO = TABLE + "." + Columns.BREATHING_VIDEO;
    }

    /**
     * Joins six "qualified AS alias" pairs with ", ", e.g. "asana.identifier AS asana_identifier,
     * asana.name AS asana_name, ...", so readers look up values by the Names aliases; _ID is not
     * selected.
     */
    public static final String PROJECTION = TextUtils.join(", ", new String[]{
            AsanaContract.Qualified.RESOURCE_ID + " AS " + Names.RESOURCE_ID,
            AsanaContract.Qualified.NAME + " AS " + Names.NAME,
            AsanaContract.Qualified.DESCRIPTION + " AS " + Names.DESCRIPTION,
            AsanaContract.Qualified.SANSKRIT_NAME + " AS " + Names.SANSKRIT_NAME,
            AsanaContract.Qualified.IS_BREATHING + " AS " + Names.IS_BREATHING,
            AsanaContract.Qualified.BREATHING_VIDEO + " AS " + Names.BREATHING_VIDEO
    });


    /**
     * PROJECTION above can use these before their declaration because every value here is a
     * compile-time constant built from TABLE and Columns.
     */
    public interface Names {
        public static final String _ID = TABLE + "_" + Columns._ID;
        public static final String RESOURCE_ID = TABLE + "_" + Columns.RESOURCE_ID;
        public static final String SANSKRIT_NAME = TABLE + "_" + Columns.SANSKRIT_NAME;
        public static final String NAME = TABLE + "_" + Columns.NAME;
        public static final String DESCRIPTION = TABLE + "_" + Columns.DESCRIPTION;
        public static final String IS_BREATHING = TABLE + "_" + Columns.IS_BREATHING;
        public static final String BREATHING_VIDEO = TABLE + "_" + Columns.BREATHING_VIDEO;

    }
}
