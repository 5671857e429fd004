/*
 * Shows pose lists in a ViewPager of type, level and alphabetical tabs under a sliding tab strip,
 * and applies the action-bar search to every tab. PosePagerAdapter holds the PoseTab list: each
 * tab supplies its title and fragment, and the selected tab is bound to the analytics tracker. The
 * query is kept in searchQuery, saved across recreation and put back into the search view when the
 * menu is created. Each query change is pushed to every existing tab fragment that implements
 * SearchQueryListener.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.ui.fragments.AlphabetPosesFragment;
import com.soldaria.yogacom.pro.ui.fragments.LevelFragment;
import com.soldaria.yogacom.pro.ui.fragments.TypeFragment;
import com.yoga.pro.google.paid.R;

import java.util.Arrays;
import java.util.List;

public class PosesActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, SearchView.OnQueryTextListener {

    /**
     * filterFragments calls this on every query change or submit for each tab fragment that
     * implements it.
     */
    public static interface SearchQueryListener {
        void setSearchQuery(final String query);
    }

    /**
     * The adapter uses title as the tab strip label, calls createFragment when a page needs its
     * fragment, and calls bindTab when the page is selected.
     */
    public static abstract class PoseTab {
        final CharSequence title;

        public PoseTab(CharSequence title) {
            this.title = title;
        }

        public abstract Fragment createFragment();

        public abstract void bindTab(AnalyticsTracker tracker);
    }

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.PosesActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_view_pager);
        setActionBarTitle(getString(R.string.YogaBase));

        pager = findViewById(R.id.pager);
        if (pager != null) {
            final PosePagerAdapter adapter =
                    new PosePagerAdapter(getFragmentManager(), getResources());
            // Setting the limit to the tab count (three) keeps every tab's fragment alive, so
            // filterFragments can find each one by tag.
            pager.setOffscreenPageLimit(adapter.getCount());
            pager.setAdapter(adapter);
            // giving the PagerSlidingTabStrip the ViewPager
            final PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
            // bind the PagerSlidingTabStrip to ViewPager
            tabsStrip.setViewPager(pager);
            // attach the page change listener inside the activity
            tabsStrip.setOnPageChangeListener(this);
        }

        // On first creation tab 0 is bound to the tracker here; on recreation only the saved query
        // is restored.
        if (savedInstanceState == null) {
            onPageSelected(0);
        } else {
            searchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
        }

        setHomeAsUpEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_poses, menu);

        MenuItem actionSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) actionSearch.getActionView();
        ViewUtils.styleSearchView(searchView);
        searchView.setOnQueryTextListener(this);

        // For a restored non-empty query, the search view is expanded and filled. Passing true
        // submits the query, which runs filterFragments again; clearFocus then takes focus off the
        // field.
        if (!TextUtils.isEmpty(searchQuery)) {
            actionSearch.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, true);
            searchView.clearFocus();
        }

        return true;
    }

    private static final String STATE_SEARCH_QUERY = "state_search_query";
    private String searchQuery = "";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SEARCH_QUERY, searchQuery);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterFragments(query);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterFragments(newText);
        return false;
    }

    private void filterFragments(final String newText) {
        searchQuery = newText;
        if (pager != null) {
            final FragmentManager fragmentManager = getFragmentManager();
            // FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager
            // id>:<position>". A position whose fragment has not been created yet yields null,
            // which the instanceof check skips.
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                final Fragment fragment =
                        fragmentManager.findFragmentByTag(
                                "android:switcher:" + R.id.pager + ":" + i);
                if (fragment instanceof SearchQueryListener) {
                    ((SearchQueryListener) fragment).setSearchQuery(newText);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pager != null) {
            final AnalyticsTracker tracker =
                    YogaApplication.from(this).getAnalyticsTracker();
            ((PosePagerAdapter)pager.getAdapter())
                    .updateTab(position, tracker);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.PosesActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.PosesActivity");
        super.onStart();
    }

    /**
     * The three tabs are fixed at construction, so positions 0 to 2 map to type, level and
     * alphabetical in that order.
     */
    private final class PosePagerAdapter extends FragmentPagerAdapter {

        private final List<PoseTab> tabs;

        private PosePagerAdapter(final FragmentManager fragmentManager,
                                 final Resources resources) {
            super(fragmentManager);

            this.tabs = Arrays.asList(
                    new TypeFragment.TypeTab(resources),
                    new LevelFragment.LevelTab(resources),
                    new AlphabetPosesFragment.AlphabetTab(resources)
            );
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position).createFragment();
        }

        void updateTab(int position, AnalyticsTracker tracker) {
            tabs.get(position).bindTab(tracker);
        }
    }

}
