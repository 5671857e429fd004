/*
 * Each command arrives as an Intent built by MusicServiceBuilder and is handled in onStartCommand,
 * which holds at most one MediaPlayer and the path it plays. Play either resumes or replaces the
 * player, pause and resume act only when a player exists, and stop releases it. Whenever no player
 * remains, the service stops itself for that start id. Natural completion and a playback failure
 * both go through onCompletion, which releases the player, broadcasts the path and stops the
 * service.
 */
package com.soldaria.yogacom.pro.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.soldaria.yogacom.pro.utils.Logger;

import java.io.IOException;

/**
 * Plays one local file at a time. Callers drive it through MusicServiceBuilder; when a file ends
 * (or cannot be played) a local broadcast carries its path, under an action of the service's own
 * class, so the music's end never reaches a listener for the voice's.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    private static final String ACTION_PLAY = "play";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_RESUME = "resume";
    private static final String ACTION_STOP = "stop";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_VOLUME = "volume";
    private static final String EXTRA_LOOPING = "looping";
    private static final String EXTRA_AUTO_PLAY = "autoPlay";

    private MediaPlayer player;
    private String path;
    /**
     * The newest start id, which onCompletion uses so the service stops only if no later command
     * has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_STOP.equals(action)) {
            release();
        } else if (player != null) {
            if (ACTION_PAUSE.equals(action)) {
                player.pause();
            } else if (ACTION_RESUME.equals(action)) {
                player.start();
            }
        }
        // Covers stop, a failed play, and a pause or resume sent while nothing is loaded.
        if (player == null) {
            stopSelf(startId);
        }
        // An auto-play file is played again by itself if the system restarts the service.
        return intent.getBooleanExtra(EXTRA_AUTO_PLAY, true) ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // The file already held goes on from where it was.
        if (player != null && TextUtils.equals(path, intent.getStringExtra(EXTRA_PATH))) {
            // The new request's volume and looping are not applied in this case.
            player.start();
            return;
        }
        // Only one player exists at a time, so the previous file is released before the new one is
        // set up.
        release();
        path = intent.getStringExtra(EXTRA_PATH);
        final float volume = intent.getFloatExtra(EXTRA_VOLUME, 1f);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setLooping(intent.getBooleanExtra(EXTRA_LOOPING, false));
        player.setVolume(volume, volume);
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Logger.error("MusicService", "Can't play " + path, e);
            // A file that cannot be played is reported like one that ended, so listeners waiting
            // for it still get their broadcast.
            onCompletion(player);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing first clears the player, but path is left as it was, so the broadcast still
        // names the finished file.
        release();
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(MusicCompletionReceiver.completionAction(getClass())).putExtra(EXTRA_PATH, path));
        stopSelf(lastStartId);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Every setting travels with each command, so the last values set apply to the next play.
     * serviceClass picks which service instance receives the commands.
     */
    public static class MusicServiceBuilder {
        private final Class<? extends Service> serviceClass;
        private final Context context;
        private float volume = 1f;
        private boolean looping;
        private boolean autoPlay = true;

        public MusicServiceBuilder(Class<? extends Service> serviceClass, Context context) {
            this.serviceClass = serviceClass;
            this.context = context;
        }

        public MusicServiceBuilder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        public MusicServiceBuilder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public MusicServiceBuilder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public void play(String path) {
            send(ACTION_PLAY, path);
        }

        public void pause() {
            send(ACTION_PAUSE, null);
        }

        public void resume() {
            send(ACTION_RESUME, null);
        }

        public void stop() {
            send(ACTION_STOP, null);
        }

        private void send(String action, String path) {
            // Pause, resume and stop carry a null path, and their auto-play flag still decides the
            // restart mode that onStartCommand returns.
            context.startService(new Intent(context, serviceClass).setAction(action).putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_VOLUME, volume).putExtra(EXTRA_LOOPING, looping).putExtra(EXTRA_AUTO_PLAY, autoPlay));
        }
    }

    public static abstract class MusicCompletionReceiver extends BroadcastReceiver {
        // The teacher voice's end, which the screens wait for.
        public static final String ACTION_COMPLETION = completionAction(TeacherVoiceService.class);

        /**
         * For TeacherVoiceService this gives
         * "com.soldaria.yogacom.pro.app.TeacherVoiceService.COMPLETION", and for MusicService the
         * same text ending in "MusicService.COMPLETION".
         */
        static String completionAction(Class<? extends MusicService> service) {
            return service.getName() + ".COMPLETION";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only receivers registered through LocalBroadcastManager get this broadcast, because
            // onCompletion sends it locally.
            onCompleted(intent.getStringExtra(EXTRA_PATH));
        }

        protected abstract void onCompleted(String path);
    }
}
