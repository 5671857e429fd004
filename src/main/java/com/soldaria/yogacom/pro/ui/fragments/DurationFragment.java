/*
 * Groups every program into duration bands on a background task and shows each non-empty band as a
 * list section, titled from the program_duration string array. Data loads only while the list is
 * empty, so later reloads keep the first result. DurationTab adds the fragment to the programs
 * screen's tabs and reports its screen to analytics.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DurationFragment extends ProgramListFragment {

    /**
     * Inclusive upper bounds in minutes for each band, matched by index to the program_duration
     * titles: 15 minutes falls in band 0 and 16 in band 1. The last bound catches every int, so
     * the band search cannot run past the array. The titles array needs an entry for every band
     * reached.
     */
    private static final int[] DURATION_LIMITS = new int[] {15, 30, 45, 60, Integer.MAX_VALUE};

    @Override
    void reloadData() {
        // Data loads once; later reloads leave a filled list as it is.
        if (!isListEmpty()) {
            return;
        }
        new ResultAsyncTask<Void, Map<? extends Dictionary, List<Program>>>() {
            @Override public Map<? extends Dictionary, List<Program>> runInBackground(Void param) {
                return collectDurations(param);
            }

            @Override public void onResult(Map<? extends Dictionary, List<Program>> result) {
                deliver(result);
            }

            public Map<? extends Dictionary, List<Program>> collectDurations(Void arg) {
                String[] sections = getResources().getStringArray(R.array.program_duration);

                // Insertion order is kept, so the sections appear from shortest to longest.
                Map<Dictionary, List<Program>> sectionItems = new LinkedHashMap<Dictionary, List<Program>>();

                DbProviderHelper dbProvider = DbProviderHelper.getInstance(getActivity());
                List<Program> allPrograms = dbProvider.getAllPrograms();
                List<Program> sectionPrograms = null;
                int sectionPosition = -1;
                // Moves on to the first section whose limit the duration fits, which relies on
                // programs arriving by ascending duration. Example: 10, 20 and 50 minutes give 10
                // in section 0 (limit 15), 20 in section 1 (limit 30), and 50 in section 3 (limit
                // 60). Sections with no programs get no header. No programs gives an empty map.
                for (Program p : allPrograms) {
                    int durationInMinutes = p.getDurationInMinutes();
                    if (sectionPosition == -1 || durationInMinutes > DURATION_LIMITS[sectionPosition]) {
                        // starts a later section once the duration passes the current limit
                        sectionPosition++;
                        while (durationInMinutes > DURATION_LIMITS[sectionPosition]) {
                            sectionPosition++;
                        }
                        // The band index doubles as the header id, so each band gets a distinct id
                        // and its own header.
                        Dictionary anchor = new Dictionary(sectionPosition, sections[sectionPosition]);
                        sectionPrograms = new ArrayList<Program>();
                        sectionItems.put(anchor, sectionPrograms);
                    }
                    // Never null here: sectionPosition starts at -1, so the first program always
                    // opens a section.
                    sectionPrograms.add(p);
                }
                return sectionItems;
            }

            public void deliver(Map<? extends Dictionary, List<Program>> result) {
                if (isAdded()) {
                    showSections(result);
                }
            }
        }.execute();
    }

    public static class DurationTab extends ProgramsActivity.ProgramTab {
        public DurationTab(Resources res) {
            super(res.getString(R.string.Duration));
        }

        @Override
        public Fragment createFragment() {
            return new DurationFragment();
        }

        @Override
        public void bindTab(AnalyticsTracker tracker) {
            tracker.trackProgramsDurationScreen();
        }
    }
}
