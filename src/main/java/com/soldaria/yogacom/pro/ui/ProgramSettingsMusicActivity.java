/*
 * Lists a "None" row followed by music playlists loaded in the background, and lets the user pick
 * the background music for programs. The choice is stored as the playlist title under
 * PROGRAM_MUSIC in the shared program settings preferences. Each change is announced through a
 * local "musicTrackChange" broadcast, which carries the track file path in "localPath"; for no
 * music the path is empty or absent. When the track file is missing, a FileDownloadFragment
 * fetches it first, and cancelling the download reverts to the previous trackName. localPath holds
 * the last announced path, which onResume broadcasts again, while onPause broadcasts
 * "musicTrackPause".
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.ResultAsyncTask;
import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.db.domain.MusicPlaylist;
import com.soldaria.yogacom.pro.db.domain.Track;
import com.soldaria.yogacom.pro.model.ProgramSetting;
import com.soldaria.yogacom.pro.ui.adapters.ProgramSettingAdapter;
import com.soldaria.yogacom.pro.ui.fragments.FileDownloadFragment;
import com.yoga.pro.google.paid.R;

import java.util.ArrayList;
import java.util.List;

public class ProgramSettingsMusicActivity extends BaseActivity {
	private ProgramSetting selectedSetting;
	private ProgramSettingAdapter settingsAdapter;
	private List<ProgramSetting> settings;
	private SharedPreferences preferences;
	/**
	 * Path last announced; empty means no music. onResume broadcasts it again.
	 */
	private String localPath = "";
	private boolean pendingChange = false;
	/**
	 * Set by onUserLeaveHint and cleared in onResume; while it is set, a finished download is not
	 * announced.
	 */
	private boolean leaving = false;
	/**
	 * Title of the current track, without ".mp3" and with spaces for underscores; a cancelled
	 * download restores the selection to it.
	 */
	private String trackName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramSettingsMusicActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_settings_music);
		
		preferences = getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
		
		setActionBarTitle(getString(R.string.program_setting));

		if (getIntent().getExtras() != null) {
			selectedSetting = getIntent().getParcelableExtra("DETAILS_TYPE");
			setActionBarTitle(selectedSetting.getName());
		}
		settings = new ArrayList<ProgramSetting>();
		
		final ListView musicList = findViewById(R.id.music_list);
		// A click within 600 ms of the previous one is dropped, so a quick second tap does not run
		// onSettingSelected again.
		musicList.setOnItemClickListener(new ThrottledClickListener() {	  
			
			@Override
			void onThrottledItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ProgramSettingsMusicActivity.this.onSettingSelected(adapterView, view, position, id);        
			}
	  
		});
		// Left empty because selection is handled by the item click listener.
		settingsAdapter = new ProgramSettingAdapter(ProgramSettingsMusicActivity.this, -1, settings, true) {
			@Override
			public void onSettingChanged(boolean isChecked, String key) {
            
			}
		};
		musicList.setAdapter(settingsAdapter);
		// Fills settings asynchronously, so the list stays empty until the task's result arrives.
		loadPlaylists();
	}
	
	
	
	/**
	 * Stores the clicked row, moves the check mark and then announces the track. Row 0 ("None")
	 * stores an empty title and broadcasts without a path. Any other row stores its title, and its
	 * path is broadcast only once the file exists, after a download when needed.
	 */
	final void onSettingSelected(AdapterView<?> adapterView, View view, int position, long id) {
		ProgramSetting setting = (ProgramSetting) adapterView.getItemAtPosition(position);		
		final Track track = new Track();
		track.setFileName(setting.getName());
		String trackPath = "";
		
		if(position == 0)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(ProgramSetting.Type.PROGRAM_MUSIC.name(), "");
			editor.apply();	
			
			final Intent intent = new Intent("musicTrackChange");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			localPath = "";
		}
		else
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(ProgramSetting.Type.PROGRAM_MUSIC.name(), setting.getName());
			editor.apply();
			
			// Spaces anywhere in the returned path become underscores and ".mp3" is appended; this
			// path is used only when the file already exists.
			trackPath = track.getLocalTrackPath(this).replace(" ", "_") + ".mp3";	
		}
		

		for (ProgramSetting s : settings) {
			s.setIsChecked(false);
			if (s.getName().equalsIgnoreCase(setting.getName())) {
				s.setIsChecked(true);
			}
		}
		
		settingsAdapter.notifyDataSetChanged();
		
		if(position == 0)
		{
			this.trackName = "";
		}
		else
		{
			// Row values hold the playlist id as text (see populateSettings); None's empty value
			// is never parsed, because position 0 takes the other branch.
			final int playListId = Integer.parseInt( setting.getValue() );
			final Track playlistTrack = dataProvider.getPlaylistTrack(playListId);
			
			if (!FileUtils.fileExists( playlistTrack.getLocalTrackPath(this) )) 
			{
				FileDownloadFragment downloadFragment = FileDownloadFragment.newInstance(playlistTrack.getServerTrackPath(), playlistTrack.getLocalTrackPath(this));
				// Set before the download starts, so onDownloadComplete and a later onResume
				// broadcast this path.
				localPath = playlistTrack.getLocalTrackPath(this);

				downloadFragment.setListener(new FileDownloadFragment.DownloadListener() {

					@Override
					public void onDownloadComplete() {
						
						// When the user has left the screen, nothing is broadcast here; onResume
						// later announces localPath.
						if(!leaving) 
						{
							// A file name such as "Evening_Calm.mp3" becomes "Evening Calm".
							trackName = playlistTrack.getFileName().replace(".mp3", "").replace("_", " ");
							final Intent intent = new Intent("musicTrackChange");
							intent.putExtra("localPath", localPath);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						} 
						else
						{
							pendingChange = true;
						}				
				
					}

					@Override
					public void onDownloadCancelled() {
						// Reverts the stored choice to the track announced before, which is empty
						// when there was none.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(ProgramSetting.Type.PROGRAM_MUSIC.name(), trackName);
						editor.apply();
						
						Track track = new Track();
						track.setFileName(trackName);						
						// getActivity() is used because "this" here is the listener, not the
						// activity. No earlier track announces no music.
						localPath = trackName.length() == 0 ? "" : track.getLocalTrackPath(getActivity()).replace(" ", "_") + ".mp3";
						
						final Intent intent = new Intent("musicTrackChange");
						intent.putExtra("localPath", localPath);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						
						int index=0;						
						for (ProgramSetting setting : settings)
						{
							setting.setIsChecked(false);
							// Row 0 is checked when the previous track is empty, since the None
							// row's label is not an empty name.
							if (setting.getName().equalsIgnoreCase(trackName) || (index == 0 && trackName.length() == 0)) {
								setting.setIsChecked(true);
							}
							index++;
						}
						settingsAdapter.notifyDataSetChanged();						
						
					}				

				});
				downloadFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.LoadingDialog);
				downloadFragment.show(getFragmentManager(), "loadingFragment");
			} else {	
				// The file is already on disk, so the track is announced at once.
				this.trackName = playlistTrack.getFileName().replace(".mp3", "").replace("_", " ");
				localPath = trackPath;
				final Intent intent = new Intent("musicTrackChange");
				intent.putExtra("localPath", trackPath);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}

	}
	
	/** Ignores clicks that follow the previous one within 600 ms. */
	abstract class ThrottledClickListener implements AdapterView.OnItemClickListener {
	    /**
	     * Starts at 0, so the first click passes whenever the uptime exceeds 600 ms.
	     */
	    private long lastClickTime;

	    @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	      final long now = SystemClock.uptimeMillis();
	      final long elapsedSinceLastClick = now - lastClickTime;
	      // Updated even for dropped clicks, so taps that keep coming less than 600 ms apart keep
	      // being dropped.
	      lastClickTime = now;

	      if (elapsedSinceLastClick > 600) {
	          onThrottledItemClick(adapterView, view, position, id);
	      }
	    }

	    abstract void onThrottledItemClick(AdapterView<?> adapterView, View view, int position, long id);
	  }

	public Activity getActivity() {
		return this;
	}
	
	@Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks that the user is leaving the screen, which holds back the announcement of a
        // download that finishes meanwhile.
        leaving = true;
    }

	@Override
	public void onPause() {
		super.onPause();
		// Asks the music receiver to pause while this screen is not in front.
		final Intent intent = new Intent("musicTrackPause");
		LocalBroadcastManager.getInstance(ProgramSettingsMusicActivity.this).sendBroadcast(intent);
	}

	@Override
	public void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramSettingsMusicActivity");
		super.onResume();

		// Announces the current path again, so the music matches localPath when the screen
		// returns.
		final Intent intent = new Intent("musicTrackChange");
		intent.putExtra("localPath", localPath);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

		leaving = false;
		pendingChange = false;
	}

	private void loadPlaylists() {

		new ResultAsyncTask<Void, List<MusicPlaylist>>() {

			@Override
			public List<MusicPlaylist> runInBackground(Void param) {
				return queryPlaylists(param);
			}

			@Override
			public void onResult(List<MusicPlaylist> result) {
				populateSettings(result);
			}

			public List<MusicPlaylist> queryPlaylists(Void params) {
				return ProgramSettingsMusicActivity.this.dataProvider.getPlaylists();
			}

			public void populateSettings(List<MusicPlaylist> playlists) {
				
				// A non-empty stored title is announced at once, so its music plays when the
				// screen opens.
				final String selectedMusic = preferences.getString(ProgramSetting.Type.PROGRAM_MUSIC.name(), "");

				boolean isChecked = false;
					
				if (selectedMusic != null && !selectedMusic.equalsIgnoreCase("")) 
				{
					trackName = selectedMusic;	
					
					final Track track = new Track();
					track.setFileName(selectedMusic);					
					localPath = track.getLocalTrackPath(getActivity()).replace(" ", "_") + ".mp3";	
										
					final Intent intent = new Intent("musicTrackChange");
					intent.putExtra("localPath", localPath);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);					
				}
			
				// None is checked only when no title is stored.
				if("".equalsIgnoreCase(selectedMusic))
					isChecked = true;

				settings.add(new ProgramSetting(getString(R.string.None), "", ProgramSetting.Type.PROGRAM_MUSIC, isChecked, ""));			
				
				for (MusicPlaylist p : playlists) {
					isChecked = false;
					if (selectedMusic != null)
						isChecked = selectedMusic.equalsIgnoreCase(p.getTitle());

					// The playlist id is kept as the row value and parsed back in
					// onSettingSelected.
					settings.add(new ProgramSetting(p.getTitle(), "" + p.getId(), ProgramSetting.Type.PROGRAM_MUSIC, isChecked, ""));
				}
				settingsAdapter.setSettings(settings);
				settingsAdapter.notifyDataSetChanged();
			}
		}.execute(new Void[0]);
	}



	
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramSettingsMusicActivity");
		super.onStart();
	}
	



}
