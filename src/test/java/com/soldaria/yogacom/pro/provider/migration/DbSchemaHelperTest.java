/*
 * Checks how DbSchemaHelper picks and runs steps from a table of version and class-name pairs.
 * Each Step subclass writes "+Name" on upgrade and "-Name" on downgrade into a log table of an
 * in-memory database. The row order in that table therefore records which steps ran and in which
 * direction. The table in setUp is listed as 4, 1, 3, 2, so the ascending order seen in the log
 * comes from the helper, not from the table's order.
 */
package com.soldaria.yogacom.pro.provider.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DbSchemaHelperTest {
    /**
     * Logs its runtime simple name, so V1 to V4 need no bodies of their own; V2, for example, logs
     * +V2 or -V2.
     */
    public static class Step extends Migration {
        @Override
        public void upgrade() {
            execSql("INSERT INTO log VALUES('+" + getClass().getSimpleName() + "')");
        }

        @Override
        public void downgrade() {
            execSql("INSERT INTO log VALUES('-" + getClass().getSimpleName() + "')");
        }
    }

    public static class V1 extends Step {
    }

    public static class V2 extends Step {
    }

    public static class V3 extends Step {
    }

    public static class V4 extends Step {
    }

    private SQLiteDatabase db;
    private DbSchemaHelper schema;

    @Before
    public void setUp() {
        // SQLiteDatabase.create(null) gives an in-memory database that goes away with the test.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE log(step TEXT)");
        schema = new DbSchemaHelper(RuntimeEnvironment.getApplication(), new String[][]{
                {"4", V4.class.getName()}, {"1", V1.class.getName()}, {"3", V3.class.getName()}, {"2", V2.class.getName()}});
    }

    @Test
    public void versionStepsRunInOrder() {
        // From an empty log, migrating to 3 runs upgrades 1, 2 and 3 in ascending order.
        schema.migrateToVersion(db, 3);
        assertEquals(Arrays.asList("+V1", "+V2", "+V3"), log());

        db.execSQL("DELETE FROM log");
        // migrateUp from 2 to 4 runs only the steps above 2 up to 4: V3, then V4.
        schema.migrateUp(db, 2, 4);
        assertEquals(Arrays.asList("+V3", "+V4"), log());

        db.execSQL("DELETE FROM log");
        // migrateDown from 4 to 2 runs downgrades in descending order, from 4 down to just above
        // 2: -V4, then -V3.
        schema.migrateDown(db, 4, 2);
        assertEquals(Arrays.asList("-V4", "-V3"), log());
    }

    @Test
    public void unknownOrUnloadableClassIsSkipped() {
        // Version 2 names a class that does not exist and version 3 names the base Migration
        // class; neither logs anything, there is no version 4, and the V4 class registered at 5
        // still runs after V1.
        new DbSchemaHelper(RuntimeEnvironment.getApplication(), new String[][]{
                {"1", V1.class.getName()}, {"2", "no.such.Migration"}, {"3", Migration.class.getName()}, {"5", V4.class.getName()}})
                .migrateToVersion(db, 5);
        assertEquals(Arrays.asList("+V1", "+V4"), log());
    }

    private List<String> log() {
        List<String> steps = new ArrayList<>();
        // Ordering by rowid returns the steps in insertion order.
        Cursor c = db.rawQuery("SELECT step FROM log ORDER BY rowid", null);
        while (c.moveToNext()) {
            steps.add(c.getString(0));
        }
        c.close();
        return steps;
    }
}
