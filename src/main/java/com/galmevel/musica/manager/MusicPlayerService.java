package com.galmevel.musica.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Started and bound by MusicPlaybackManager while a song is loaded; it holds the music audio focus
 * for that time.
 */
public class MusicPlayerService extends Service {

    /**
     * This is the one running instance, set in onCreate and cleared in onDestroy, so releaseAudio
     * can reach it without binding.
     */
    private static MusicPlayerService running;
    private final IBinder binder = new LocalBinder();
    private AudioManager audioManager;

    public class LocalBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each start (one per song loaded) takes the focus again, also after releaseAudio gave it up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null listener, focus changes caused by other apps are not reported.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // releaseAudio runs before running is cleared, because it acts only while running is set.
        releaseAudio();
        running = null;
        super.onDestroy();
    }

    /**
     * Gives up the audio focus held by the running service; does nothing when none runs.
     */
    public static void releaseAudio() {
        if (running != null) {
            // The focus is abandoned with the same null listener it was requested with.
            running.audioManager.abandonAudioFocus(null);
        }
    }
}
