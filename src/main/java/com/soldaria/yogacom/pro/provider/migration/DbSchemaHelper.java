package com.soldaria.yogacom.pro.provider.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Database schema helper.
 * <p/>
 * The helper should be initialized with the actual migration's versions and upgrade classes to find in the classpath.
 * Every migration class implementation should provide methods for upgrade and downgrade respectively.
 */
public class DbSchemaHelper {
    /**
     * Maps a version number to a fully qualified Migration class name.
     */
    private final SparseArray<String> migrationClasses;
    private final Context context;

    /**
     * Initialize schema change helper.
     *
     * @param context         Context
     * @param migrationModels Array with arrays consisting of migration version and corresponding class name.
     *                        Classes have to provide with default constructor.
     */
    public DbSchemaHelper(final Context context, String[][] migrationModels) {
        this.context = context;
        migrationClasses = new SparseArray<String>(migrationModels.length);
        for (String[] kv : migrationModels) {
            try {
                // SparseArray.append falls back to put when keys are out of order. A repeated
                // version replaces the earlier class.
                migrationClasses.append(Integer.parseInt(kv[0]), kv[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unknown migration: " + Arrays.toString(kv));
            }
        }
    }

    /**
     * Update database schema.
     *
     * @param db      Обьект класс SQLiteDatabase
     * @param version Версия
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Always starts from an empty database: it applies version 1, then every version up to the
        // target.
        int oldVersion = 1;
        applyUpMigration(db, oldVersion);
        migrateUp(db, oldVersion, version);
    }

    /**
     * Run all migrations in definite version range.
     *
     * @param db          Обьект класса SQLiteDatabase
     * @param oldVersion  Oldest version
     * @param latestVersion Latest version
     */
    public void migrateUp(SQLiteDatabase db, int oldVersion, int latestVersion) {
        // oldVersion counts as already applied, so the loop starts after it. Versions with no
        // registered or loadable class are skipped.
        for (int i = oldVersion + 1; i <= latestVersion; ++i) {
            applyUpMigration(db, i);
        }
    }

    public void migrateDown(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs downgrades newest first, from oldVersion down to newVersion + 1. Example: 4 to 2
        // runs 4, then 3.
        for (int i = oldVersion; i > newVersion; --i) {
            Migration migration = getMigration(i);
            if (migration != null) {
                migration.setContext(context);
                migration.setDatabase(db);
                migration.downgrade();
            }
        }
    }

    private void applyUpMigration(SQLiteDatabase db, int version) {
        Migration migration = getMigration(version);
        if (migration != null) {
            migration.setContext(context);
            migration.setDatabase(db);
            migration.upgrade();
        }
    }

    /**
     * Get migration class by version.
     *
     * @param version Version
     * @return Migration object or null, if specified migration's class can't be instantiated or class doesn't exist
     */
    private Migration getMigration(int version) {
        Migration migration = null;
        String className = migrationClasses.get(version);
        if (className != null) {
            try {
                // The class needs a public no-argument constructor. Load failures give null. A
                // class that is not a Migration throws ClassCastException, which is not caught.
                migration = (Migration) Class.forName(className).newInstance();
            } catch (ClassNotFoundException ignore) {
            } catch (InstantiationException ignore) {
            } catch (IllegalAccessException ignore) {
            }
        }

        return migration;
    }
}
