/*
 * Reaches PosesActivity as a user would: it skips login on the dashboard, taps the poses tile and
 * builds the activity from the intent that tap starts. It then checks the three tabs, by type, by
 * level and A–Z. tabs() flattens each tab's adapter into one line: a header and a colon wherever
 * the header id changes, then each pose's Sanskrit name. ALL and the search expectations are
 * written in that form, and an empty line stands for an empty tab.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.ui.adapters.PoseAdapter;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PosesActivityTest {
    /**
     * One line per tab in pager order; the A–Z tab groups by first letter, so each of its six
     * poses has a one-letter section of its own.
     */
    private static final List<String> ALL = Arrays.asList(
            "SEATED: Baddha Konasana Nadi Shodhana Paschimottanasana STANDING: Tadasana Utkatasana Vrikshasana",
            "BEGINNER: Baddha Konasana Nadi Shodhana Tadasana Utkatasana ADVANCED: Paschimottanasana Vrikshasana",
            "B: Baddha Konasana N: Nadi Shodhana P: Paschimottanasana T: Tadasana U: Utkatasana V: Vrikshasana");
    private PosesActivity activity;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Skips login first, then takes the intent the pose tile starts and builds PosesActivity
        // from it.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.facebook_skip).performClick();
        dashboard.findViewById(R.id.pose_layout).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        activity = Robolectric.buildActivity(PosesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StickyListHeadersListView list(int tab) {
        // Finds a tab's fragment by the tag FragmentPagerAdapter gives each page,
        // "android:switcher:" plus the pager id and position.
        return (StickyListHeadersListView) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(android.R.id.list);
    }

    /** A tab's rows as shown: each section's header, then its poses' Sanskrit names. */
    private List<String> tabs() {
        String[] tabs = new String[3];
        for (int t = 0; t < 3; t++) {
            StickyListHeadersListView list = list(t);
            PoseAdapter adapter = (PoseAdapter) list.getAdapter();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < adapter.getCount(); i++) {
                // A header goes before the first row and wherever getHeaderId differs from the row
                // above; an adapter with no rows yields an empty line.
                if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                    text.append(i == 0 ? "" : " ").append(((TextView) adapter.getHeaderView(i, null, list)).getText()).append(":");
                }
                text.append(" ").append(adapter.getItem(i).sanskritName);
            }
            tabs[t] = text.toString();
        }
        return Arrays.asList(tabs);
    }

    @Test
    public void tabsShowTitlesSwipeAndListTheSeedAsanasInSections() {
        // The tab strip must show the three titles in this order.
        assertEquals(Arrays.asList("Type", "Level", "A–Z"), Jobs.visibleTexts(activity.findViewById(R.id.tabs)));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Moving back to page 1 through the pager itself checks that paging works in the other
        // direction too.
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ALL, tabs());
    }

    @Test
    public void searchFiltersEveryTab() {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The query is set without submitting; "tree" does not occur in "Vrikshasana", so the
        // filter matches more than the Sanskrit name, and every tab is left with that one pose in
        // its section.
        search.setQuery("tree", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STANDING: Vrikshasana", "ADVANCED: Vrikshasana", "V: Vrikshasana"), tabs());
        search.setQuery("nothing like it", false);
        shadowOf(Looper.getMainLooper()).idle();
        // A query matching nothing empties every tab, and clearing it restores the full lists.
        assertEquals(Arrays.asList("", "", ""), tabs());
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ALL, tabs());
    }

    @Test
    @Config(shadows = DownloadServiceStandIn.class)
    public void rowOpensItsPose() {
        // Position 5 in the A–Z list is Vrikshasana, the last of B, N, P, T, U, V; the click goes
        // to the ListView that the sticky-header view wraps.
        list(2).getWrappedList().performItemClick(null, 5, 0);
        PoseActivity pose = Robolectric.buildActivity(PoseActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Vrikshasana", ((TextView) pose.findViewById(R.id.asanaTitle)).getText().toString());
    }
}
