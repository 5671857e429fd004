/*
 * Checks that program 1's downloaded and downloading flags follow the downloaded flags of its
 * poses, which are changed one at a time through updatePose. Program 2 is read as well to show
 * that changing program 1's poses leaves it alone.
 */
package com.soldaria.yogacom.pro.provider;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
    private DbProviderHelper db;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        db = DbProviderHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void programDownloadStateFollowsItsPoses() {
        Program program = db.getProgram(1);
        // Starts program 1 in the downloading state; with two of its poses downloaded it must stay
        // downloading and not yet downloaded.
        db.updateProgram(program, new Program.Builder(program).setDownloading(true).build());
        setDownloaded(1, true);
        setDownloaded(2, true);
        assertState(db.getProgram(1), false, true);

        // The third pose completes the set: program 1 becomes downloaded and its downloading flag
        // clears, while program 2 stays unchanged.
        setDownloaded(3, true);
        assertState(db.getProgram(1), true, false);
        assertState(db.getProgram(2), false, false);

        // Re-reads program 1 so the update starts from its current state, then sets downloading
        // again; un-downloading pose 2 must clear downloaded and leave it downloading.
        db.updateProgram(db.getProgram(1), new Program.Builder(db.getProgram(1)).setDownloading(true).build());
        setDownloaded(2, false);
        assertState(db.getProgram(1), false, true);
    }

    /**
     * Reads the pose and writes back a copy built from it with only the downloaded flag changed.
     */
    private void setDownloaded(int poseId, boolean downloaded) {
        Pose pose = db.getPose(poseId);
        db.updatePose(pose, new Pose.Builder(pose).setDownloaded(downloaded).build());
    }

    private static void assertState(Program program, boolean downloaded, boolean downloading) {
        assertEquals(downloaded, program.downloaded);
        assertEquals(downloading, program.downloading);
    }
}
