/*
 * Robolectric tests for ProgramSettingsMusicActivity, the music choice list, with ContentServer
 * started before each test. Every test shares one built activity, plus a receiver that records the
 * localPath of each musicTrackChange broadcast in announced. A test can then read what the screen
 * told listeners after a click, a download or a return to the foreground. click idles the main
 * looper after each tap, so downloads, saves and dialog dismissals have run before the asserts.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.MusicService;
import com.soldaria.yogacom.pro.ui.fragments.FileDownloadFragment;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import content.ContentServer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStandIn.class)
public class ProgramSettingsMusicActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every localPath carried by musicTrackChange, in arrival order; tests read the last entry.
     */
    private final List<String> announced = new ArrayList<>();
    private ActivityController<ProgramSettingsMusicActivity> controller;
    private Activity activity;
    private ListView list;

    @Before
    public void setUp() throws IOException {
        Jobs.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentServer.start();
        // Registered before the activity is built, so an announcement made during its setup is
        // captured too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("localPath"));
            }
        }, new IntentFilter("musicTrackChange"));
        controller = Robolectric.buildActivity(ProgramSettingsMusicActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper(1, SECONDS); // the clock starts near 0: past the list's 600 ms click throttle
        list = (ListView) activity.findViewById(R.id.music_list);
    }

    @Test
    public void choosingATrackNotOnDiskDownloadsSavesAndAnnouncesIt() {
        // Row 0 is the None entry from resources, and the two track titles follow it.
        assertEquals(3, list.getCount());
        assertEquals(app.getString(R.string.None), title(0));
        assertEquals("Forest Rain", title(1));
        assertEquals("Calm Sea", title(2));

        String track = PoseResources.getBaseDir(app) + "/content_common/music/Calm_Sea.mp3";
        // Cleared so announced holds an entry only if this click announces one.
        announced.clear();
        click(2);
        // Calm Sea is not on disk beforehand, so a non-empty file means the download ran and was
        // saved under PoseResources' base path.
        assertTrue(new File(track).length() > 0);
        assertEquals("Calm Sea", prefs().getString("PROGRAM_MUSIC", null));
        assertEquals(track, announced.get(announced.size() - 1));
        // The loadingFragment download dialog is gone once the download has finished.
        assertNull(activity.getFragmentManager().findFragmentByTag("loadingFragment"));
    }

    @Test
    public void aTrackTheServerLacksLeavesNoFileAndTheDialogCloses() {
        // The preference is written even when the download produces no file, and the dialog still
        // closes.
        click(1);
        assertFalse(new File(PoseResources.getBaseDir(app) + "/content_common/music/Forest_Rain.mp3").exists());
        assertEquals("Forest Rain", prefs().getString("PROGRAM_MUSIC", null));
        assertNull(activity.getFragmentManager().findFragmentByTag("loadingFragment"));
    }

    @Test
    public void aTrackOnDiskAndThenNoneAreAnnouncedAgainWhenTheScreenComesBack() throws IOException {
        // Ten bytes already sit at the track's path, so choosing it needs no download.
        File track = calmSeaOnDisk();
        click(2);
        // Coming back announces the saved track's path again, with no new click.
        comeBack();
        assertEquals(track.getPath(), announced.get(announced.size() - 1));

        // Another second clears the list's click throttle again, so the next click is not dropped.
        ShadowLooper.idleMainLooper(1, SECONDS);
        click(0);
        comeBack();
        // None is announced as an empty path instead of being skipped.
        assertEquals("", announced.get(announced.size() - 1));
    }

    @Test
    public void theDownloadDialogForAFileAlreadyOnDiskCompletesOnce() throws IOException {
        File track = calmSeaOnDisk();
        final List<String> results = new ArrayList<>();
        // The target file already exists, which is the case under test.
        FileDownloadFragment dialog = FileDownloadFragment.newInstance("http://content.example/yoga/content_common/music/Calm_Sea.mp3", track.getPath());
        dialog.setListener(new FileDownloadFragment.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                results.add("complete");
            }

            @Override
            public void onDownloadCancelled() {
                results.add("cancelled");
            }
        });
        dialog.show(activity.getFragmentManager(), "loadingFragment");
        shadowOf(Looper.getMainLooper()).idle();
        // complete exactly once and no cancelled: a file already on disk finishes the dialog at
        // once and dismisses it.
        assertEquals(Arrays.asList("complete"), results);
        assertNull(activity.getFragmentManager().findFragmentByTag("loadingFragment"));
    }

    @Test
    public void theChosenTrackReachesAnOpenPlayerForItsNextPlay() {
        // The player is open before the track is chosen, so the new path has to reach it while it
        // is running.
        Activity player = Robolectric.buildActivity(ProgramPosesActivity.class, ProgramPosesActivity.createIntent(app, 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(2);
        player.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.btn_play).performClick();
        Intent play;
        // Takes the first MusicService intent of any action after play is pressed.
        do {
            play = Jobs.nextStartedService();
        } while (!MusicService.class.getName().equals(play.getComponent().getClassName()));
        assertEquals(PoseResources.getBaseDir(app) + "/content_common/music/Calm_Sea.mp3", play.getStringExtra("path"));
    }

    private File calmSeaOnDisk() throws IOException {
        File track = new File(PoseResources.getBaseDir(app) + "/content_common/music/Calm_Sea.mp3");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[10]);
        return track;
    }

    /** The screen goes to the background and comes back. */
    private void comeBack() {
        // Pauses, resumes, then idles so the work posted by onResume has run.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PROGRAM_SETTINGS_PREFERENCE", Context.MODE_PRIVATE);
    }

    private String title(int position) {
        // getChildAt indexes laid-out rows, which match adapter positions while the list is
        // unscrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.item_title)).getText().toString();
    }

    private void click(int position) {
        // Passes the row view and its id, as a real tap would deliver them to the list's item
        // click listener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
