/*
 * Program list screen that puts three tabs, for goal, duration and favourites, into a pager with a
 * sliding tab strip. A private adapter holds one ProgramTab per page, and each tab supplies its
 * title, its fragment and a bindTab hook that receives the analytics tracker. The tab strip
 * forwards page changes to this activity, and onPageSelected routes the selected position through
 * the adapter's refreshTab to that tab's bindTab. Firebase start-time tracing is recorded before
 * each of onCreate, onStart and onResume hands off to the superclass.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.ui.fragments.DurationFragment;
import com.soldaria.yogacom.pro.ui.fragments.FavouriteFragment;
import com.soldaria.yogacom.pro.ui.fragments.GoalFragment;
import com.yoga.pro.google.paid.R;

import java.util.Arrays;
import java.util.List;

/**
 * Shows three program tabs in a pager and listens for page changes so that the selected tab's
 * bindTab runs each time it is shown.
 */
public class ProgramsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;

    public static Intent createIntent(Context context) {
        return new Intent(context, ProgramsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the launcher-activity create time for Firebase app-start tracing before any
        // setup work runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_view_pager);
        setActionBarTitle(getString(R.string.Programs));

        pager = findViewById(R.id.pager);
        if (pager != null) {
            ProgramsPagerAdapter adapter = new ProgramsPagerAdapter(getFragmentManager(), getResources());
            // The limit equals the tab count (3), so every page stays alive while swiping and no
            // fragment is rebuilt when its tab returns.
            pager.setOffscreenPageLimit(adapter.getCount());
            pager.setAdapter(adapter);

            PagerSlidingTabStrip tabsStrip = findViewById(R.id.tabs);
            tabsStrip.setViewPager(pager);
            // The listener is set on the tab strip, which relays pager page changes to this
            // activity.
            tabsStrip.setOnPageChangeListener(this);
        }
        if (savedInstanceState == null) {
            // No page-change event fires for the initial page, so tab 0 is bound by hand on a
            // fresh start; after recreation this call is skipped.
            onPageSelected(0);
        }

        // Back and up from this screen run without BaseActivity's slide animation.
        setTransitionEnabled(false);
    }

    @Override
    public void onPageSelected(int position) {
        // The guard covers a layout without a pager, where no adapter was created and the cast
        // below would fail.
        if (pager != null) {
            AnalyticsTracker analyticsTracker = YogaApplication.from(this).getAnalyticsTracker();
            ((ProgramsPagerAdapter) pager.getAdapter()).refreshTab(position, analyticsTracker);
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
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramsActivity");
        super.onStart();
    }

    private static final class ProgramsPagerAdapter extends FragmentPagerAdapter {

        private final List<ProgramTab> tabs;

        private ProgramsPagerAdapter(FragmentManager fm, Resources res) {
            super(fm);
            // List order fixes page order: position 0 is goal, 1 is duration, 2 is favourites.
            tabs = Arrays.asList(new GoalFragment.GoalTab(res),
                    new DurationFragment.DurationTab(res),
                    new FavouriteFragment.FavouriteTab(res));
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
            // FragmentPagerAdapter calls this only when no fragment for the position is held by
            // the fragment manager yet, so a new fragment is not made on every swipe.
            return tabs.get(position).createFragment();
        }

        /**
         * Forwards page selection to the tab at that position; the position must be below
         * getCount.
         */
        void refreshTab(int position, AnalyticsTracker analyticsTracker) {
            tabs.get(position).bindTab(analyticsTracker);
        }
    }

    public static abstract class ProgramTab {

        /**
         * Text the tab strip shows for this page, read through getPageTitle.
         */
        final CharSequence title;

        public ProgramTab(CharSequence title) {
            this.title = title;
        }

        public abstract Fragment createFragment();

        public abstract void bindTab(AnalyticsTracker analyticsTracker);
    }
}
