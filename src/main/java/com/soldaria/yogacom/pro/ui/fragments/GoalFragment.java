/*
 * Shows programs by goal on a background task, with a beginner section placed ahead of the goal
 * sections the database provides. Data loads only while the list is empty, so a filled list stays
 * as it is on later reloads. GoalTab adds the fragment to the programs screen's tabs and reports
 * its screen to analytics.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoalFragment extends ProgramListFragment {

    @Override
    void reloadData() {
        if (!isListEmpty()) {
            return;
        }
        new ResultAsyncTask<Void, Map<? extends Dictionary, List<Program>>>() {
            @Override public Map<? extends Dictionary, List<Program>> runInBackground(Void param) {
                return collectGoals(param);
            }

            @Override public void onResult(Map<? extends Dictionary, List<Program>> result) {
                deliver(result);
            }

            public Map<? extends Dictionary, List<Program>> collectGoals(Void arg) {
                // LinkedHashMap keeps the beginner section first and the goal sections in the
                // provider's order.
                Map<Dictionary, List<Program>> sectionedPrograms = new LinkedHashMap<Dictionary, List<Program>>();
                DbProviderHelper dbProvider = DbProviderHelper.getInstance(getActivity());

                // adds beginner part
                List<Program> byLevel = dbProvider.getProgramsByLevel(1);
                // The beginner header uses id -1 and holds the programs the provider returns for
                // level 1.
                sectionedPrograms.put(new Dictionary(-1, getString(R.string.program_level_item1)), byLevel);

                // adds goals part
                Map<? extends Dictionary, List<Program>> items = dbProvider.getProgramsByGoal();
                // Appends the goal sections after the beginner one, in the order the provider's
                // map iterates.
                sectionedPrograms.putAll(items);

                return sectionedPrograms;
            }

            public void deliver(Map<? extends Dictionary, List<Program>> result) {
                // Only an attached fragment updates its list.
                if (isAdded()) {
                    showSections(result);
                }
            }
        }.execute();
    }

    public static class GoalTab extends ProgramsActivity.ProgramTab {
        public GoalTab(Resources res) {
            super(res.getString(R.string.Goal));
        }

        @Override
        public Fragment createFragment() {
            return new GoalFragment();
        }

        @Override
        public void bindTab(AnalyticsTracker tracker) {
            tracker.trackProgramsGoalsScreen();
        }
    }
}
