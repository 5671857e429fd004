/*
 * Exercises PoseActivity for the pose with identifier "1" in three ways. First, it downloads the
 * photo, muscle image and teacher voice through DownloadServiceStandIn before showing the photo
 * and the menu. Second, the sound item toggles the teacher voice played by TeacherVoiceService.
 * Third, the video item fetches the video on demand and then opens ProgramVideoActivity. onDisk
 * places files locally in advance by copying them from stubs/content/media, requested() reads the
 * DownloadManager queue to see which URIs were asked for, and item() finds items in the
 * ActionMenuView the action bar shows.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.TeacherVoiceService;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.soldaria.yogacom.pro.utils.PoseResources.ResourceKind;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStandIn.class)
public class PoseActivityTest {
    private Application app;
    private Pose pose;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        // AsyncTasks run on the calling thread, so background loads finish before open() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Uses the same identifier "1" that open() passes to the activity, so paths computed from
        // this pose match the ones the activity uses.
        pose = DbProviderHelper.getInstance(app).getPoseByIdentifier("1");
    }

    private PoseActivity open() {
        PoseActivity activity = Robolectric.buildActivity(PoseActivity.class, PoseActivity.intentByResourceId(app, "1")).setup().get();
        // Runs work posted to the main thread during creation before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Copies the content server's file for the remote path to the local one. */
    private static void onDisk(String remote, String local) throws IOException {
        // Creates the parent directories first; Files.copy without options neither creates them
        // nor overwrites an existing target.
        new File(local).getParentFile().mkdirs();
        // Removes the server prefix and maps the rest under stubs/content/media: a remote
        // "<prefix>/x.jpg" is read from stubs/content/media/x.jpg.
        Files.copy(new File("stubs/content/media" + remote.substring("http://content.example/yoga".length())).toPath(),
                new File(local).toPath());
    }

    /**
     * Places the three files the activity would otherwise download on open, so tests using this
     * start with the photo available and nothing to fetch.
     */
    private void photoAndVoiceOnDisk() throws IOException {
        onDisk(PoseResources.getRemoteImagePath(app, pose), PoseResources.getLocalImagePath(app, pose));
        onDisk(PoseResources.getRemotePath(app, pose, ResourceKind.MUSCLE_IMAGE), PoseResources.getLocalPath(app, pose, ResourceKind.MUSCLE_IMAGE));
        onDisk(PoseResources.getRemotePath(app, pose, ResourceKind.TEACHER_VOICE), PoseResources.getLocalPath(app, pose, ResourceKind.TEACHER_VOICE));
    }

    private Set<String> requested() {
        Set<String> uris = new HashSet<String>();
        // An empty Query matches every download, so this collects all URIs requested so far, as a
        // set that ignores order and repeats.
        Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            uris.add(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
        cursor.close();
        return uris;
    }

    /** The item of the menu the action bar shows. */
    private static MenuItem item(PoseActivity activity, int id) {
        // Searches the decor view because the visibility and icon asserted are those of the items
        // the action bar actually shows.
        return menuView(activity.getWindow().getDecorView()).getMenu().findItem(id);
    }

    /**
     * Depth-first search returning the first ActionMenuView found, or null if there is none; for a
     * view that is not a ViewGroup the loop does not run.
     */
    private static ActionMenuView menuView(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void assertVoice(PoseActivity activity, boolean playing) {
        // Playing is read from two signals that must agree: FLAG_KEEP_SCREEN_ON on the window, and
        // the sound icon, which is muted while playing and volume-on while stopped.
        assertEquals(playing, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(playing ? R.drawable.ic_action_volume_muted : R.drawable.ic_action_volume_on,
                shadowOf(item(activity, R.id.pose_sound).getIcon()).getCreatedFromResId());
    }

    @Test
    public void poseWithoutPhotoDownloadsItsFilesThenShowsThePhotoAndMenu() throws IOException {
        PoseActivity activity = open();
        View loading = activity.findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Neither sound nor video is offered until the pose's files are local.
        assertFalse(item(activity, R.id.pose_sound).isVisible() || item(activity, R.id.pose_video).isVisible());
        // Exactly the photo, muscle image and teacher voice are requested on open; the video is
        // not.
        assertEquals(new HashSet<String>(Arrays.asList(PoseResources.getRemoteImagePath(app, pose),
                PoseResources.getRemotePath(app, pose, ResourceKind.MUSCLE_IMAGE),
                PoseResources.getRemotePath(app, pose, ResourceKind.TEACHER_VOICE))), requested());
        // Reports 1 of 4 units for the photo; the loading title must then read 25 with two
        // decimals, built with the same String.format so the decimal mark matches the locale.
        DownloadServiceStandIn.progress(app, PoseResources.getRemoteImagePath(app, pose), 1, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format("%.02f %%", 25f), ((TextView) loading.findViewById(android.R.id.title)).getText().toString());

        // Completing every queued download writes the files locally; after idling, both images are
        // set, the loading view is gone and both menu items show.
        DownloadServiceStandIn.completeAll(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(PoseResources.getLocalImagePath(app, pose)).isFile());
        assertNotNull(((ImageView) activity.findViewById(R.id.asanaPhoto)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.asanaMuscles)).getDrawable());
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(item(activity, R.id.pose_sound).isVisible() && item(activity, R.id.pose_video).isVisible());
    }

    @Test
    public void soundItemPlaysTheTeacherVoiceUntilTappedAgainOrFinished() throws IOException {
        photoAndVoiceOnDisk();
        String voice = PoseResources.getLocalPath(app, pose, ResourceKind.TEACHER_VOICE);
        // Gives the local voice file a 1000 ms duration and no preparation delay, so it plays to
        // its end once the looper advances 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PoseActivity activity = open();
        // With all three files already on disk, opening the pose requests nothing.
        assertTrue(requested().isEmpty());
        assertVoice(activity, false);

        activity.onOptionsItemSelected(item(activity, R.id.pose_sound));
        // The activity only starts the service; the test builds TeacherVoiceService itself and
        // feeds it each intent started, with startId 1, 2, 3.
        Intent play = Jobs.nextStartedService();
        ServiceController<TeacherVoiceService> service = Robolectric.buildService(TeacherVoiceService.class, play).create().startCommand(0, 1);
        // player is the service's MediaPlayer field, read by reflection.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service.get(), "player")).isPlaying());
        assertVoice(activity, true);

        // A second tap sends an intent that stops playback, after which the service has set player
        // to null.
        activity.onOptionsItemSelected(item(activity, R.id.pose_sound));
        service.withIntent(Jobs.nextStartedService()).startCommand(0, 2);
        assertNull(ReflectionHelpers.getField(service.get(), "player"));
        assertVoice(activity, false);

        activity.onOptionsItemSelected(item(activity, R.id.pose_sound));
        service.withIntent(Jobs.nextStartedService()).startCommand(0, 3);
        assertVoice(activity, true);
        // After a third tap restarts the voice, advancing the looper by the registered 1000 ms
        // lets it finish, which must also clear the keep-screen-on flag and restore the icon.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertVoice(activity, false);
    }

    @Test
    public void videoItemDownloadsTheVideoThenOpensIt() throws IOException {
        photoAndVoiceOnDisk();
        PoseActivity activity = open();
        // With the other files local, the video item requests only the video and shows the loading
        // view instead of opening anything.
        activity.onOptionsItemSelected(item(activity, R.id.pose_video));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(new HashSet<String>(Arrays.asList(PoseResources.getRemoteVideoPath(app, pose))), requested());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the download completes, the video is on disk and ProgramVideoActivity is started
        // without another tap.
        DownloadServiceStandIn.completeAll(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(PoseResources.getLocalVideoPath(app, pose)).isFile());
        assertEquals(ProgramVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With the video already local, a tap opens the player at once, passing an equal pose as
        // the "Pose" extra and requesting no download.
        activity.onOptionsItemSelected(item(activity, R.id.pose_video));
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(pose, direct.getParcelableExtra("Pose"));
        assertTrue(requested().isEmpty());
    }
}
