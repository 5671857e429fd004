/*
 * Defines the SQL names for the pose table and two SELECT column lists that expose the same
 * aliases. Columns gives bare names, Qualified prefixes the table and a dot, and Names prefixes
 * the table and an underscore, so DURATION becomes "pose.duration" and "pose_duration". PROJECTION
 * reads stored pose values, while DUMMY_PROJECTION returns fixed values under identical aliases,
 * so either list can fill the same alias positions in a query.
 */
package com.soldaria.yogacom.pro.db.domain.contact;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class PoseContract {
    /**
     * Content URI whose last path segment matches URI_PATH.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.yoga.pro.google.paid/pose");
    public static final String TABLE = "pose";
    public static final String URI_PATH = "pose";


    public interface Columns extends BaseColumns {
        /**
         * Holds "asana_identifier", so the qualified name is "pose.asana_identifier" and the alias
         * is "pose_asana_identifier".
         */
        public static final String RESOURCE_ID = "asana_identifier";
        public static final String DURATION = "duration";
        public static final String VOICE = "voice";
        public static final String DOWNLOAD_PENDING = "download_pending";
        public static final String DOWNLOAD_PROCESSING = "download_processing";
        public static final String DOWNLOAD_READY = "download_ready";
        public static final String SCAN_READY = "scan_ready";
        public static final String RESOURCE_FILES = "resource_files";
    }

    public interface Qualified {
        public static final String _ID = TABLE + "." + Columns._ID;
        public static final String RESOURCE_ID = TABLE + "." + Columns.RESOURCE_ID;
        public static final String DURATION = TABLE + "." + Columns.DURATION;
        public static final String VOICE = TABLE + "." + Columns.VOICE;
        public static final String DOWNLOAD_PENDING = TABLE + "." + Columns.DOWNLOAD_PENDING;
        public static final String DOWNLOAD_PROCESSING = TABLE + "." + Columns.DOWNLOAD_PROCESSING;
        public static final String DOWNLOAD_READY = TABLE + "." + Columns.DOWNLOAD_READY;
        public static final String SCAN_READY = TABLE + "." + Columns.SCAN_READY;
        public static final String RESOURCE_FILES = TABLE + "." + Columns.RESOURCE_FILES;
    }

    /**
     * Joins seven "qualified AS alias" pairs with ", ", from duration through resource_files; _ID
     * and RESOURCE_ID are not selected. The trailing comma in the array initializer is legal Java
     * and adds no element.
     */
    public static final String PROJECTION = TextUtils.join(", ", new String[]{
            PoseContract.Qualified.DURATION + " AS " + Names.DURATION,
            PoseContract.Qualified.VOICE + " AS " + Names.VOICE,
            PoseContract.Qualified.DOWNLOAD_PENDING + " AS " + Names.DOWNLOAD_PENDING,
            PoseContract.Qualified.DOWNLOAD_PROCESSING + " AS " + Names.DOWNLOAD_PROCESSING,
            PoseContract.Qualified.DOWNLOAD_READY + " AS " + Names.DOWNLOAD_READY,
            PoseContract.Qualified.SCAN_READY + " AS " + Names.SCAN_READY,
            PoseContract.Qualified.RESOURCE_FILES + " AS " + Names.RESOURCE_FILES,
    });

    /**
     * Same seven aliases in the same order as PROJECTION, but each one is a literal: 0 for the
     * numeric columns and an empty string for voice and resource_files, so these columns can be
     * produced without reading the pose table.
     */
    public static final String DUMMY_PROJECTION = TextUtils.join(", ", new String[]{
            "0 AS " + Names.DURATION,
            "'' AS " + Names.VOICE,
            "0 AS " + Names.DOWNLOAD_PENDING,
            "0 AS " + Names.DOWNLOAD_PROCESSING,
            "0 AS " + Names.DOWNLOAD_READY,
            "0 AS " + Names.SCAN_READY,
            "'' AS " + Names.RESOURCE_FILES,
    });

    /**
     * Both projections above can use these because the values are compile-time constants.
     */
    public interface Names {
        public static final String _ID = TABLE + "_" + Columns._ID;
        public static final String RESOURCE_ID = TABLE + "_" + Columns.RESOURCE_ID;
        public static final String DURATION = TABLE + "_" + Columns.DURATION;
        public static final String VOICE = TABLE + "_" + Columns.VOICE;
        public static final String DOWNLOAD_PENDING = TABLE + "_" + Columns.DOWNLOAD_PENDING;
        public static final String DOWNLOAD_PROCESSING = TABLE + "_" + Columns.DOWNLOAD_PROCESSING;
        public static final String DOWNLOAD_READY = TABLE + "_" + Columns.DOWNLOAD_READY;
        public static final String SCAN_READY = TABLE + "_" + Columns.SCAN_READY;
        public static final String RESOURCE_FILES = TABLE + "_" + Columns.RESOURCE_FILES;
    }
}
