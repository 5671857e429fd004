/*
 * Loads poses grouped by type for the current search text on a background task and shows one list
 * section per type. A new query cancels the previous loader, so only the newest result is shown,
 * and only while the fragment is attached. TypeTab adds the fragment to the poses screen's tabs
 * and reports its screen to analytics.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.db.domain.AsanaType;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.PosesActivity;
import com.yoga.pro.google.paid.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TypeFragment extends PoseListFragment {

    private TypeLoader loader;

    @Override
    public void setSearchQuery(String filter) {
        if (loader != null) {
            // A cancelled AsyncTask skips onPostExecute, which keeps an older query's groups off
            // the list.
            loader.cancel(true);
        }
        loader = new TypeLoader(DbProviderHelper.getInstance(getActivity()));
        loader.execute(filter);
    }

    private class TypeLoader extends AsyncTask<String, Void, Map<AsanaType, List<Pose>>> {

        private DbProviderHelper provider;

        private TypeLoader(DbProviderHelper provider) {
            this.provider = provider;
        }

        /**
         * Hands on the provider's grouping unchanged. Calling execute with no arguments yields an
         * empty map and so an empty list.
         */
        private Map<AsanaType, List<Pose>> loadByType(String... filter) {
            if (filter != null && filter.length > 0) {
                return provider.groupPosesByType(filter[0]);
            } else {
                return new LinkedHashMap<AsanaType, List<Pose>>();
            }
        }

        @Override
        protected Map<AsanaType, List<Pose>> doInBackground(String... filter) {
            return loadByType(filter);
        }

        @Override
        protected void onPostExecute(Map<AsanaType, List<Pose>> result) {
            deliver(result);
        }

        protected void deliver(Map<AsanaType, List<Pose>> result) {
            // Leaves the list alone when the fragment is no longer attached.
            if (isAdded()) {
                showSections(result);
            }
        }
    }

    public static class TypeTab extends PosesActivity.PoseTab {
        public TypeTab(Resources res) {
            super(res.getString(R.string.Type));
        }

        @Override
        public Fragment createFragment() {
            return new TypeFragment();
        }

        @Override
        public void bindTab(AnalyticsTracker tracker) {
            tracker.trackPosesTypeScreen();
        }
    }
}
