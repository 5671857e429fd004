/*
 * Loads poses grouped by first letter for the current search text on a background task and hands
 * them to the list as sections, one per letter. Each new query cancels the previous loader, so an
 * older, slower result cannot overwrite a newer one. Results reach the list only while the
 * fragment is still attached. AlphabetTab plugs the fragment into the poses screen's tabs and
 * reports its screen to analytics.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.PosesActivity;
import com.yoga.pro.google.paid.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlphabetPosesFragment extends PoseListFragment {

    private AlphabetLoader loader;

    @Override
    public void setSearchQuery(String filter) {
        if (loader != null) {
            loader.cancel(true);
        }
        loader = new AlphabetLoader(DbProviderHelper.getInstance(getActivity()));
        loader.execute(filter);
    }

    private class AlphabetLoader extends AsyncTask<String, Void, Map<Dictionary, List<Pose>>> {

        private DbProviderHelper provider;

        private AlphabetLoader(DbProviderHelper provider) {
            this.provider = provider;
        }

        /**
         * A call with no filter arguments gives an empty map. Each letter becomes a Dictionary
         * whose id is the character and whose name is that letter as a string, so each letter gets
         * its own header. LinkedHashMap keeps the provider's letter order.
         */
        private Map<Dictionary, List<Pose>> loadPoses(String... filter) {
            Map<Dictionary, List<Pose>> result;
            if (filter != null && filter.length > 0) {
                Map<Character, List<Pose>> poseMap = provider.groupPosesByLetter(filter[0]);
                result = new LinkedHashMap<Dictionary, List<Pose>>(poseMap.size());
                for (Map.Entry<Character, List<Pose>> entry : poseMap.entrySet()) {
                    result.put(new Dictionary(entry.getKey(), String.valueOf(entry.getKey())), entry.getValue());
                }
            } else {
                result = new LinkedHashMap<Dictionary, List<Pose>>();
            }

            return result;
        }

        @Override
        protected Map<Dictionary, List<Pose>> doInBackground(String... filter) {
            return loadPoses(filter);
        }

        @Override
        protected void onPostExecute(Map<Dictionary, List<Pose>> result) {
            deliver(result);
        }

        protected void deliver(Map<Dictionary, List<Pose>> result) {
            // Skips binding when the fragment was detached while loading.
            if (isAdded()) {
                showSections(result);
            }
        }
    }

    public static class AlphabetTab extends PosesActivity.PoseTab {
        public AlphabetTab(Resources res) {
            super(res.getString(R.string.AsanaAlphabet));
        }

        @Override
        public Fragment createFragment() {
            return new AlphabetPosesFragment();
        }

        @Override
        public void bindTab(AnalyticsTracker tracker) {
            tracker.trackPosesAzScreen();
        }
    }
}
