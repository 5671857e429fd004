/*
 * Opens a per-language SQLite file named asanas-<language>.sqlite at schema version 4 and hands
 * all schema work to DbSchemaHelper. The constructor picks, for the language code, an ordered list
 * of version-to-script-class pairs. Version 1 is a language-specific script, and versions 2 to 4
 * share one script class each across languages. onCreate builds a new file up to version 4, while
 * onUpgrade and onDowngrade step between versions through the same helper.
 */
package com.soldaria.yogacom.pro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldaria.yogacom.pro.provider.migration.DbSchemaHelper;

public class AsanaDatabaseHelper extends SQLiteOpenHelper {

    private final DbSchemaHelper schema;

    /**
     * Supported codes are de, en, es, fr, it and ru. Any other value, null included, throws
     * IllegalArgumentException before the schema helper is created.
     */
    public AsanaDatabaseHelper(Context context, String language) {
        // The version 4 here must equal the version passed to schema.migrateToVersion in onCreate.
        // Adding a version means bumping both and adding a script row to every language branch.
        super(context, String.format("asanas-%s.sqlite", language), null, 4);

        // Each row pairs a version number, as text, with the name of the script class for that
        // version. For example, with "fr" the row for version 1 selects FrenchDbScript.
        String[][] initialScripts;
        if ("de".equals(language)) {
            initialScripts = new String[][]{
                    {"1", GermanDbScript.class.getName()},
                    {"2", DbScriptVersion2.class.getName()},
                    {"3", DbScriptVersion3.class.getName()},
                    {"4", DbScriptVersion4.class.getName()}};
        } else if ("en".equals(language)) {
            initialScripts = new String[][]{
                    {"1", EnglishDbScript.class.getName()},
                    {"2", DbScriptVersion2.class.getName()},
                    {"3", DbScriptVersion3.class.getName()},
                    {"4", DbScriptVersion4.class.getName()}};
        } else if ("es".equals(language)) {
            initialScripts = new String[][]{
                    {"1", SpanishDbScript.class.getName()},
                    {"2", DbScriptVersion2.class.getName()},
                    {"3", DbScriptVersion3.class.getName()},
                    {"4", DbScriptVersion4.class.getName()}};
        } else if ("fr".equals(language)) {
            initialScripts = new String[][]{
                    {"1", FrenchDbScript.class.getName()},
                    {"2", DbScriptVersion2.class.getName()},
                    {"3", DbScriptVersion3.class.getName()},
                    {"4", DbScriptVersion4.class.getName()}};
        } else if ("it".equals(language)) {
            initialScripts = new String[][]{
                    {"1", ItalianDbScript.class.getName()},
                    {"2", DbScriptVersion2.class.getName()},
                    {"3", DbScriptVersion3.class.getName()},
                    {"4", DbScriptVersion4.class.getName()}};
        } else if ("ru".equals(language)) {
            initialScripts = new String[][]{
                    {"1", RussianDbScript.class.getName()},
                    {"2", DbScriptVersion2.class.getName()},
                    {"3", DbScriptVersion3.class.getName()},
                    {"4", DbScriptVersion4.class.getName()}};
        } else {
            throw new IllegalArgumentException("Unknown language: " + language);
        }

        // The pairs are handed over by class name, so renaming or moving a script class without
        // updating these rows breaks the mapping by name.
        this.schema = new DbSchemaHelper(context, initialScripts);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrade database on application downgrade
        schema.migrateDown(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file has no earlier version, so the whole chain up to version 4 runs here and not
        // in onUpgrade.
        schema.migrateToVersion(db, 4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        schema.migrateUp(db, oldVersion, newVersion);
    }
}
