/*
 * Checks that the voice service announces each played file through a local completion broadcast,
 * whether the file plays to its end or cannot be read. The builder's play call only records a
 * started-service intent. deliver hands that intent to the service's onStartCommand, and
 * Robolectric's fake media player and main-looper clock decide when playback ends.
 */
package com.soldaria.yogacom.pro.app;

import android.app.Application;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.soldaria.yogacom.pro.Jobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TeacherVoiceService> service;
    /**
     * Raised for each delivered command, as the system gives every start a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        Jobs.freshProcess();
        service = Robolectric.buildService(TeacherVoiceService.class).create();
        // A track lasting 1000 ms, and a file whose data source throws IOException.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/voice.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/broken.mp3"), new IOException("unreadable"));
    }

    @Test
    public void aFinishedOrUnplayableFileIsAnnouncedWithItsPath() {
        final List<String> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new MusicService.MusicCompletionReceiver() {
            @Override
            protected void onCompleted(String path) {
                finished.add(path);
            }
        }, new IntentFilter(MusicService.MusicCompletionReceiver.ACTION_COMPLETION));
        MusicService.MusicServiceBuilder voice = new MusicService.MusicServiceBuilder(TeacherVoiceService.class, app);

        voice.play("/voice.mp3");
        deliver(1);
        // At 999 ms into the 1000 ms track nothing has finished; one more millisecond reaches its
        // end.
        ShadowLooper.idleMainLooper(999, MILLISECONDS);
        assertTrue(finished.isEmpty());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        voice.play("/broken.mp3");
        deliver(1);
        // Runs what is still queued on the main looper, so both announcements reach the receiver
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("/voice.mp3", "/broken.mp3"), finished);
        // With nothing left to play, the service holds no player.
        assertNull(player());
    }

    private void deliver(int count) {
        for (int i = 0; i < count; i++) {
            // Feeds each intent the builder started through onStartCommand with a fresh startId,
            // as the system would.
            service.withIntent(Jobs.nextStartedService()).startCommand(0, ++startId);
        }
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "player");
    }
}
