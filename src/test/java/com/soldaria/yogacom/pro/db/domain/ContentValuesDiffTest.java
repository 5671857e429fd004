/*
 * Checks that toContentValues(old) holds only the columns that differ from old, and that
 * DbProviderHelper updates write just those. An update from a stale copy therefore leaves as they
 * are the columns changed since that copy was read, and an update with no difference notifies
 * nothing.
 */
package com.soldaria.yogacom.pro.db.domain;

import android.content.ContentValues;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.db.domain.contact.PoseContract;
import com.soldaria.yogacom.pro.db.domain.contact.ProgramContract;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentValuesDiffTest {
    private DbProviderHelper db;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        // Resets the helper's singleton so it is built for this test's application.
        Jobs.freshProcess();
        db = DbProviderHelper.getInstance(RuntimeEnvironment.getApplication());
        resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    @Test
    public void programDiffKeepsColumnsTheCopyDidNotChange() {
        // Read before the poses change, so this copy keeps the old downloaded value.
        Program stale = db.getProgram(1);
        for (Pose pose : db.getPosesByProgram(1)) {
            db.updatePose(pose, new Pose.Builder(pose).setDownloaded(true).build());
        }
        // Marking every pose downloaded makes program 1 read as downloaded.
        assertTrue(db.getProgram(1).downloaded);

        Program favourite = new Program.Builder(stale).setFavorite(true).build();
        ContentValues values = favourite.toContentValues(stale);
        assertEquals(new HashSet<>(Arrays.asList(ProgramContract.Columns.IS_FAVORITE)), values.keySet());
        assertEquals(Integer.valueOf(1), values.getAsInteger(ProgramContract.Columns.IS_FAVORITE));
        // The diff runs both ways: from favourite back to stale it gives 0.
        assertEquals(Integer.valueOf(0), stale.toContentValues(favourite).getAsInteger(ProgramContract.Columns.IS_FAVORITE));

        db.updateProgram(stale, favourite);
        Program now = db.getProgram(1);
        // Only IS_FAVORITE was written, so the downloaded value set through the poses survives the
        // stale copy.
        assertTrue(now.favorite && now.downloaded);

        assertEquals(0, new Program.Builder(stale).build().toContentValues(stale).size());
        int notified = resolver.getNotifiedUris().size();
        // An empty diff writes nothing and notifies no URI.
        db.updateProgram(stale, new Program.Builder(stale).build());
        assertEquals(notified, resolver.getNotifiedUris().size());
        assertEquals(now, db.getProgram(1));
    }

    @Test
    public void poseDiffGivesOnlyChangedColumnsAndUnchangedWritesNothing() {
        Pose pose = db.getPosesByProgram(1).get(0);
        Pose changed = new Pose.Builder(pose).setResourceFiles("[]").setDownloaded(true).build();
        assertEquals(new HashSet<>(Arrays.asList(PoseContract.Columns.RESOURCE_FILES, PoseContract.Columns.DOWNLOAD_READY)),
                changed.toContentValues(pose).keySet());
        assertEquals(0, new Pose.Builder(pose).build().toContentValues(pose).size());

        int notified = resolver.getNotifiedUris().size();
        db.updatePose(pose, new Pose.Builder(pose).build());
        assertEquals(notified, resolver.getNotifiedUris().size());

        db.updatePose(pose, changed);
        // The update of two columns adds two notified URIs.
        assertEquals(notified + 2, resolver.getNotifiedUris().size());
        Pose stored = db.getPose(pose.id);
        assertEquals("[]", stored.resourceFiles);
        assertTrue(stored.downloaded);
    }
}
