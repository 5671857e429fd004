/*
 * Reads typed values from the current row of an Android Cursor, by column name or by index,
 * turning SQL NULL into 0 for numbers and null for strings.
 */
package com.soldaria.yogacom.pro.utils;

import android.database.Cursor;

public final class CursorUtils {

    public static long getLong(Cursor c, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a
        // misspelled name fails loudly here.
        return getLong(c, c.getColumnIndexOrThrow(columnName));
    }

    public static long getLong(Cursor c, int idx) {
        return c.isNull(idx) ? 0 : c.getLong(idx);
    }

    public static int getInt(Cursor c, String columnName) {
        return getInt(c, c.getColumnIndexOrThrow(columnName));
    }

    public static boolean getBoolean(Cursor c, String columnName) {
        // A NULL column reads as 0, so it yields false.
        return getInt(c, c.getColumnIndexOrThrow(columnName)) != 0;
    }

    public static int getInt(Cursor c, int idx) {
        return c.isNull(idx) ? 0 : c.getInt(idx);
    }

    public static String getString(Cursor c, String columnName) {
        return getString(c, c.getColumnIndexOrThrow(columnName));
    }

    public static String getString(Cursor c, int idx) {
        return c.isNull(idx) ? null : c.getString(idx);
    }

    public static String getStringOrNull(Cursor c, String columnName) {
        // getColumnIndex returns -1 for an unknown column, and this variant then returns null
        // instead of throwing.
        int columnIndex = c.getColumnIndex(columnName);
        return columnIndex >= 0 ? getString(c, columnIndex) : null;
    }
}
