/*
 * Shows one yoga pose with its photo, muscle image and texts, plus optional teacher voice and
 * video, and fetches any missing media through the app's shared downloader. onCreate finds the
 * pose from the intent and registers a PoseDownloadListener. showPose then either decodes cached
 * files off the main thread or submits downloads. Finished downloads come back through
 * onDownloadEvent, which loads the image, hides the loading view or rebuilds the options menu. The
 * voice and video menu items stay hidden until the loading view is hidden. The isPlaying and
 * stopped flags are shared by the lifecycle callbacks, the menu and the voice-completion receiver.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.download.DownloadEntry;
import com.soldaria.yogacom.pro.download.DownloadListener;
import com.soldaria.yogacom.pro.download.Downloader;
import com.soldaria.yogacom.pro.download.FilteredDownloadListener;
import com.soldaria.yogacom.pro.app.AnalyticsTracker;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.app.SafeBitmapDecoder;
import com.soldaria.yogacom.pro.app.TeacherVoiceService;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.widget.LoadingView;
import com.yoga.pro.google.paid.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PoseActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = PoseActivity.class.getSimpleName();

    /**
     * Stores the id under "poseId"; onCreate uses it only when it is greater than zero.
     */
    public static Intent intentById(Context context, int id) {
        return new Intent(context, PoseActivity.class).putExtra("poseId", id);
    }

    /**
     * onCreate uses this identifier only when no positive "poseId" is present.
     */
    public static Intent intentByResourceId(Context context, String resourceId) {
        return new Intent(context, PoseActivity.class).putExtra("resourceId", resourceId);
    }

    /**
     * True while the teacher voice should be playing. It is saved across recreation, checked by
     * onStart to resume playback, and cleared by stopSound when playback completes.
     */
    private boolean isPlaying;
    private Pose pose;
    private MusicService.MusicServiceBuilder voicePlayer;
    private BroadcastReceiver voiceReceiver;

    private ImageView photoView;
    private ImageView musclesView;

    private LoadingView loadingView;

    /**
     * Starts true and is false only between onStart and onStop; onDownloadEvent opens the video
     * player only while this is false.
     */
    private boolean stopped = true;
    private PurchaseSettings activityState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.PoseActivity");
        super.onCreate(savedInstanceState);
        activityState = new PurchaseSettings(this);
        voicePlayer = new MusicService.MusicServiceBuilder(TeacherVoiceService.class, this);
        voiceReceiver = new TeacherVoiceReceiver();
        initViews();
        String resourceId = getIntent().getStringExtra("resourceId");
        // The -1 default means no id was passed, so the check below fails and the resourceId
        // lookup is tried.
        int id = getIntent().getIntExtra("poseId", -1);
        Pose pose = null;
        if (id > 0) {
            pose = DbProviderHelper.getInstance(this).getPose(id);
        } else if (resourceId != null) {
            pose = DbProviderHelper.getInstance(this).getPoseByIdentifier(resourceId);
        }
        // When neither lookup finds a pose, the activity finishes before the downloader, listener
        // and tracker are assigned, which is why onDestroy checks downloader for null.
        if (pose == null) {
            finish();
        } else {
            downloader = YogaApplication.from(this).getDownloader();
            // The listener's root is the remote photo path and its keys are all entries of the
            // pose's resource map. It is registered before showPose submits any downloads, so
            // their progress and completion reach it.
            downloadListener = new PoseDownloadListener(
                    PoseResources.getRemoteImagePath(this, pose),
                    PoseResources.getResourceMap(this, pose).keySet());
            downloader.addListener(downloadListener);
            showPose(pose);

            tracker = YogaApplication.from(this).getAnalyticsTracker();
            tracker.poseOpened(pose.resourceId);
            tracker.trackOpenedPoseScreen();
        }
    }

    private void initViews() {
        setContentView(R.layout.base_pose);
        photoView = findViewById(R.id.asanaPhoto);
        musclesView = findViewById(R.id.asanaMuscles);
        loadingView = findViewById(R.id.loading_view);
        // The loading view's close button leads through onClick to onBackPressed, which cancels
        // this pose's downloads.
        loadingView.findViewById(android.R.id.closeButton).setOnClickListener(this);
        // Hidden by default; showPose and playVideoOrDownload show it only while the photo or the
        // video has to be downloaded.
        loadingView.setVisibility(View.GONE);
        // No bitmap is set yet at this point, so resizePhoto falls back to the 0.5625
        // height-to-width ratio.
        resizePhoto();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.PoseActivity");
        super.onResume();
        ViewUtils.applyBannerPaddingToIds(this, R.id.banners_content_padding);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPlaying", isPlaying);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A null bundle resets the flag to false.
        isPlaying = savedInstanceState != null && savedInstanceState.getBoolean("isPlaying", false);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.PoseActivity");
        super.onStart();
        stopped = false;
        IntentFilter completionFilter = new IntentFilter(MusicService.MusicCompletionReceiver.ACTION_COMPLETION);
        // The receiver is registered only between onStart and onStop, so completions broadcast
        // while the activity is stopped do not reach stopSound.
        LocalBroadcastManager.getInstance(this).registerReceiver(voiceReceiver, completionFilter);
        // Covers returning to the screen after onStop paused playback while isPlaying stayed true.
        if (isPlaying) {
            voicePlayer.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceReceiver);
        // Pausing rather than stopping lets onStart resume playback with voicePlayer.resume.
        voicePlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // voicePlayer is built before the pose lookup, so it is stopped even when onCreate
        // finished early.
        voicePlayer.stop();
        // nothing was set up when the pose could not be found
        if (downloader != null) {
            downloader.removeListener(downloadListener);
            releaseResources();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pending downloads are cancelled when the user leaves with the back button or the loading
        // view's close button.
        releaseResources();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.closeButton:
                onBackPressed();
                break;
            default:
                // The close button is the only view given this listener.
                throw new IllegalArgumentException("Undefined view");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pose_info, menu);
        // The loading view counts as hidden once the photo is decoded or downloaded, or once a
        // video download completes; until then both the voice and video items stay hidden.
        final boolean dataIsLoaded = loadingView.isHidden();
        final MenuItem item = menu.findItem(R.id.pose_sound);
        // The voice item appears only when the teacher-voice file is already cached locally.
        final boolean hasVoice = dataIsLoaded && PoseResources.isResourceCached(this, pose, PoseResources.ResourceKind.TEACHER_VOICE);
        item.setVisible(hasVoice);
        if (hasVoice) {
            updateSoundIcon(item);
        }
        menu.findItem(R.id.pose_video).setVisible(dataIsLoaded && pose.isHasVideo());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.pose_video:
                playVideoOrDownload();
                break;
            case R.id.pose_sound:
                toggleSound(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stopping clears the keep-screen-on flag and playing from the local voice file sets it.
     * isPlaying is flipped only afterwards, so updateSoundIcon shows the icon for the new state.
     */
    private void toggleSound(MenuItem item) {
        if (isPlaying) {
            voicePlayer.stop();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            String source = PoseResources.getLocalPath(this, pose,
                    PoseResources.ResourceKind.TEACHER_VOICE);
            voicePlayer.play(source);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        isPlaying = !isPlaying;
        updateSoundIcon(item);
    }

    /**
     * If the video file is already on disk, the player opens at once. Otherwise the loading view
     * is shown and a listener tracking only the video URI replaces the current one before the
     * download is submitted.
     */
    private void playVideoOrDownload() {
        final String source = PoseResources.getLocalVideoPath(this, pose);
        if (FileUtils.fileExists(source)) {
            startProgramVideo();
        } else {
            loadingView.reset();
            loadingView.setVisibility(View.VISIBLE);
            // Removing the old listener first keeps this activity registered with just one
            // listener; the photo and resource keys are no longer tracked after this swap.
            downloader.removeListener(downloadListener);
            String videoUri = PoseResources.getRemoteVideoPath(this, pose);
            downloadListener = new PoseDownloadListener(videoUri, Collections.singletonList(videoUri));
            downloader.addListener(downloadListener);
            downloader.submit(videoUri, source, pose.name);
        }
    }

    /**
     * The photo, muscle image and voice each follow the same rule: use the local file if it
     * exists, otherwise submit a download. Only the photo download shows the loading view, and
     * breathing poses skip the muscle image.
     */
    private void showPose(Pose pose) {
        this.pose = pose;
        setActionBarTitle(pose.sanskritName);
        setTextView(R.id.asanaTitle, pose.sanskritName);
        setTextView(R.id.asanaName, pose.name);
        setTextView(R.id.asanaInfo, pose.description);
        final String photoPath = PoseResources.getLocalImagePath(this, pose);
        if (FileUtils.fileExists(photoPath)) {
            new PhotoLoadTask(photoPath).execute();
        } else {
            loadingView.reset();
            loadingView.setVisibility(View.VISIBLE);
            downloader.submit(PoseResources.getRemoteImagePath(this, pose), photoPath, pose.name);
        }
        if (!pose.isBreathing) {
            String musclePath = PoseResources.getLocalPath(this, pose,
                    PoseResources.ResourceKind.MUSCLE_IMAGE);
            if (FileUtils.fileExists(musclePath)) {
                new BitmapLoadTask(musclesView, musclePath).execute();
            } else {
                downloader.submit(PoseResources.getRemotePath(this, pose,
                                PoseResources.ResourceKind.MUSCLE_IMAGE),
                        musclePath, pose.name);
            }
        }
        String voicePath = PoseResources.getLocalPath(this, pose,
                PoseResources.ResourceKind.TEACHER_VOICE);
        if (!FileUtils.fileExists(voicePath)) {
            downloader.submit(PoseResources.getRemotePath(this, pose,
                            PoseResources.ResourceKind.TEACHER_VOICE),
                    voicePath, pose.name);
        }
    }

    /**
     * The icon shows what a tap would do next: volume-on while silent, muted while playing.
     */
    private void updateSoundIcon(MenuItem item) {
        int iconId = !isPlaying
                ? R.drawable.ic_action_volume_on
                : R.drawable.ic_action_volume_muted;
        item.setIcon(iconId);
    }

    private void startProgramVideo() {
        ViewUtils.startSlideUp(this, ProgramVideoActivity.buildIntent(this, pose));
    }

    /**
     * If the current listener tracks the video URI, meaning playVideoOrDownload replaced the
     * listener, leaving is reported with poseDownloadStarted. All four remote URIs are then passed
     * to cancelAll, whether or not each was submitted. This runs from both onBackPressed and
     * onDestroy.
     */
    private void releaseResources() {
        // leaving while the video is still downloading is reported to the tracker
        boolean videoStillDownloading = downloadListener != null
                && downloadListener.isTracking(PoseResources.getRemoteVideoPath(this, pose));
        if (videoStillDownloading) {
            tracker.poseDownloadStarted(pose.resourceId);
        }
        final List<String> uris = Arrays.asList(
                PoseResources.getRemoteImagePath(this, pose),
                PoseResources.getRemoteVideoPath(this, pose),
                PoseResources.getRemotePath(this, pose,
                        PoseResources.ResourceKind.MUSCLE_IMAGE),
                PoseResources.getRemotePath(this, pose,
                        PoseResources.ResourceKind.TEACHER_VOICE));
        downloader.cancelAll(uris);
    }

    private void setTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void setPhoto(Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
        resizePhoto();
    }

    /**
     * Width is the screen width and height is width times the drawable's height-to-width ratio.
     * For example, a 1080 px screen with an 800x600 photo gives a height of 810. With no drawable,
     * 1080 × 0.5625 = 607.5, which is truncated to 607.
     */
    private void resizePhoto() {
        final LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) photoView.getLayoutParams();
        params.width = ViewUtils.getDisplayMetrics(this).widthPixels;
        Drawable d = photoView.getDrawable();
        float aspectRatio = d != null
                ? ((float) d.getIntrinsicHeight()) / d.getIntrinsicWidth()
                : 0.5625f;
        params.height = (int) (params.width * aspectRatio);
        photoView.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen width, so the photo height is worked out again.
        resizePhoto();
    }

    /**
     * Called when the voice finishes. invalidateOptionsMenu rebuilds the menu, so the sound icon
     * returns to volume-on.
     */
    private void stopSound() {
        isPlaying = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        invalidateOptionsMenu();
    }

    private AnalyticsTracker tracker;

    private void setDownloadProgress(float progress) {
        loadingView.setProgress(progress);
    }

    /**
     * Passes its root URI and tracked keys to FilteredDownloadListener. It forwards progress to
     * the loading view and completed entries to onDownloadEvent.
     */
    private final class PoseDownloadListener extends FilteredDownloadListener {

        protected PoseDownloadListener(final String rootUri, Collection<String> trackingKeys) {
            super(rootUri, trackingKeys);
        }

        @Override
        public void onProgress(final float progress) {
            setDownloadProgress(progress);
        }

        @Override
        public void complete(final DownloadEntry entry) {
            onDownloadEvent(entry);
        }
    }

    /**
     * Checks the entry's URI against the photo, muscle, voice and video remote paths in that
     * order, and the first match decides the action. The photo and voice cases rebuild the menu so
     * the voice and video items can appear.
     */
    private void onDownloadEvent(DownloadEntry entry) {
        if (entry.matchesUri(PoseResources.getRemoteImagePath(this, pose))) {
            new PhotoLoadTask(PoseResources.getLocalImagePath(this, pose)).execute();
            loadingView.setVisibility(View.GONE);
            invalidateOptionsMenu();
        } else if (entry.matchesUri(PoseResources.getRemotePath(
                this, pose, PoseResources.ResourceKind.MUSCLE_IMAGE))) {
            new BitmapLoadTask(musclesView, PoseResources.getLocalPath(
                    this, pose, PoseResources.ResourceKind.MUSCLE_IMAGE)).execute();
        } else if (entry.matchesUri(PoseResources.getRemotePath(this, pose,
                PoseResources.ResourceKind.TEACHER_VOICE))) {
            invalidateOptionsMenu();
        } else if (entry.matchesUri(PoseResources.getRemoteVideoPath(this, pose))) {
            loadingView.setVisibility(View.GONE);
            invalidateOptionsMenu();
            // When the video finishes while the activity is stopped, the player is not opened
            // automatically; the video menu item is still refreshed.
            if (!stopped) {
                startProgramVideo();
            }
            tracker.poseDownloaded(pose.resourceId);
        }
    }

    /**
     * Every completion broadcast stops the voice state; the uri argument is not checked.
     */
    private final class TeacherVoiceReceiver extends MusicService.MusicCompletionReceiver {

        @Override
        protected void onCompleted(String uri) {
            stopSound();
        }
    }

    private DownloadListener downloadListener;
    private Downloader downloader;

    /**
     * Decodes the file with SafeBitmapDecoder on a background thread. It sets the result on the
     * main thread only if the activity is not finishing.
     */
    private class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String path;
        private final ImageView imageView;

        private BitmapLoadTask(ImageView imageView, String path) {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap();
        }

        protected Bitmap loadBitmap() {
            return SafeBitmapDecoder.decodeFile(path);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            setBitmap(bitmap);
        }

        protected void setBitmap(Bitmap bitmap) {
            if (!isFinishing()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Passes a null ImageView because setBitmap is overridden to go through setPhoto, which also
     * resizes the photo view to the new bitmap's aspect ratio.
     */
    private class PhotoLoadTask extends BitmapLoadTask {

        private PhotoLoadTask(String path) {
            super(null, path);
        }

        @Override
        protected void setBitmap(Bitmap bitmap) {
            if (!isFinishing()) {
                setPhoto(bitmap);
            }
        }
    }
}
