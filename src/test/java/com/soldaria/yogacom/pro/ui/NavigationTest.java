/*
 * Checks up navigation from the pose and poses screens, Back acting as home on the programs
 * screen, and a rebuilt task when the programs screen is opened from the download notification.
 * The UpRecordingActivity shadow stores the intent given to navigateUpTo and returns true, and
 * upTarget reads that intent's target class. A null stored intent means navigateUpTo was never
 * called. DownloadServiceStandIn is installed as a shadow for every test in this class.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.DownloadNotificationClickedService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadServiceStandIn.class, NavigationTest.UpRecordingActivity.class})
public class NavigationTest {

    /** Robolectric drops Activity.navigateUpTo; this keeps the intent the app navigated up to. */
    @Implements(Activity.class)
    public static class UpRecordingActivity extends ShadowActivity {
        /**
         * Stays null until navigateUpTo is called; each activity has its own shadow, so this holds
         * one activity's up intent.
         */
        Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            // Returning true reports success without finishing the activity, which is why
            // isFinishing stays false after Back.
            upIntent = intent;
            return true;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Jobs.freshProcess();
    }

    private static String upTarget(Activity activity) {
        // Fails with a NullPointerException if the activity never navigated up, so callers also
        // check that navigation happened at all.
        return ((UpRecordingActivity) Shadow.extract(activity)).upIntent.getComponent().getClassName();
    }

    @Test
    public void upGoesToParentActivity() {
        // The home item on the pose screen must lead to PosesActivity, and on PosesActivity to
        // DashboardActivity.
        Activity pose = Robolectric.buildActivity(PoseActivity.class, PoseActivity.intentById(app, 1)).setup().get();
        assertTrue(shadowOf(pose).clickMenuItem(android.R.id.home));
        assertEquals(PosesActivity.class.getName(), upTarget(pose));

        Activity poses = Robolectric.buildActivity(PosesActivity.class, new Intent(app, PosesActivity.class)).setup().get();
        shadowOf(poses).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), upTarget(poses));
    }

    @Test
    public void backAsHomeNavigatesUpAndForcedUpRebuildsTaskStack() throws Exception {
        // With EXTRA_USE_BACK_AS_HOME set, Back navigates up to the dashboard instead of finishing
        // the screen.
        Activity programs = Robolectric.buildActivity(ProgramsActivity.class,
                ProgramsActivity.createIntent(app).putExtra("EXTRA_USE_BACK_AS_HOME", true)).setup().get();
        programs.onBackPressed();
        assertEquals(DashboardActivity.class.getName(), upTarget(programs));
        assertFalse(programs.isFinishing());

        // The download notification's click opens the programs screen with both extras.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(DownloadNotificationClickedService.class).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)));
        // onHandleIntent is called by reflection, so the activity the service starts is recorded
        // on the application rather than on an activity.
        Intent fromNotification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity forced = Robolectric.buildActivity(ProgramsActivity.class, fromNotification).setup().get();
        // Here Back does not navigate up; it starts DashboardActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, replacing the task instead.
        forced.onBackPressed();
        assertNull(((UpRecordingActivity) Shadow.extract(forced)).upIntent);
        Intent root = shadowOf(forced).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), root.getComponent().getClassName());
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
