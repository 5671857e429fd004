/*
 * Names a table's title column; _ID is inherited from BaseColumns.
 */
package com.soldaria.yogacom.pro.db.domain.contact;

import android.provider.BaseColumns;

public class DictionaryContract implements BaseColumns {

    public static final String NAME = "title";

}
