/*
 * Shows the user's favourite programs as one list section, loaded on a background task each time
 * reloadData runs. Unlike the duration and goal tabs, it reloads even when the list is already
 * filled, so changes to favourites show on the next reload. FavouriteTab adds the fragment to the
 * programs screen's tabs and reports its screen to analytics.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.Fragment;
import android.content.res.Resources;

import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.ResultAsyncTask;
import com.soldaria.yogacom.pro.db.domain.Dictionary;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.ProgramsActivity;
import com.yoga.pro.google.paid.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouriteFragment extends ProgramListFragment {

    @Override
    void reloadData() {
        new ResultAsyncTask<Void, Map<? extends Dictionary, List<Program>>>() {
            @Override public Map<? extends Dictionary, List<Program>> runInBackground(Void param) {
                return collectFavourites(param);
            }

            @Override public void onResult(Map<? extends Dictionary, List<Program>> result) {
                deliver(result);
            }

            public Map<? extends Dictionary, List<Program>> collectFavourites(Void arg) {
                return loadFavourites();
            }

            // The map holds a single key, so HashMap ordering does not matter. The section id is 0
            // and its title is the Favourite string. An empty favourites list gives a section with
            // no rows, which draws nothing.
            private Map<Dictionary, List<Program>> loadFavourites() {
                Map<Dictionary, List<Program>> sectionedPrograms = new HashMap<Dictionary, List<Program>>();

                // loads favorite programs
                DbProviderHelper dbProvider = DbProviderHelper.getInstance(getActivity());
                List<Program> favoriteList = dbProvider.getFavoritePrograms();
                sectionedPrograms.put(new Dictionary(0, getString(R.string.Favourite)), favoriteList);

                return sectionedPrograms;
            }

            public void deliver(Map<? extends Dictionary, List<Program>> result) {
                // Drops the result of a task that finishes after the fragment is detached.
                if (isAdded()) {
                    showSections(result);
                }
            }
        }.execute();
    }

    public static class FavouriteTab extends ProgramsActivity.ProgramTab {
        public FavouriteTab(Resources res) {
            super(res.getString(R.string.Favourite));
        }

        @Override
        public Fragment createFragment() {
            return new FavouriteFragment();
        }

        @Override
        public void bindTab(AnalyticsTracker tracker) {
            tracker.trackProgramsFavoriteScreen();
        }
    }
}
