/*
 * Robolectric tests that drive ProgramPosesActivity, the pose-by-pose player, through its pager,
 * its play button and the intents it sends to TeacherVoiceService and MusicService. Each test
 * writes settings into the shared preferences and builds the player for program 1 with start. It
 * then hands the service intents picked out by next to services it built itself, so the test
 * decides when voice and music actually play. The main looper is paused, so countdowns move only
 * when a test idles it for a set time, and that is how pose changes are timed.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.app.TeacherVoiceService;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.fragments.ProgramPoseFragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStandIn.class)
public class ProgramPosesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start to the most recent player; page, confirmDialog and the assertions all read from
     * it.
     */
    private ActivityController<ProgramPosesActivity> controller;
    private ProgramPosesActivity activity;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        // Runs each AsyncTask's background part inline on the calling thread, so there is no
        // worker thread to wait for; results still pass through the main looper, which is why the
        // tests idle afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startButtonOpensPlayerWhosePrevNextMoveThePagerAndHideAtTheEnds() {
        // Reaches the player as a user does, through program 1's info screen and its start button;
        // the intent that button fires is the one start builds the player from.
        ActivityController<ProgramInfoActivity> info = Robolectric.buildActivity(ProgramInfoActivity.class,
                ProgramInfoActivity.createIntent(app, 1)).setup();
        // Runs what the info screen posted during setup, so the click lands on a finished screen.
        idle();
        info.get().findViewById(R.id.btn_start_program).performClick();
        start(shadowOf(info.get()).getNextStartedActivity());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View prev = activity.findViewById(R.id.btn_prev), next = activity.findViewById(R.id.btn_next);
        // Program 1 has three poses, at pager positions 0 to 2, with Mountain Pose first; the
        // progress bar counts from 1 on the first page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Mountain Pose", ((TextView) page(0).getView().findViewById(R.id.pose_description_label)).getText().toString());
        // prev is hidden on the first page and next on the last; each shows again as soon as the
        // pager leaves that end.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertEquals(1, ((ProgressBar) activity.findViewById(R.id.pager_progress_indicator)).getProgress());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, prev.getVisibility());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, next.getVisibility());
        prev.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void nameVoiceStartsCountdownWhoseEndMovesToNextPoseAndStopsOnTheLast() throws IOException {
        // lang makes each pose start with its name voice file; with this key unset the timer
        // signal is used instead, as the timer signal test below shows.
        prefs().edit().putString("POSE_NAME_VOICING", "lang").apply();
        // The 1000 ms media length registered for every file is the extra second in the waits of
        // the loop below.
        List<Pose> poses = putPoseFilesOnDisk();
        start(ProgramPosesActivity.createIntent(app, 1));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Created once and given each play intent by hand, so a pose's name voice starts only when
        // the loop delivers it.
        ServiceController<TeacherVoiceService> voice = Robolectric.buildService(TeacherVoiceService.class).create();

        page(0).getView().findViewById(R.id.btn_play).performClick();
        for (int i = 0; i < poses.size(); i++) {
            // The player asks for one name voice per pose, in pager order.
            Intent play = next(TeacherVoiceService.class, "play");
            assertEquals(PoseResources.getLocalPath(app, poses.get(i), PoseResources.ResourceKind.NAME_VOICE), play.getStringExtra("path"));
            // startId i + 1 gives the delivered commands the ids 1, 2 and 3.
            voice.withIntent(play).startCommand(0, i + 1);
            // Waits half a second short of the 1000 ms voice plus the pose's countdown. For a 30 s
            // pose that is 1000 + 30000 - 500 = 30500 ms, and the pager must still be on pose i
            // with its duration label at 00:00.
            ShadowLooper.idleMainLooper(1000 + poses.get(i).duration * 1000L - 500, MILLISECONDS);
            assertEquals(i, pager.getCurrentItem());
            assertEquals("00:00", ((TextView) page(i).getView().findViewById(R.id.pose_duration)).getText().toString());
            // The next 1000 ms passes the end of the countdown (31500 ms in that example), which
            // moves the pager on and brings the next name voice request.
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        }
        // On the last pose the end of the countdown stops playback instead of paging: the pager
        // stays at 2, isPlaying is false and the play button shows again.
        assertEquals(2, pager.getCurrentItem());
        assertFalse(activity.isPlaying());
        assertEquals(View.VISIBLE, page(2).getView().findViewById(R.id.btn_play).getVisibility());
    }

    @Test
    public void chosenMusicPlaysAtHalfVolumeLoopingPausesWithThePlayerAndGoesOnAfterIt() throws IOException {
        // Calm Sea is the title the settings list shows; the player turns it into the Calm_Sea.mp3
        // path checked below.
        prefs().edit().putString("PROGRAM_MUSIC", "Calm Sea").apply();
        putPoseFilesOnDisk();
        start(ProgramPosesActivity.createIntent(app, 1));
        page(0).getView().findViewById(R.id.btn_play).performClick();

        Intent play = next(MusicService.class, "play");
        assertTrue(play.getStringExtra("path").endsWith("/content_common/music/Calm_Sea.mp3"));
        // ShadowMediaPlayer needs media info for a data source before it will accept it; 60 s
        // keeps the track mid-way when it is paused.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("path")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MusicService> music = Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
        // player is MusicService's private MediaPlayer; reading it by reflection lets the test
        // check state, volume and looping on the object the service plays.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(music.get(), "player");
        ShadowMediaPlayer player = shadowOf(mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        assertTrue(mediaPlayer.isLooping());
        // Advances the paused clock so the track has a position to keep across the pause.
        ShadowLooper.idleMainLooper(300, MILLISECONDS);

        // Pausing the activity sends MusicService a pause intent, and delivering it pauses that
        // same player.
        controller.pause();
        music.withIntent(next(MusicService.class, "pause")).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        controller.resume();
        page(0).getView().findViewById(R.id.btn_play).performClick();
        music.withIntent(next(MusicService.class, "play")).startCommand(0, 3);
        // Same MediaPlayer and a position of at least 300 ms: a play after a pause resumes the
        // track instead of preparing it again from the start.
        assertEquals(mediaPlayer, ReflectionHelpers.getField(music.get(), "player"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(mediaPlayer.getCurrentPosition() >= 300);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/other.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This is the broadcast the music settings screen sends when a track is chosen; the player
        // must carry the new localPath into its next play intent.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("musicTrackChange").putExtra("localPath", "/other.mp3"));
        idle();
        music.withIntent(next(MusicService.class, "play")).startCommand(0, 4);
        assertEquals(DataSource.toDataSource("/other.mp3"), shadowOf((MediaPlayer) ReflectionHelpers.getField(music.get(), "player")).getDataSource());
    }

    @Test
    public void unplayableMusicLeavesTheCountdownToTheNameVoice() throws IOException {
        prefs().edit().putString("PROGRAM_MUSIC", "Calm Sea").putString("POSE_NAME_VOICING", "lang").apply();
        Pose pose = putPoseFilesOnDisk().get(0);
        start(ProgramPosesActivity.createIntent(app, 1));
        page(0).getView().findViewById(R.id.btn_play).performClick();
        Intent play = next(MusicService.class, "play");
        ShadowMediaPlayer.addException(DataSource.toDataSource(play.getStringExtra("path")), new IOException("unreadable"));
        Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);

        // pose.duration + 2 s is more than the voice second plus the countdown that moved the
        // pager in the name voice test. Yet the pager stays on pose 0, because the failed music
        // start does not start the countdown and the name voice intent is never delivered here.
        ShadowLooper.idleMainLooper(pose.duration + 2, SECONDS);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void nameVoicingPicksTheTimerSignalOrTheSanskritName() throws IOException {
        putPoseFilesOnDisk();
        start(ProgramPosesActivity.createIntent(app, 1));
        View play = page(0).getView().findViewById(R.id.btn_play);
        play.performClick();
        // With no POSE_NAME_VOICING set, play falls back to TimerSygnal.mp3 in the cache
        // directory, and that file must hold content.
        File signal = new File(app.getCacheDir(), "TimerSygnal.mp3");
        assertEquals(signal.getAbsolutePath(), next(TeacherVoiceService.class, "play").getStringExtra("path"));
        assertTrue(signal.length() > 0);

        page(0).getView().findViewById(R.id.pose_image).performClick();
        // Changed after the player started: the Sanskrit path picked next shows the setting is
        // read when play is pressed, not only at start-up.
        prefs().edit().putString("POSE_NAME_VOICING", "san").apply();
        play.performClick();
        Pose pose = DbProviderHelper.getInstance(app).getPosesByProgram(1).get(0);
        assertEquals(PoseResources.getLocalPath(app, pose, PoseResources.ResourceKind.SANSKRIT_NAME_VOICE),
                next(TeacherVoiceService.class, "play").getStringExtra("path"));
    }

    @Test
    public void videoInProgramPlaysBeforeTheCountdownAndTheTeacherVoiceJoinsIt() throws IOException {
        // Both switches are on: after the name voice the pose's video opens, and the teacher voice
        // comes once the video returns.
        prefs().edit().putBoolean("VIDEO_DETAILS_IN_PROGRAM.checked", true).putBoolean("TEACHER_VOICE.checked", true)
                .putString("POSE_NAME_VOICING", "lang").apply();
        Pose pose = putPoseFilesOnDisk().get(0);
        start(ProgramPosesActivity.createIntent(app, 1));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ServiceController<TeacherVoiceService> voice = Robolectric.buildService(TeacherVoiceService.class).create();
        page(0).getView().findViewById(R.id.btn_play).performClick();
        voice.withIntent(next(TeacherVoiceService.class, "play")).startCommand(0, 1);
        // One second covers the 1000 ms name voice, after which the player starts
        // ProgramVideoActivity for result.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);

        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProgramVideoActivity.class.getName(), video.getComponent().getClassName());
        // While the video screen is up the player is paused; 60 s of clock, longer than the pose,
        // leaves the pager on pose 0, so the countdown has not run.
        controller.pause();
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertEquals(0, pager.getCurrentItem());
        // A RESULT_OK from the video, followed by resume, makes the player ask for the pose's
        // teacher voice.
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, null);
        controller.resume();
        Intent teacher = next(TeacherVoiceService.class, "play");
        assertEquals(PoseResources.getLocalPath(app, pose, PoseResources.ResourceKind.PROGRAM_TEACHER_VOICE), teacher.getStringExtra("path"));
        voice.withIntent(teacher).startCommand(0, 2);
        // Here the wait is the pose duration alone, with no extra voice second: a 30 s pose is
        // still on 0 at 29500 ms and on 1 at 30500 ms.
        ShadowLooper.idleMainLooper(pose.duration * 1000L - 500, MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void finishAsksForConfirmationCancelStaysPositiveLeaves() {
        start(ProgramPosesActivity.createIntent(app, 1));
        // Back does not finish at once; it shows the confirmation dialog, found by its
        // AlertFragment tag.
        activity.onBackPressed();
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // The finish button in the action bar raises the same dialog, and its positive button
        // finishes the activity.
        activity.getActionBar().getCustomView().findViewById(R.id.btn_finish_program).performClick();
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Assumes the AlertFragment is showing; without it, getDialog is called on null and throws.
     */
    private AlertDialog confirmDialog() {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("AlertFragment")).getDialog();
    }

    /**
     * setup takes the activity from create through to visible; the idle then runs what those steps
     * posted, so the pager's fragments exist before page is called.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(ProgramPosesActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /**
     * The android:switcher tag is the name pager adapters give the fragment at a position; a page
     * the pager has not built yet comes back null.
     */
    private ProgramPoseFragment page(int position) {
        return (ProgramPoseFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Puts each pose's files where PoseResources says, each a playable 1 s file for the media player. */
    private List<Pose> putPoseFilesOnDisk() throws IOException {
        // Program 1's poses in the same order as the pager pages, so a test can index them by
        // position.
        List<Pose> poses = DbProviderHelper.getInstance(app).getPosesByProgram(1);
        for (Pose pose : poses) {
            // Every resource of the pose is covered, voices included, so whichever kind the player
            // picks exists.
            for (String path : PoseResources.getResourceMap(app, pose).values()) {
                File file = new File(path);
                file.getParentFile().mkdirs();
                // An empty file is enough, because ShadowMediaPlayer takes the length from the
                // registered media info, not from the bytes.
                file.createNewFile();
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        return poses;
    }

    /** The next intent the player sent to the service with this action (the builder's play/pause/...). */
    private Intent next(Class<?> service, String action) {
        Intent intent;
        // Skips other services and actions, so the caller gets the first matching intent even when
        // the player sent others in between.
        do {
            intent = Jobs.nextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()) || !action.equals(intent.getAction()));
        return intent;
    }

    private SharedPreferences prefs() {
        // The preference file the player and settings screens read; tests write to it before
        // start.
        return app.getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock; timed waits use
     * ShadowLooper.idleMainLooper instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
