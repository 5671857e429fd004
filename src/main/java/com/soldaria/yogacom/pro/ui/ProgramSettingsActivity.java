/*
 * Lists four program options as checkable rows whose state is kept in the
 * "PROGRAM_SETTINGS_PREFERENCE" shared preferences, the same file ProgramPosesActivity reads. Each
 * row's checked state is read under ProgramSetting.getCheckedTag for its type, and the adapter's
 * onSettingChanged callback writes the new value under whatever key it passes. Tapping a row opens
 * the music chooser for CHOOSE_MUSIC, does nothing for TEACHER_VOICE and opens the details screen
 * for any other type.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.model.ProgramSetting;
import com.soldaria.yogacom.pro.ui.adapters.ProgramSettingAdapter;
import com.yoga.pro.google.paid.R;

import java.util.ArrayList;
import java.util.List;

public class ProgramSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView settingsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramSettingsActivity");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_program_settings);
        setActionBarTitle(getString(R.string.program_setting));

        final SharedPreferences programPreferences = getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);

        settingsList = findViewById(R.id.listView);
        settingsList.setOnItemClickListener(this);

        // labels and types are parallel arrays matched by index, and the loop runs to
        // labels.length, so a label added without a matching type throws
        // ArrayIndexOutOfBoundsException.
        String[] labels = new String[] { getString(R.string.choose_music), getString(R.string.video_in_program), getString(R.string.teacher_voice), getString(R.string.voice_name_of_poses) };

        ProgramSetting.Type[] types = new ProgramSetting.Type[] { ProgramSetting.Type.CHOOSE_MUSIC, ProgramSetting.Type.VIDEO_DETAILS_IN_PROGRAM, ProgramSetting.Type.TEACHER_VOICE, ProgramSetting.Type.POSE_NAME_VOICING };

        List<ProgramSetting> settingList = new ArrayList<ProgramSetting>();
        for (int i = 0; i < labels.length; i++) {
            boolean isChecked = programPreferences.getBoolean(ProgramSetting.getCheckedTag(types[i]), false);
            settingList.add(new ProgramSetting(labels[i], null, types[i], isChecked, null));
        }

        settingsList.setAdapter(new ProgramSettingAdapter(this, -1, settingList, false) {

            @Override
            public void onSettingChanged(boolean isChecked, String key) {
                SharedPreferences.Editor editor = programPreferences.edit();
                editor.putBoolean(key, isChecked);
                // apply() writes to disk asynchronously, but the in-memory value is visible at
                // once to later reads of the same preferences.
                editor.apply();
            }
        });
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are ProgramSetting objects from the adapter, and the whole object travels to the
        // next screen under "DETAILS_TYPE".
        ProgramSetting setting = (ProgramSetting) parent.getItemAtPosition(position);
        if (setting.getType() == ProgramSetting.Type.CHOOSE_MUSIC) {
            Intent intent = new Intent(this, ProgramSettingsMusicActivity.class);
            intent.putExtra("DETAILS_TYPE", setting);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else
            if (setting.getType() == ProgramSetting.Type.TEACHER_VOICE) {
                // teacher voice has no details screen
            } else {
                Intent intent = new Intent(this, ProgramSettingsDetailsActivity.class);
                intent.putExtra("DETAILS_TYPE", setting);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramSettingsActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramSettingsActivity");

        super.onStart();
    }

}
