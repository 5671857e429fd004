/*
 * Robolectric tests that open the program screen the way a user does from the dashboard and read
 * each tab's list back as plain text. They check the tab titles and how programs are grouped by
 * goal, by duration and as favourites. openPrograms clicks the dashboard's program tile, builds
 * ProgramsActivity from the intent that click recorded, and idles the main looper; rows then finds
 * a tab's fragment and flattens its sectioned list. Any data change must come before openPrograms,
 * since the lists are filled when the screen is built: one test marks a favourite through
 * DbProviderHelper, the other rewrites a duration in the database file.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.adapters.SectionAdapter;
import com.soldaria.yogacom.pro.ui.fragments.DurationFragment;
import com.soldaria.yogacom.pro.ui.fragments.FavouriteFragment;
import com.soldaria.yogacom.pro.ui.fragments.GoalFragment;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramsActivityTest {

    @Before
    public void setUp() {
        Jobs.freshProcess();
        // With Runnable::run as executor each AsyncTask's background work runs inline on the
        // calling thread; results posted to the paused main looper wait until it is idled, which
        // is why the helpers idle it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the program tabs the way the dashboard does. */
    static Activity openPrograms() throws Exception {
        Activity dashboard = Jobs.launch().get();
        // The click only records the start intent on the dashboard's shadow and launches nothing,
        // so the next lines pick the intent up and build the activity by hand.
        dashboard.findViewById(R.id.program_layout).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Activity programs = Robolectric.buildActivity(ProgramsActivity.class, intent).setup().get();
        // Runs work queued on the main thread, such as posted AsyncTask results, so the tab lists
        // are filled before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return programs;
    }

    /** The tab's list as shown: each section header followed by its program names. */
    static List<String> rows(Activity activity, Class<? extends Fragment> tab) {
        // Only fragments already added to the activity's FragmentManager are searched; the first
        // one of the requested class wins, and null comes back if none is attached.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return rows((StickyListHeadersListView) fragment.getView().findViewById(android.R.id.list), R.id.program_name);
            }
        }
        return null;
    }

    static List<String> rows(StickyListHeadersListView list, int titleId) {
        List<String> rows = new ArrayList<>();
        SectionAdapter<?> adapter = (SectionAdapter<?>) list.getAdapter();
        // A list with no adapter yields an empty result rather than an error.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A header is written whenever the header id differs from the row before; for example
            // ids A, A, B give header A, row 0, row 1, header B, row 2.
            if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                // Passing null as the recycled view makes the adapter build a fresh header; the
                // cast requires that header view to be a TextView itself.
                rows.add(((TextView) adapter.getHeaderView(i, null, list)).getText().toString());
            }
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(titleId)).getText().toString());
        }
        return rows;
    }

    @Test
    public void dashboardOpensGoalDurationAndFavouriteTabs() throws Exception {
        DbProviderHelper db = DbProviderHelper.getInstance(RuntimeEnvironment.getApplication());
        // Program 3 is marked favourite before the screen opens, and the Favourites tab is then
        // expected to hold only Evening Calm.
        Program calm = db.getProgram(3);
        db.updateProgram(calm, new Program.Builder(calm).setFavorite(true).build());

        Activity activity = openPrograms();

        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(Arrays.asList("Goal", "Duration", "Favourites"),
                Arrays.asList(tabs.getPageTitle(0), tabs.getPageTitle(1), tabs.getPageTitle(2)));
        // A program may sit under more than one goal, as Morning Stretch and Evening Calm do here.
        assertEquals(Arrays.asList("BEGINNER", "Evening Calm", "Morning Stretch", "FLEXIBILITY", "Deep Stretch", "Morning Stretch",
                "RELAXATION", "Evening Calm"), rows(activity, GoalFragment.class));
        assertEquals(Arrays.asList("UP TO 15 MIN", "Morning Stretch", "15–30 MIN", "Deep Stretch", "30–45 MIN", "Evening Calm"),
                rows(activity, DurationFragment.class));
        assertEquals(Arrays.asList("FAVOURITES", "Evening Calm"), rows(activity, FavouriteFragment.class));
    }

    @Test
    public void aProgramPastAnEmptyBracketIsListedUnderItsOwnDuration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Goes through DbProviderHelper before the file is opened directly, so the helper has set
        // up its database first; the returned program is not needed.
        DbProviderHelper.getInstance(app).getProgram(3);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("asanas-en.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Durations are stored in seconds: 50 * 60 = 3000 seconds is 50 minutes, which falls in
        // the 45–60 MIN bracket.
        file.execSQL("UPDATE program SET duration=? WHERE _id=?", new Object[]{50 * 60, 3});
        file.close();

        // The 30–45 MIN bracket now holds no program and gets no header, and Evening Calm appears
        // under 45–60 MIN.
        assertEquals(Arrays.asList("UP TO 15 MIN", "Morning Stretch", "15–30 MIN", "Deep Stretch", "45–60 MIN", "Evening Calm"),
                rows(openPrograms(), DurationFragment.class));
    }
}
