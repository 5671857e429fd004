/*
 * Runs one pose within a program: it shows the pose image, its names and a countdown, plays voice
 * clips and music, and first downloads any missing resources. On view creation it reads the Pose
 * from its arguments and prepares the countdown. If every resource file exists locally it starts
 * playback; otherwise it submits the files to the shared Downloader and shows progress until
 * PoseDownloadListener reports completion. The host activity owns the playing flag through
 * PlayListener, and menuVisible marks this fragment as the current page, which alone may start the
 * timer. A fresh start plays a name clip or timer sound; its completion broadcast opens the video
 * activity (request 200) or starts teacher voice and the timer, and the timer's end is reported
 * through onTimerEnd.
 */
package com.soldaria.yogacom.pro.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.download.AbstractDownloadListener;
import com.soldaria.yogacom.pro.download.DownloadListener;
import com.soldaria.yogacom.pro.download.Downloader;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.app.TeacherVoiceService;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.soldaria.yogacom.pro.utils.Preconditions;
import com.soldaria.yogacom.pro.utils.StreamUtils;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Track;
import com.soldaria.yogacom.pro.model.ProgramSetting;
import com.soldaria.yogacom.pro.ui.PoseActivity;
import com.soldaria.yogacom.pro.ui.ProgramVideoActivity;
import com.soldaria.yogacom.pro.ui.widget.Countdown;
import com.soldaria.yogacom.pro.ui.widget.LoadingView;
import com.yoga.pro.google.paid.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class ProgramPoseFragment extends Fragment implements View.OnClickListener {

    private ImageButton playButton;
    private ImageButton infoButton;

    private Pose pose;

    private ImageView poseImage;
    private LoadingView loadingView;

    private TextView durationText;

    private Downloader downloader;
    private DownloadListener downloadListener;
    private PlayListener playListener;
    private SharedPreferences settings;
    private BroadcastReceiver musicReceiver;
    private Countdown timer;
    private MusicService.MusicServiceBuilder voiceService;
    private ActionBarListener actionBarListener;
    private PurchaseSettings purchaseSettings;
    /**
     * Mirrors the last setMenuVisibility value and gates every step that starts the timer or
     * video.
     */
    private boolean menuVisible = false;
    /**
     * True from startTimerPlayback until the timer finishes or visibility changes. It decides
     * whether playing resumes voice and timer or starts a fresh name clip.
     */
    private boolean timerStarted = false;

	public static ProgramPoseFragment newInstance(Pose pose) {
		final Bundle args = new Bundle();
		args.putParcelable("POSE_KEY", pose);
		ProgramPoseFragment fragment = new ProgramPoseFragment();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		if (activity instanceof ActionBarListener) {
			actionBarListener = (ActionBarListener) activity;
		}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        actionBarListener = null;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fails fast if the host cannot report or receive the shared playing state.
		Preconditions.checkArgument(getActivity() instanceof PlayListener, "Host activity must implement PlayListener");
		playListener = (PlayListener) getActivity();
		downloader = YogaApplication.from(getActivity()).getDownloader();
		// The same preference file is read again in startPlayback for the music track.
		settings = getActivity().getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);

		pose = getArguments().getParcelable("POSE_KEY");
		voiceService = new MusicService.MusicServiceBuilder(TeacherVoiceService.class, getActivity());
		musicReceiver = new VoiceCompletionReceiver();
		// A recreated fragment keeps its timer state, so onResume continues the countdown instead
		// of replaying the name clip.
		timerStarted = savedInstanceState != null && savedInstanceState.getBoolean("TimerStarted");

		final View view = inflater.inflate(R.layout.fragment_program_pose, container, false);
		bindViews(view);

        // The timer must exist before startOrPrepare, because startPlayback and setMenuVisibility
        // call it.
        updateTimer();
		startOrPrepare();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		purchaseSettings = YogaApplication.from(getActivity()).getSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("TimerStarted", timerStarted);
	}

    /**
     * The first call creates the countdown from the pose duration, and later calls rewind the same
     * instance.
     */
    private void updateTimer() {
        if (timer == null) {
			timer = new TimerCallback(pose.duration);
		} else {
			timer.restart();
		}
    }

    private void bindViews(View view) {
        playButton = view.findViewById(R.id.btn_play);
        infoButton = view.findViewById(R.id.btn_info);
        durationText = view.findViewById(R.id.pose_duration);
        poseImage = view.findViewById(R.id.pose_image);
        loadingView = view.findViewById(R.id.loading_view);
        final TextView descriptionText = view.findViewById(R.id.pose_description_label);
        final TextView nameText = view.findViewById(R.id.pose_name_label);

		descriptionText.setText(pose.name);
		nameText.setText(pose.sanskritName);

		// The close button sits inside the loading view and is routed through onClick.
		loadingView.findViewById(android.R.id.closeButton).setOnClickListener(this);
		poseImage.setOnClickListener(this);
		playButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);

        // The initial button visibility follows the host's playing state.
        showPlayingState(playListener.isPlaying());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels this pose's outstanding downloads and detaches the listener so callbacks stop
		// after destruction.
		stopDownload();
	}

    private void startOrPrepare() {
		if (areFilesReady()) {
			startPlayback();
		} else {
			startDownload();
		}
	}

	private boolean areFilesReady() {
		// Ready only when every local path in the resource map exists on disk.
		return FileUtils.allExist(PoseResources.getResourceMap(getActivity(), pose).values());
	}

	private void startDownload() {
		ViewUtils.setVisibleOrGone(true, loadingView);
		final Map<String, String> resources = PoseResources.getResourceMap(getActivity(), pose);
		// A view created again for the same fragment replaces the listener of the earlier view.
		downloader.removeListener(downloadListener);
		downloadListener = new PoseDownloadListener(resources);
		downloader.addListener(downloadListener);
		downloader.submitAll(resources, pose.name);
	}

	private void stopDownload() {
		final Set<String> downloads = PoseResources.getResourceMap(getActivity(), pose).keySet();
		// Downloads are cancelled by the resource map keys, the same map that startDownload
		// submitted.
		downloader.cancelAll(downloads);
		downloader.removeListener(downloadListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 200 is the one used for the video activity in onReadyToStart. If this page
		// is still current when the video returns, playback restarts from the beginning with the
		// timer running.
		if (requestCode == 200) {
			if (menuVisible) {
				playListener.resetPlayback();
				startTimerPlayback();
				playListener.setPlayingState(true);
				showPlayingState(true);
				setActionBarVisible(false);
			}
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
		// Every visibility change clears timerStarted, so both leaving and becoming the current
		// page start from a fresh state.
		timerStarted = false;

		// pose is null until onCreateView, so visibility calls made earlier do nothing.
		if (pose != null) {
			final boolean filesReady = areFilesReady();
			// Voice is paused unless the files are ready and the host is playing.
			if (!filesReady || !playListener.isPlaying())
				voiceService.pause();

			// Three cases. If the page is not current or video is off, only the buttons are
			// refreshed and the timer rewound, so swiping away stops the countdown. If the page is
			// current and files are ready, playback starts. Otherwise the loading view is shown
			// with the image, buttons and action bar hidden.
			if (!menuVisible || !playListener.isVideoEnabled()) {
                showPlayingState(playListener.isPlaying());
				timer.restart();
			} else if (filesReady) {
				startPlayback();
			} else {
				ViewUtils.setVisibleOrGone(true, loadingView);
				ViewUtils.setVisibleOrInvisible(false, poseImage);
				showPlayingState(false);
				setActionBarVisible(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Delegate to @MusicCompletionReceiver
		final IntentFilter intentFilter = new IntentFilter(MusicService.MusicCompletionReceiver.ACTION_COMPLETION);
		// Registered only while resumed, so voice completions during pause do not start the timer.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicReceiver, intentFilter);

		// The timer resumes only if it had started; otherwise the voice completion continues the
		// sequence.
		if (playListener.isPlaying()) {
			voiceService.resume();
			if (timerStarted) {
				timer.resume();
			}
		}

		final boolean filesReady = areFilesReady();
		// While files are still downloading, the loading view keeps its state and nothing else is
		// touched.
		if (filesReady) {
			showPlayingState(playListener.isPlaying());
			setActionBarVisible(!playListener.isPlaying());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicReceiver);
		// Leaving the current page pauses at once. With immediately true, the host's state changes
		// but the views and action bar are left alone.
		if (menuVisible && playListener.isPlaying()) {
			applyPlayState(false, true);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case android.R.id.closeButton:
				getActivity().onBackPressed();
				break;
			case R.id.pose_image:
			case R.id.btn_play:
				// Both the pose image and the play button toggle the host's playing state.
				setPlaying(!playListener.isPlaying());
				break;
			case R.id.btn_info:
				final Intent intent = PoseActivity.intentById(getActivity(), pose.id);
				ViewUtils.startSlideLeft(getActivity(), intent);
				break;
			default:
				// Any other view id means a click listener was attached here without a matching
				// case.
				throw new IllegalArgumentException("Undefined view with id 0x" + Integer.toHexString(view.getId()));
		}
	}

	private void setPlaying(boolean playing) {
		applyPlayState(playing, false);
	}

	/**
	 * The displayed state always equals the requested one. Pausing stops voice and cancels a
	 * running timer. Playing resumes voice and timer if the timer had started; otherwise it plays
	 * the name clip from the start, and that clip's completion leads to onReadyToStart. With
	 * immediately true, only the host is updated.
	 */
	private void applyPlayState(boolean playing, boolean immediately) {
		final boolean display;
		if (!playing) {
			voiceService.pause();
			if (timerStarted) {
				timer.cancel();
				display = false;
			} else {
				display = false;
			}
		} else {
			if (timerStarted) {
				voiceService.resume();
				timer.resume();
				display = true;
			} else {
				final String path = voicePath();
				voiceService.play(path);
				display = true;
			}
		}
		playListener.setPlayingState(display);
		if (!immediately) {
            showPlayingState(display);
			setActionBarVisible(!display);
		}
	}

	private String voicePath() {
		final String voicingKey = ProgramSetting.Type.POSE_NAME_VOICING.name();
		// A missing or empty setting plays the timer sound, "san" plays the Sanskrit name clip,
		// and any other value plays the plain name clip.
		final String selectedName = settings.getString(voicingKey, null);
		if (TextUtils.isEmpty(selectedName)) {
			return timerSoundPath();
		} else if (selectedName.equals("san")) {
			return PoseResources.getLocalPath(getActivity(), pose, PoseResources.ResourceKind.SANSKRIT_NAME_VOICE);
		}
		return PoseResources.getLocalPath(getActivity(), pose, PoseResources.ResourceKind.NAME_VOICE);
	}

	private String timerSoundPath() {
		// The asset is copied to the cache once and reused after that. If the copy fails, the
		// error is logged, the partial file is removed so that the next call copies again, and the
		// path is still returned.
		final File sound = new File(getActivity().getCacheDir(), "TimerSygnal.mp3");
		if (!sound.exists()) {
			try {
				StreamUtils.copyToFile(getActivity().getAssets().open("TimerSygnal.mp3"), sound);
			} catch (IOException e) {
				Logger.error(null, "Error copying sound from assets", e);
				sound.delete();
			}
		}
		return sound.getAbsolutePath();
	}

	private void onReadyToStart() {
		if (menuVisible) {
			// The video-details setting chooses between the video activity and the timer. The
			// video result comes back through onActivityResult with request 200.
			final String videoDetailsKey = ProgramSetting.getCheckedTag(ProgramSetting.Type.VIDEO_DETAILS_IN_PROGRAM);
			final boolean displayVideo = settings.getBoolean(videoDetailsKey, false);
			if (displayVideo) {
				final Intent intent = ProgramVideoActivity.buildIntent(getActivity(), pose);
				startActivityForResult(intent, 200);
			} else {
				startTimerPlayback();
			}
		}
	}

    private void showPlayingState(boolean playing) {
        // The countdown shows only while playing; the play and info buttons show only while
        // paused.
        ViewUtils.setVisibleOrInvisible(playing, durationText);
        ViewUtils.setVisibleOrInvisible(!playing, infoButton, playButton);
    }

    private void setActionBarVisible(boolean visible) {
        if (getActivity() != null) {
            final ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                // Show and hide are called only when the bar's state differs, but the listener is
                // told the bar height on every call.
                if (visible) {
                    if (!actionBar.isShowing()) {
                        actionBar.show();
                    }
                    if (actionBarListener != null) {
                        actionBarListener.onActionBarShown(actionBar.getHeight());
                    }
                } else {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    }
                    if (actionBarListener != null) {
                        actionBarListener.onActionBarHidden(actionBar.getHeight());
                    }
                }
            }
        }
    }

	private void startTimerPlayback() {
		final String teacherVoiceKey = ProgramSetting.getCheckedTag(ProgramSetting.Type.TEACHER_VOICE);
		// The teacher clip plays only when its setting is checked, but the timer starts either
		// way. Its completion is ignored because timerStarted is already true.
		if (settings.getBoolean(teacherVoiceKey, false)) {
			final String teacher = PoseResources.getLocalPath(getActivity(), pose, PoseResources.ResourceKind.PROGRAM_TEACHER_VOICE);
			voiceService.play(teacher);
		}
		timer.start();
		timerStarted = true;
	}

    private void startPlayback() {
		final SharedPreferences prefs = getActivity().getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
		final String musicKey = ProgramSetting.Type.PROGRAM_MUSIC.name();
		// When a track is stored, its local path with spaces replaced by underscores plus ".mp3"
		// is broadcast. For example, a path ending "a b" becomes "a_b.mp3".
		if (prefs.contains(musicKey)) {
			final Track track = new Track();
			track.setFileName(prefs.getString(musicKey, ""));
			final Intent intent = new Intent("musicTrackChange");
			intent.putExtra("localPath", track.getLocalTrackPath(getActivity()).replace(" ", "_") + ".mp3");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}

        ViewUtils.setVisibleOrGone(false, loadingView);
		ViewUtils.setVisibleOrInvisible(true, poseImage);
		loadPoseImage();
		// On the current page the timer is rewound. If the host is already playing, play continues
		// straight on; otherwise the paused UI and action bar are shown.
		if (menuVisible) {
			updateTimer();
			if (playListener.isPlaying()) {
				setPlaying(true);
			} else {
                showPlayingState(false);
                setActionBarVisible(true);
			}
		}
    }

    private void loadPoseImage() {
		// The image is decoded once, at full size, and skipped when detached.
		if (isAdded() && poseImage.getDrawable() == null) {
			final String photoPath = PoseResources.getLocalImagePath(getActivity(), pose);
			final DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Decoded against the full screen size.
			final Bitmap bitmap = FileUtils.decodeBitmap(photoPath, metrics.widthPixels, metrics.heightPixels);
			poseImage.setImageBitmap(bitmap);
		}
	}

	private final class PoseDownloadListener extends AbstractDownloadListener {
		public PoseDownloadListener(Map<String, String> resources) {
			super(resources);
		}

		@Override
		public void onProgress(float progress) {
			loadingView.setProgress(progress);
		}

		@Override
		protected void onFinished() {
			// Download completion hides the loading view and starts playback through the same path
			// as ready files.
			startPlayback();
		}
	}

	private final class VoiceCompletionReceiver extends MusicService.MusicCompletionReceiver {
		@Override
		protected void onCompleted(String path) {
			// Only a completion before the timer starts, from the name clip or timer sound,
			// advances to the next step.
			if (!timerStarted) {
				onReadyToStart();
			}
		}
	}

    private class TimerCallback extends Countdown {

        public TimerCallback(long duration) {
            super(duration);
        }

        @Override
        public void onFinished() {
			// The countdown may finish after detach, when the views and host are gone.
			if (isAdded()) {
				// The timer is rewound and timerStarted cleared before onTimerEnd, so the host
				// sees a fresh state. The buttons reappear only if the host has stopped playing.
				timer.restart();
				timerStarted = false;
				playListener.onTimerEnd();
				if (!playListener.isPlaying()) {
					showPlayingState(false);
				}
			}
		}

        @Override
        protected void onTimeUpdate(long millisUntilFinished, String remainingTime) {
            durationText.setText(remainingTime);
        }
    }

    /**
     * Host contract that holds the playing flag shared by all pose pages.
     */
    public interface PlayListener {
		void resetPlayback();

		boolean isPlaying();

		boolean isVideoEnabled();

		void setPlayingState(boolean playing);

		void onTimerEnd();
	}

    /**
     * Optional host contract that receives the action bar height each time the bar is shown or
     * hidden.
     */
    public interface ActionBarListener {
        void onActionBarShown(int height);

        void onActionBarHidden(int height);
    }
}
