/*
 * Loads poses grouped by level for the current search text on a background task and shows each
 * level as a list section. Each new query cancels the loader still running, so only the latest
 * query's result reaches the list, and only while the fragment is attached. LevelTab adds the
 * fragment to the poses screen's tabs and reports its screen to analytics.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.db.domain.AsanaLevel;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.PosesActivity;
import com.yoga.pro.google.paid.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LevelFragment extends PoseListFragment {

    private LevelLoader loader;

    @Override
    public void setSearchQuery(String filter) {
        if (loader != null) {
            // A cancelled task never runs onPostExecute, so its stale result cannot replace the
            // new one.
            loader.cancel(true);
        }
        loader = new LevelLoader(DbProviderHelper.getInstance(getActivity()));
        loader.execute(filter);
    }

    private class LevelLoader extends AsyncTask<String, Void, Map<AsanaLevel, List<Pose>>> {

        private DbProviderHelper provider;

        private LevelLoader(DbProviderHelper provider) {
            this.provider = provider;
        }

        /**
         * Passes the provider's map on as it is, keys and order included. With no filter argument
         * the result is an empty map and the list shows no rows.
         */
        private Map<AsanaLevel, List<Pose>> loadByLevel(String... filter) {
            if (filter != null && filter.length > 0) {
                return provider.groupPosesByLevel(filter[0]);
            } else {
                return new LinkedHashMap<AsanaLevel, List<Pose>>();
            }
        }

        @Override
        protected Map<AsanaLevel, List<Pose>> doInBackground(String... filter) {
            return loadByLevel(filter);
        }

        @Override
        protected void onPostExecute(Map<AsanaLevel, List<Pose>> result) {
            deliver(result);
        }

        protected void deliver(Map<AsanaLevel, List<Pose>> result) {
            if (isAdded()) {
                showSections(result);
            }
        }
    }

    public static class LevelTab extends PosesActivity.PoseTab {
        public LevelTab(Resources res) {
            super(res.getString(R.string.Level));
        }

        @Override
        public Fragment createFragment() {
            return new LevelFragment();
        }

        @Override
        public void bindTab(AnalyticsTracker tracker) {
            tracker.trackPosesLevelScreen();
        }
    }
}
