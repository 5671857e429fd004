/*
 * Plays a pose video full screen over its preview image, with a seek bar and a remaining-time text
 * that a Handler loop updates once a second. The pose comes as the "Pose" extra set by
 * buildIntent, and its local video path is set in onCreate. Playback starts in onPrepared, unless
 * a paused position was saved, in which case the video seeks there and waits for the play button.
 * Background music from MusicService is paused and resumed with the screen. Closing on completion
 * reports the pose as watched through tracker.poseWatched, and closing by back or the close button
 * reports it as not watched.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.soldaria.yogacom.pro.utils.Preconditions;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.yoga.pro.google.paid.R;

/**
 * Plays the video of a pose.
 */
public class ProgramVideoActivity extends ToolbarActivity implements DialogInterface.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private ImageView mPreviewImage;
    private VideoView mVideoView;
    private SeekBar mProgressBar;
    private View mPlayButton;
    private View mCloseButton;
    private TextView mTimeText;
    private AnalyticsTracker tracker;
	private MusicService.MusicServiceBuilder musicController;
    /**
     * Position in ms at which playback was paused; -1 means none, so onPrepared starts playback at
     * once.
     */
    private int mPausedAt = -1;
    private Handler mHandler;
    private Runnable mProgressUpdater;
	private String resourceId;

    public static Intent buildIntent(Context context, Pose pose) {
        return new Intent(context, ProgramVideoActivity.class).putExtra("Pose", pose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.ProgramVideoActivity");
        super.onCreate(savedInstanceState);
        tracker = YogaApplication.from(this).getAnalyticsTracker();
        tracker.setIntentData(getIntent());
        // Background music at half volume, looping and not started automatically; only pause and
        // resume are called here.
        musicController = new MusicService.MusicServiceBuilder(MusicService.class, this)
    	.setVolume(0.5F)
    	.setLooping(true)
    	.setAutoPlay(false);
        
        mHandler = new Handler();
        // Once posted, the runnable posts itself again every second until stopProgressUpdates
        // removes it.
        mProgressUpdater = new ProgressRunnable();

        setContentView(R.layout.activity_program_video);
        mPreviewImage = findViewById(R.id.pose_image);
        mVideoView = findViewById(R.id.video_view);
        mProgressBar = findViewById(R.id.video_progress);
        mTimeText = findViewById(R.id.time_current);
        mProgressBar.setOnSeekBarChangeListener(this);

        mCloseButton = findViewById(R.id.btn_close);
        mPlayButton = findViewById(R.id.btn_play);
        mCloseButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        Pose pose = getPose("Pose");
        ViewUtils.loadPoseImage(this, mPreviewImage, pose);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        // Preparation runs asynchronously; onPrepared follows, or onError when the file cannot be
        // played.
        mVideoView.setVideoPath(PoseResources.getLocalVideoPath(this, pose));
		resourceId = pose.resourceId;
    }

    /**
     * Validates the extras and returns the pose stored under the given key.
     * 
     * @param key the extra key of the pose
     * @return the pose from the intent
     */
    private Pose getPose(String key) {
        final Bundle extras = getIntent().getExtras();
        // Fails at once when the activity was started without buildIntent, since every later step
        // needs the pose.
        Preconditions.checkArgument(
                extras != null && extras.containsKey(key),
                "Extras doesn't contain video path! Use method buildIntent() to creating intent for starting this activity!");
        return getIntent().getParcelableExtra(key);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ViewUtils.setVisibleOrGone(true, mPlayButton); // Show the play button
        super.onSaveInstanceState(outState);
        // Saved so that after recreation onPrepared seeks back instead of starting from the
        // beginning.
        outState.putInt("PausedAt", mPausedAt);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPausedAt = savedInstanceState.getInt("PausedAt");
    }

    @Override
    protected void onPause() {
        super.onPause();
        musicController.pause(); // suspend background music playback
        // Only a playing video records its position; when it is not playing, the earlier mPausedAt
        // is kept.
        if (mVideoView.isPlaying()) {
            mPausedAt = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        // Stops the once-a-second loop while the screen is paused.
        stopProgressUpdates();

    }

    @Override
    protected void onResume() {
    	AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.ProgramVideoActivity");
        super.onResume();
        musicController.resume(); // resume background music
        // startProgressUpdates removes any pending run first, so repeated resumes never run two
        // loops.
        startProgressUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration in ms becomes the bar's maximum, so the bar's progress is the position in
        // ms.
        mProgressBar.setMax(mVideoView.getDuration());
        resizeVideo(mp.getVideoWidth(), mp.getVideoHeight());

        ViewUtils.setVisibleOrGone(true, mTimeText, mProgressBar, mCloseButton); // Show

        // Fades the preview image out over one second, uncovering the video.
        mPreviewImage.animate().setDuration(1000).alpha(0);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mVideoView.requestFocus();

        // With a saved position the video seeks there and waits for the play button instead of
        // starting.
        if (hasPausedPosition()) {
            mVideoView.seekTo(mPausedAt);
            syncProgress();
            ViewUtils.setVisibleOrGone(true, mPlayButton); // Show pre-play state
        } else {
            mVideoView.start(); // Start playback immediately
        }
    }
    
    private void resizeVideo(int width, int height) {
        View parent = (View) mVideoView.getParent();

        // Here we assume that parent view will have specified its size, so that
        // it is possible to determine final video view size without knowing
        // its current parent layout parameters
        ViewGroup.LayoutParams params = mVideoView.getLayoutParams();

        // The larger ratio makes the video fill the parent and crops the other side: a 1280x720
        // video in a 1080x1920 parent gives ratios 0.84 and 2.67, so scale 2.67 and a size of
        // 3413x1920.
        float scale = Math.max((float) parent.getWidth() / width,
                (float) parent.getHeight() / height);
        params.width = (int)(width * scale);
        params.height = (int)(height * scale);
        // params is the view's own layout object, so changing it and requesting layout applies the
        // new size.
        mVideoView.requestLayout();
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.debug("ProgramVideoActivity", String.format("Error during playing media. what: %s, extra: %s", what, extra));
        ViewUtils.showAlert(this, null, getString(R.string.video_error));
        // Handled here, so the player does not call onCompletion: the alert's button closes the
        // screen.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	// true marks the video as played to its end, while onBackPressed reports false.
    	tracker.poseWatched(resourceId, true);
        // Calls the superclass directly, so the watch is not reported a second time as unfinished.
        super.onBackPressed(); // Close the player on completion
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    @Override
    public void onBackPressed() {
    	tracker.poseWatched(resourceId, false);
        super.onBackPressed();
		overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button of the alert from onError lands here and closes the player, reporting an
        // unfinished watch.
        onBackPressed(); // Close dialog when done
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                ViewUtils.setVisibleOrGone(false, mPlayButton); // Hide button when playing
                mVideoView.start();
                break;
            case R.id.btn_close:
                onBackPressed();
                break;
            default:
                // Only the play and close buttons register this listener.
                throw new IllegalArgumentException("Undefined button with id 0x"
                        + Integer.toHexString(v.getId()));
        }
    }

    private boolean hasPausedPosition() {
        return mPausedAt != -1;
    }

    private void startProgressUpdates() {
        
        stopProgressUpdates();
        mHandler.post(mProgressUpdater);
    }

    private void stopProgressUpdates() {
        mHandler.removeCallbacks(mProgressUpdater);
    }

    /** Shows the time left, computed from the current video position. */
    private void updateTimeText() {
        int current = mVideoView.getCurrentPosition();
        int duration = mProgressBar.getMax();

        // Whole seconds left, truncated. With a duration of 3725000 ms at position 0, left is
        // 3725: 1 hour, 2 minutes, 5 seconds, shown as "01:02:05"; with 125 s left it shows
        // "02:05".
        int left = (duration - current) / 1000;
        int hours = left / 3600;
        int minutes = hours > 0 ? left / 60 % 60 : left / 60;
        int seconds = left % 60;
        String text = hours > 0
                ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
        mTimeText.setText(text);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Seeks only while the video plays; while it is paused, moving the bar does not move the
        // video.
        if (mVideoView.isPlaying()) {
            mVideoView.seekTo(progress);
            updateTimeText();
        }
    }

    /** Not used */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /** Not used */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void syncProgress() {
        updateTimeText();
        // The listener is removed while the bar is set, so onProgressChanged does not seek the
        // video to where it already is.
        mProgressBar.setOnSeekBarChangeListener(null);
        mProgressBar.setProgress(mVideoView.getCurrentPosition());
        mProgressBar.setOnSeekBarChangeListener(this);
    }

    private class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            // Posts itself again even when the video is not playing, so the loop runs until it is
            // removed.
            if (mVideoView.isPlaying()) {
                syncProgress();
            }

            mHandler.postDelayed(mProgressUpdater, 1000);
        }
    }

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.ProgramVideoActivity");
		super.onStart();
	}
    


}
