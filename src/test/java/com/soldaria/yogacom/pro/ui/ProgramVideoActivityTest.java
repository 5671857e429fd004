/*
 * Robolectric tests for ProgramVideoActivity, the video screen for one pose, which open builds for
 * the pose with identifier 1. ShadowVideoView never calls the listeners itself, so the tests fire
 * the prepared and error listeners directly. They then check the seek bar, time label, play button
 * and alert that the activity sets in response. The last test builds a real MusicService and feeds
 * it, in order, the intents the video screen sends, to show the music pausing and resuming with
 * the screen.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.fragments.MessageDialog;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramVideoActivityTest {
    private Application app;
    private Pose pose;
    private ActivityController<ProgramVideoActivity> controller;
    private ShadowVideoView video;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        app = RuntimeEnvironment.getApplication();
        pose = DbProviderHelper.getInstance(app).getPoseByIdentifier("1");
    }

    private ProgramVideoActivity open() {
        // buildIntent carries the pose; the shadow is taken from the activity's own VideoView, so
        // the listeners it registered can be fired.
        controller = Robolectric.buildActivity(ProgramVideoActivity.class, ProgramVideoActivity.buildIntent(app, pose)).setup();
        video = shadowOf((VideoView) controller.get().findViewById(R.id.video_view));
        return controller.get();
    }

    @Test
    public void playsPausesSeeksAndCloses() {
        ProgramVideoActivity activity = open();
        assertEquals(PoseResources.getLocalVideoPath(app, pose), video.getVideoPath());
        // The duration must be set before onPrepared, whose handling puts it into the seek bar's
        // max.
        video.setDuration(65000);
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.video_progress);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(65000, bar.getMax());
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.setProgress(5000);
        // Moving the bar seeks the video to the same millisecond.
        assertEquals(5000, ((VideoView) activity.findViewById(R.id.video_view)).getCurrentPosition());
        // The label counts the time left: 65000 - 5000 = 60000 ms, shown as 01:00.
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // Pausing the screen pauses the video; after resume, the play button restarts it and then
        // hides itself.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_play).getVisibility());

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoThatCannotPlayShowsTheErrorAlert() {
        ProgramVideoActivity activity = open();
        // MEDIA_ERROR_UNKNOWN with extra 0, the way a player reports an unplayable file.
        video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("AlertFragment") instanceof MessageDialog);
        // The MessageDialog's dialog is the latest one shown, and it carries the video_error text.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.video_error), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void pausesAndResumesTheMusic() {
        // Any local playlist track will do; it gets 60 s of media info so the service can prepare
        // and play it.
        String track = DbProviderHelper.getInstance(app).getPlaylistTrack(8).getLocalTrackPath(app);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Sends the same kind of play intent the pose player uses: half volume, looping.
        new MusicService.MusicServiceBuilder(MusicService.class, app).setVolume(0.5f).setLooping(true).play(track);
        ServiceController<MusicService> music = Robolectric.buildService(MusicService.class, Jobs.nextStartedService())
                .create().startCommand(0, 1);
        MediaPlayer player = ReflectionHelpers.getField(music.get(), "player");

        // After open, pause and resume, the next queued service intent is delivered each time,
        // with rising startIds.
        open();
        music.withIntent(Jobs.nextStartedService()).startCommand(0, 2);
        // The intent sent on open leaves the music playing.
        assertTrue(player.isPlaying());
        controller.pause();
        music.withIntent(Jobs.nextStartedService()).startCommand(0, 3);
        assertFalse(player.isPlaying());
        controller.resume();
        music.withIntent(Jobs.nextStartedService()).startCommand(0, 4);
        assertTrue(player.isPlaying());
    }
}
