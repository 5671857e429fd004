/*
 * Plays a program as a pager of poses, loaded by PoseLoader for the id in the intent, with
 * previous and next buttons and a progress bar that follows the current page. Each pose fragment
 * calls back through PlayListener to start or pause the background music and to move on when its
 * timer ends. On the last pose the music stops and completion is sent to analytics. The music file
 * path is read from shared preferences in onCreate, a local "musicTrackChange" broadcast replaces
 * it, and "musicTrackPause" stops playback. The back key shows a confirmation prompt instead of
 * leaving, and a positive click arriving at onClick(DialogInterface, int) leaves through the base
 * back handling.
 */
package com.soldaria.yogacom.pro.ui;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Track;
import com.soldaria.yogacom.pro.model.ProgramSetting;
import com.soldaria.yogacom.pro.ui.loader.PoseLoader;
import com.soldaria.yogacom.pro.ui.fragments.ProgramPoseFragment;
import com.yoga.pro.google.paid.R;

import java.util.Collections;
import java.util.List;

public class ProgramPosesActivity extends BaseActivity
implements LoaderManager.LoaderCallbacks<List<Pose>>, DialogInterface.OnClickListener,
ViewPager.OnPageChangeListener, View.OnClickListener, ProgramPoseFragment.ActionBarListener, ProgramPoseFragment.PlayListener {

    private static final String EXTRA_PROGRAM_ID = "com.yoga.pro.google.paidEXTRA_PROGRAM_ID";
    private static final String EXTRA_ISPLAYING_KEY = "isPlaying";

    private static final int REQUEST_SETTINGS = 42;

    private static final int POSES_LOADER_ID = 0;

    private int programId;

    private View progressView;
    private ProgressBar progressBar;
    private ViewPager posesPager;
    private PosesPagerAdapter pagerAdapter;
    private ImageButton prevButton;
    private ImageButton nextButton;

    /**
     * Configured in onCreate at half volume, looping and without autoplay. It stays null when
     * onCreate finishes early, which is why onDestroy checks it.
     */
    private MusicService.MusicServiceBuilder musicService;
    /**
     * Whether the user wants music; it survives recreation through the saved-state bundle and
     * decides whether a track change restarts playback.
     */
    private boolean isPlaying;
    /**
     * An empty or null path makes updateMusicPlayback stop the music instead of playing it.
     */
    private String musicLocalPath;
    /**
     * True only between onResume and onPause; isVideoEnabled reports it so that pose videos play
     * only while the screen is in front.
     */
    private boolean resumed;

    public static Intent createIntent(Context context, int programId) {
        return new Intent(context, ProgramPosesActivity.class).putExtra(EXTRA_PROGRAM_ID, programId);
    }

    /**
     * Always stores the new path, but starts playback only when music is already on, so a track
     * picked while paused stays silent until play is pressed.
     */
    private BroadcastReceiver trackChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            musicLocalPath = intent.getStringExtra("localPath");
            if (isPlaying) updateMusicPlayback();
        }
    };
    /**
     * Stops rather than pauses and leaves isPlaying unchanged, so a later track change with
     * isPlaying true starts the music again.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            musicService.stop();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramPosesActivity");

        // Window features must be requested before any content is set; with the overlay the action
        // bar floats over the pager instead of pushing it down.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A missing extra gives 0, and the early return skips setting up every view, the loader
        // and the receivers.
        programId = intent == null ? 0 : intent.getIntExtra(EXTRA_PROGRAM_ID, 0);
        if (programId == 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_program_poses);

        musicService = new MusicService.MusicServiceBuilder(MusicService.class, this)
        .setVolume(0.5f).setLooping(true).setAutoPlay(false);
        isPlaying = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_ISPLAYING_KEY, false);

        progressView = findViewById(R.id.progress);
        progressBar = findViewById(R.id.pager_progress_indicator);
        posesPager = findViewById(R.id.pager);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);

        // Keeps the display awake for as long as the pager is on screen during the session.
        posesPager.setKeepScreenOn(true);
        posesPager.setOnPageChangeListener(this);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The loader must exist before loadMusicPath and before the receivers start writing
        // musicLocalPath; PoseLoader results arrive in onLoadFinished.
        getLoaderManager().initLoader(POSES_LOADER_ID, null, this);
        setupActionBar();
        loadMusicPath();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(trackChangeReceiver, new IntentFilter("musicTrackChange"));
        manager.registerReceiver(pauseReceiver, new IntentFilter("musicTrackPause"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_ISPLAYING_KEY, isPlaying);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Music is paused here, and onResume does not restart it; it resumes only through
        // setPlayingState or a track change while isPlaying is true.
        musicService.pause();
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramPosesActivity");

        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(trackChangeReceiver);
        manager.unregisterReceiver(pauseReceiver);

        if (null != musicService) {
            musicService.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only shows the finish prompt; leaving happens in onClick(DialogInterface, int) when
        // the positive button is pressed.
        ViewUtils.showAlert(this, null, getString(R.string.ProgramFinishPrompt), getString(android.R.string.cancel));
    }

    @Override
    public Loader<List<Pose>> onCreateLoader(int id, Bundle args) {
        return new PoseLoader(this, programId);
    }

    @Override
    public void onLoadFinished(Loader<List<Pose>> loader, List<Pose> poses) {
        // Wraps the list read-only before the adapter keeps a reference to it.
        poses = Collections.unmodifiableList(poses);

        // The maximum equals the pose count and onPageSelected sets position + 1, so with 5 poses
        // the first page shows 1 of 5 and the last page shows 5 of 5.
        progressBar.setMax(poses.size());

        pagerAdapter = new PosesPagerAdapter(getFragmentManager(), poses);
        posesPager.setAdapter(pagerAdapter);
        // Called by hand so that progress and arrow visibility are set for the page that is
        // current when the adapter is attached.
        onPageSelected(posesPager.getCurrentItem());

        ViewUtils.setVisibleOrGone(false, progressView);
    }

    @Override
    public void onLoaderReset(Loader<List<Pose>> loader) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_finish_program:
                onBackPressed();
                break;
            case R.id.btn_settings:
                startActivityForResult(new Intent(this, ProgramSettingsActivity.class), REQUEST_SETTINGS);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case R.id.btn_prev:
                goToPreviousPose();
                break;
            case R.id.btn_next:
                goToNextPose();
                break;
            default:
                // Any view id not listed here is treated as a wiring error and throws.
                throw new IllegalArgumentException("Undefined view wit id 0x" + Integer.toHexString(view.getId()));
        }
    }

    private void goToPreviousPose() {
        // ViewPager clamps the index, so going back from the first page or forward from the last
        // stays put.
        posesPager.setCurrentItem(posesPager.getCurrentItem() - 1, true);
    }

    private void goToNextPose() {
        posesPager.setCurrentItem(posesPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        progressBar.setProgress(position + 1);
        boolean isFirst = position == 0;
        // With a single pose, position 0 is both first and last, so both arrows are hidden.
        boolean isLast = position == pagerAdapter.getCount() - 1;
        ViewUtils.setVisibleOrInvisible(!isFirst, prevButton);
        ViewUtils.setVisibleOrInvisible(!isLast, nextButton);
    }

    private boolean isVideoDetailsEnabled() {
        SharedPreferences preferences = getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
        return preferences.getBoolean(ProgramSetting.getCheckedTag(ProgramSetting.Type.VIDEO_DETAILS_IN_PROGRAM), false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void setPlayingState(boolean isPlaying) {
        // The flag is stored before playback changes, so isPlaying() reports the new state right
        // away.
        this.isPlaying = isPlaying;
        if (isPlaying) {
           updateMusicPlayback();
       } else {
           musicService.pause();
       }
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void onTimerEnd() {
        // Advances automatically until the last pose. There the music stops, and completion is
        // reported only when video details are off.
        if (isLastPose()) {
            setPlayingState(false);

            // skipping here if video details enabled
            if (!isVideoDetailsEnabled()) {
                finishProgram();
            }
        } else {
            goToNextPose();
        }
    }

    @Override
    public void resetPlayback() {
        // Only a reset on the last pose counts as finishing the program.
        if (isLastPose()) {
            finishProgram();
        }
    }

    private void finishProgram() {
        // Records completion in analytics only; the activity stays open until the user confirms
        // leaving.
        YogaApplication.from(this).getAnalyticsTracker().trackProgramFinished(programId);
    }

    private boolean isLastPose() {
        // pagerAdapter exists only after onLoadFinished, so this must not be called before the
        // poses load.
        return posesPager.getCurrentItem() == pagerAdapter.getCount() - 1;
    }

    @Override
    public boolean isVideoEnabled() {
        return resumed;
    }

    @Override
    public void onActionBarShown(int top) {
        // The margin target is the given top minus 20; for example, top 76 animates the progress
        // bar's margin from 0 to 56.
        animateTopMargin(true, top - 20);
    }

    @Override
    public void onActionBarHidden(int top) {
        animateTopMargin(false, top - 20);
    }

    private void updateMusicPlayback() {
        // An empty path stops the music rather than leaving an earlier track playing.
        if(!TextUtils.isEmpty(musicLocalPath)) {
            musicService.play(musicLocalPath);
        } else {
            musicService.stop();
        }
    }

    private void loadMusicPath() {
        SharedPreferences preferences = getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
        // The track file name is stored under the PROGRAM_MUSIC enum name, with an empty default
        // that leaves musicLocalPath null.
        String fileName = preferences.getString(ProgramSetting.Type.PROGRAM_MUSIC.name(), "");
        if(!TextUtils.isEmpty(fileName)) {
            Track track = new Track();
            track.setFileName(fileName);
            // Every space in the whole local path is replaced with an underscore and ".mp3" is
            // appended, so a track path ending in "Morning Flow" becomes one ending in
            // "Morning_Flow.mp3".
            musicLocalPath = track.getLocalTrackPath(this).replace(" ","_") + ".mp3";
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            LayoutInflater inflater = getLayoutInflater();
            // The custom bar carries the finish and settings buttons, routed to onClick(View); the
            // bar starts hidden.
            View customView = inflater.inflate(R.layout.actionbar_view_poses, null, false);
            customView.findViewById(R.id.btn_finish_program).setOnClickListener(this);
            customView.findViewById(R.id.btn_settings).setOnClickListener(this);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.hide();
        }
    }

    /**
     * Animates the progress bar's top margin between 0 and actionBarHeight over 50 ms. The same
     * params object is changed on every frame and set again so that the layout is redone.
     */
    private void animateTopMargin(boolean expand, int actionBarHeight) {
        final RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) progressBar.getLayoutParams());
        ValueAnimator va;
        if (expand) {
            va = ValueAnimator.ofInt(0, actionBarHeight);
        } else {
            va = ValueAnimator.ofInt(actionBarHeight, 0);
        }

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();
                progressBar.setLayoutParams(params);
            }
        });
        va.setDuration(50);
        va.start();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramPosesActivity");

        super.onStart();
    }

    /**
     * Builds a new ProgramPoseFragment for each position; FragmentStatePagerAdapter saves the
     * state of pages that go off screen and destroys them.
     */
    private static final class PosesPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Pose> poses;

        public PosesPagerAdapter(FragmentManager fm, List<Pose> poses) {
            super(fm);
            this.poses = poses;
        }

        @Override
        public Fragment getItem(int position) {
            return ProgramPoseFragment.newInstance(poses.get(position));
        }

        @Override
        public int getCount() {
            return poses.size();
        }
    }
}
