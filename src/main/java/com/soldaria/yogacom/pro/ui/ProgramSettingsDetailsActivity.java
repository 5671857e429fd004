/*
 * Shows the options of one program setting, chosen by the ProgramSetting passed as the
 * "DETAILS_TYPE" extra, as a list and stores the user's choice in the
 * "PROGRAM_SETTINGS_PREFERENCE" preferences. onCreate opens the preferences before calling
 * loadSettings, which reads them to build the rows and decide which rows start checked. Checkbox
 * changes reported by the adapter are saved as booleans under the key the adapter passes. A row
 * click saves the row's value under its section and leaves that row as the only checked one.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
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

public class ProgramSettingsDetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView settingsList;
	private ProgramSetting selectedSetting;
	private List<ProgramSetting> settings;
	private ProgramSettingAdapter adapter;	
	private SharedPreferences preferences;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramSettingsDetailsActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_settings_details);

		preferences = getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
				
		setActionBarTitle(getString(R.string.program_setting));
		
		if(getIntent().getExtras() != null){
			// selectedSetting decides in loadSettings which rows are built, and its name becomes
			// the title.
			selectedSetting = getIntent().getParcelableExtra("DETAILS_TYPE");
			setActionBarTitle(selectedSetting.getName());
		}
		
		settings = loadSettings( preferences );
		
		settingsList = findViewById(R.id.program_settings_details_list);
		settingsList.setOnItemClickListener(this);		
		// The adapter shares the settings list, so the checked flags changed in onItemClick show
		// after notifyDataSetChanged.
		adapter = new ProgramSettingAdapter(ProgramSettingsDetailsActivity.this, -1, settings, true){
			@Override
			public void onSettingChanged(boolean isChecked, String key) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(key, isChecked);
				editor.commit();
			}
			
		};
		settingsList.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		ProgramSetting setting = (ProgramSetting)adapterView.getItemAtPosition(position);
		SharedPreferences.Editor editor = preferences.edit();
		// Every voicing row has the same section, POSE_NAME_VOICING, so a click replaces the
		// earlier choice; picking the row whose value is "san" stores "san".
		editor.putString(setting.getSection(), setting.getValue());
		editor.commit();		
		
		// Rows are matched by name, so only rows named like the clicked one stay checked.
		for(ProgramSetting s : settings)
		{
			s.setIsChecked(false);				
			
			if(s.getName().equals( setting.getName() ))
				s.setIsChecked(true);				
		}
		adapter.notifyDataSetChanged();
		
	}
	
	
	private List<ProgramSetting> loadSettings( SharedPreferences prefs ) {		
		List<ProgramSetting> rows = new ArrayList<ProgramSetting>();
		
		boolean isChecked = false;
		// Only these two setting names produce rows; any other name gives an empty list.
		if(selectedSetting.getName().equals(getString(R.string.video_in_program))){			
			isChecked = prefs.getBoolean(ProgramSetting.getCheckedTag(ProgramSetting.Type.VIDEO_DETAILS_IN_PROGRAM), false);
			rows.add(new ProgramSetting(getString(R.string.video_in_program), null, ProgramSetting.Type.VIDEO_DETAILS_IN_PROGRAM, isChecked, null));
		} else if(selectedSetting.getName().equals(getString(R.string.voice_name_of_poses))){
			
			String[] listTitles = getResources().getStringArray(R.array.name_voicing);			
			// Title i is stored as languages[i], so the name_voicing array must not have more than
			// three entries.
			String[] languages = {"", "lang", "san"};			
			
			for(int i=0; i < listTitles.length; i++){
				
				// A row is checked when the stored value equals its own value; with nothing
				// stored, no row is checked.
				String storedVoicing = prefs.getString(ProgramSetting.Type.POSE_NAME_VOICING.name(), null);
				isChecked = false;
				if(storedVoicing != null)	 
					isChecked = storedVoicing.equals(languages[i]);
				
				rows.add(new ProgramSetting(listTitles[i], languages[i], ProgramSetting.Type.POSE_NAME_VOICING, isChecked, ProgramSetting.Type.POSE_NAME_VOICING.name()));					
			}
		}		
			
		return rows;
	}


	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramSettingsDetailsActivity");
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramSettingsDetailsActivity");
		super.onStart();
	}
	
	

}
