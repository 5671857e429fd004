/*
 * Base class for one schema step. The caller sets context and database first, then calls upgrade
 * or downgrade, and subclasses issue statements through execSql and executeCsvAsset, which read
 * those fields.
 */
package com.soldaria.yogacom.pro.provider.migration;

import au.com.bytecode.opencsv.CSVReader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Migration {
    protected Context context;
    protected SQLiteDatabase database;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Execute script.
     *
     * @param script Script to execute
     */
    protected void execSql(String script) {
        database.execSQL(script);
    }

    /**
     * Reads a UTF-8 CSV asset with opencsv and runs insertQuery once per row, filling the %s
     * placeholders with the row's fields in order. Example: fields 3 and 7 with VALUES(%s,%s) run
     * VALUES(3,7). Any exception stops the loop quietly, whether from a missing asset, a failed
     * INSERT or a row too short for the placeholders, and rows already inserted stay.
     */
    protected void executeCsvAsset(final String assetFileName, final String insertQuery) {
        InputStream input = null;
        try {

            // Read asset
            input = context.getAssets().open(assetFileName);

            // Instantiate reader
            CSVReader reader = new CSVReader(new InputStreamReader(input, "UTF-8"));

            String[] line;
            // Execute the query for every CSV line
            while ((line = reader.readNext()) != null) {
                execSql(String.format(insertQuery, (Object[]) line));
            }

        } catch (Exception e) {
            // Fail silently
        } finally {
            // Clean up
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                }
        }

    }

    /**
     * Perform upgrade operations.
     */
    public abstract void upgrade();

    /**
     * Perform downgrade operations.
     */
    public abstract void downgrade();
}
