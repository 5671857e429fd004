package com.soldaria.yogacom.pro.db.domain;

import android.database.Cursor;

/**
 * Reads the cursor's current row; the caller moves and closes the cursor.
 */
public interface CursorConverter<T> {
    T convert(Cursor c);
}
