/*
 * Opens ProgramInfoActivity from the goal tab of the programs screen and checks its header texts
 * and pose list, and that a pose row opens PoseActivity. It also checks that the favourite item
 * toggles the stored flag, the item's icon and the favourites tab of the programs screen, which
 * stays open. The helpers here are static and package-visible, and openPrograms and rows come from
 * ProgramsActivityTest, so these tests rely on how that class builds the programs screen.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.fragments.FavouriteFragment;
import com.soldaria.yogacom.pro.ui.fragments.GoalFragment;
import com.soldaria.yogacom.pro.ui.fragments.ProgramInfoFragment;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramInfoActivityTest {

    @Before
    public void setUp() {
        Jobs.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs all work queued on the main looper so views reflect changes before they are
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Fragment fragment) {
        // Returns the ListView wrapped by the sticky-header view, where the item clicks are
        // performed.
        return ((StickyListHeadersListView) fragment.getView().findViewById(android.R.id.list)).getWrappedList();
    }

    static Fragment fragment(Activity activity, Class<? extends Fragment> type) {
        // Returns the first attached fragment of the given type, or null; callers use the result
        // directly, so a missing fragment fails the test.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /** Taps the goal tab's Morning Stretch row (after the beginner section's Evening Calm) and opens what it starts. */
    static Activity openMorningStretch(Activity programs) {
        list(fragment(programs, GoalFragment.class)).performItemClick(null, 1, 0);
        // The programs screen only records the intent, so it is replayed into a new
        // ProgramInfoActivity, and the looper is idled before returning.
        Intent intent = shadowOf(programs).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(ProgramInfoActivity.class, intent).setup().get();
        idle();
        return info;
    }

    @Test
    @Config(shadows = DownloadServiceStandIn.class)
    public void programRowOpensInfoWithHeaderAndPoses() throws Exception {
        Activity info = openMorningStretch(ProgramsActivityTest.openPrograms());

        // container_content holds the info fragment, whose visible texts must include name, level,
        // goal, description and duration.
        Fragment fragment = info.getFragmentManager().findFragmentById(R.id.container_content);
        assertTrue(fragment instanceof ProgramInfoFragment);
        List<String> texts = Jobs.visibleTexts(fragment.getView());
        // Using texts.toString() as the message prints the actual texts if containsAll fails.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Morning Stretch", "Beginner", "Flexibility",
                "A short, gentle start to the day.", "10 min")));
        // The list shows the POSES header, then the pose titles in program order.
        assertEquals(Arrays.asList("POSES", "Mountain Pose", "Tree Pose", "Bound Angle Pose"), ProgramsActivityTest.rows(
                (StickyListHeadersListView) fragment.getView().findViewById(android.R.id.list), R.id.pose_title));

        // Position 2 must open the pose screen showing Tree Pose.
        list(fragment).performItemClick(null, 2, 0);
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(PoseActivity.class.getName(), intent.getComponent().getClassName());
        Activity pose = Robolectric.buildActivity(PoseActivity.class, intent).setup().get();
        idle();
        assertTrue(Jobs.visibleTexts(pose.getWindow().getDecorView()).contains("Tree Pose"));
    }

    @Test
    public void favouriteTogglesAndFavouritesTabFollows() throws Exception {
        Activity programs = ProgramsActivityTest.openPrograms();
        Activity info = openMorningStretch(programs);
        DbProviderHelper db = DbProviderHelper.getInstance(info);

        // Each click flips program 1's stored favourite flag; after idling, the menu icon and the
        // programs screen's favourites tab must match it.
        shadowOf(info).clickMenuItem(R.id.action_add_to_favourite);
        idle();
        assertTrue(db.getProgram(1).favorite);
        assertEquals(R.drawable.ic_action_important_active, iconOf(info));
        // The programs activity stays alive behind the info screen, so its favourites tab must
        // update without being reopened.
        assertEquals(Arrays.asList("FAVOURITES", "Morning Stretch"), ProgramsActivityTest.rows(programs, FavouriteFragment.class));

        shadowOf(info).clickMenuItem(R.id.action_add_to_favourite);
        idle();
        assertFalse(db.getProgram(1).favorite);
        assertEquals(R.drawable.ic_action_important, iconOf(info));
        // Once unfavourited, the tab has no rows at all, not even its header.
        assertEquals(Collections.emptyList(), ProgramsActivityTest.rows(programs, FavouriteFragment.class));
    }

    private static int iconOf(Activity activity) {
        // getCreatedFromResId tells which drawable resource the current icon was made from.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_add_to_favourite);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }
}
