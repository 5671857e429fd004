/*
 * Checks the per-locale asana database that DbProviderHelper opens: a fresh build, an upgrade from
 * a version-1 file, and a switch to German after a locale-change broadcast. Each test calls
 * Jobs.freshProcess() in setUp and then gets the helper through DbProviderHelper.getInstance. The
 * results are compared as grouped poses, program flags and, for the fresh build, the raw file's
 * version and trigger count. The file name carries the language (asanas-en.sqlite,
 * asanas-de.sqlite), so tests can open or check the file on disk by that name.
 */
package com.soldaria.yogacom.pro.provider;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.db.domain.AsanaType;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.migration.DbSchemaHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Application app;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshEnglishDatabaseIsBuiltAtVersion4() {
        DbProviderHelper db = DbProviderHelper.getInstance(app);
        // The map's key order is what titles() and the get(1) below rely on: Seated first,
        // Standing second.
        Map<AsanaType, List<Pose>> byType = db.groupPosesByType(null);
        assertEquals(Arrays.asList("Seated", "Standing"), titles(byType));
        // Index 1 is the Standing group, given the key order asserted just above; its three poses
        // must come back in this order.
        assertEquals(Arrays.asList("Tadasana", "Utkatasana", "Vrikshasana"), sanskritNames(new ArrayList<>(byType.values()).get(1)));
        assertTrue(db.getProgram(1).purchased);
        assertFalse(db.getProgram(2).purchased);
        assertFalse(db.getProgram(1).downloaded);

        // Opens the file read-only, apart from the helper, so the version and trigger count are
        // read from disk rather than through the helper's API.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("asanas-en.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(4, file.getVersion());
        // The fresh schema must hold exactly two triggers in sqlite_master.
        assertEquals(2, DatabaseUtils.longForQuery(file, "SELECT COUNT(*) FROM sqlite_master WHERE type='trigger'", null));
        file.close();
    }

    @Test
    public void olderDatabaseIsUpgradedAndKeepsItsData() {
        // Builds a version-1 file under the name the helper opens, using only step 1 of the
        // migration table, before the helper has been created.
        SQLiteDatabase v1 = app.openOrCreateDatabase("asanas-en.sqlite", 0, null);
        new DbSchemaHelper(app, new String[][]{{"1", EnglishDbScript.class.getName()}}).migrateToVersion(v1, 1);
        // Marks program 2 as favourite in the old file, so the assertion after the upgrade shows
        // that user data survives it.
        v1.execSQL("UPDATE program SET favourite=? WHERE _id=?", new Object[]{1, 2});
        // Stamps the file as version 1 so that opening it through the helper has to upgrade from
        // there.
        v1.setVersion(1);
        v1.close();

        DbProviderHelper db = DbProviderHelper.getInstance(app);
        // Deep Stretch is program 2, the one flagged favourite in the old file.
        assertEquals("Deep Stretch", db.getFavoritePrograms().get(0).name);
        assertTrue(db.getProgram(1).purchased);
        assertFalse(db.getProgram(2).purchased);
        assertEquals(3, db.getPosesByProgram(1).size());
        assertFalse(db.getPosesByProgram(1).get(0).downloaded);
    }

    @Test
    public void localeChangeToGermanReopensTheGermanDatabase() {
        DbProviderHelper db = DbProviderHelper.getInstance(app);
        assertEquals("Morning Stretch", db.getProgram(1).name);

        // Changing qualifiers alone is not enough; the broadcast plus idling the main looper lets
        // the helper react, after which the same db instance answers in German.
        RuntimeEnvironment.setQualifiers("de");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Morgendehnung", db.getProgram(1).name);
        assertTrue(app.getDatabasePath("asanas-de.sqlite").exists());
    }

    /**
     * Reads the group names in the map's own key order, so the assertion also checks ordering.
     */
    private static List<String> titles(Map<AsanaType, List<Pose>> groups) {
        List<String> titles = new ArrayList<>();
        for (AsanaType type : groups.keySet()) {
            titles.add(type.name);
        }
        return titles;
    }

    private static List<String> sanskritNames(List<Pose> poses) {
        List<String> names = new ArrayList<>();
        for (Pose pose : poses) {
            names.add(pose.sanskritName);
        }
        return names;
    }
}
