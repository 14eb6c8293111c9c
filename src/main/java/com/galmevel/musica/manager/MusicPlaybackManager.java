/*
 * Drives playback of one song at a time through a MediaPlayer. PlaylistStore holds the current
 * song and the plain and shuffled lists, while PlayerState holds progress and position. playSong
 * builds a new player when the requested song differs from the current one or no player exists,
 * and otherwise resumes a paused player; next, previous, natural completion and playFromList all
 * end in playSong. A progress Timer ticks every 100 ms while playing and posts PROGRESS_CHANGED on
 * the EventBus; pause and stopAndRelease cancel it. MusicPlayerService is started and bound for
 * each new song, and is unbound and stopped only when stopAndRelease is asked to release.
 */
package com.galmevel.musica.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.R;
import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.helper.ListenTracker;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.utility.DataUtils;
import com.galmevel.musica.utility.FontHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MusicPlaybackManager implements EventBus.EventListener, SensorEventListener {

    /**
     * Starts true, so progress ticks and pause-sensitive paths do nothing before the first song
     * plays.
     */
    private boolean paused = true;
    private MusicPlayerService service;
    public int sourceType;
    public int sourceId;
    public String sourceQuery;
    /**
     * Position of the current song within whichever list the shuffle flag selects:
     * shuffledPlaylist or playlist.
     */
    public int index;

    /**
     * Every path checks both players; when only audioTrack is set, the progress timer estimates
     * position from byte counts instead.
     */
    private MediaPlayer mediaPlayer = null;
    private AudioTrack audioTrack = null;

    /**
     * Milliseconds; progress ticks divide it by 1000 to publish whole seconds.
     */
    private int lastPosition = 0;
    private final Object audioTrackLock = new Object();

    /**
     * Set just before playSong is called for a move within the list. playSong passes its inverse
     * to stopAndRelease and then clears it.
     */
    private boolean advancing = false;
    private int idCounter = 0;
    /**
     * timerLock guards creating and cancelling progressTimer, while timerTaskLock makes tick
     * bodies run one at a time.
     */
    private final Object timerLock = new Object();
    private final Object timerTaskLock = new Object();
    private Timer progressTimer = null;
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile MusicPlaybackManager instance = null;
    private int duration;
    /**
     * With 1, natural completion replays the same song; with 0, it stops at the end of the list.
     * Any other value wraps back to the first song.
     */
    public static int repeatMode;
    public static boolean shuffle;
    /**
     * While nonzero, each progress tick decrements it and publishes nothing.
     */
    private int skipTicks = 0;
    /**
     * bytesPlayed and totalBytes feed the progress estimate used when only audioTrack is set.
     */
    private long bytesPlayed;
    private long totalBytes;
    /**
     * Set true as soon as a bind request is accepted and again on connect, and false on disconnect
     * or unbind.
     */
    private boolean serviceBound = false;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean voiceStream;
    private boolean holdSensor;
    private PowerManager.WakeLock wakeLock;
    private String tag = "MCTRL";

    /**
     * On connect it stores the service. If a MediaPlayer exists, it broadcasts the
     * open-audio-effect intent with the player's session id so effect apps can attach;
     * closeAudioEffectSession sends the matching close.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MusicPlayerService.LocalBinder localBinder = (MusicPlayerService.LocalBinder) binder;
            service = localBinder.getService();
            serviceBound = true;
            if (mediaPlayer != null) {
                try {
                    Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                    i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, KSBaseActivity.instance.getPackageName());
                    KSBaseActivity.instance.sendBroadcast(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Reads the field once into a local and locks only while no instance exists, so later calls
     * skip synchronization.
     */
    public static MusicPlaybackManager getInstance() {
        MusicPlaybackManager localInstance = instance;
        if (localInstance == null) {
            synchronized (MusicPlaybackManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MusicPlaybackManager();
                }
            }
        }
        return localInstance;
    }

    private void bindPlaybackService() {

        Intent i = new Intent(ApplicationKSPlayer.context, MusicPlayerService.class);
        // Starting the service before binding keeps it alive after an unbind, which is why
        // unbindPlaybackService also calls stopService.
        ApplicationKSPlayer.context.startService(i);

        // The flag is set when the request is accepted rather than waiting for onServiceConnected,
        // so init does not bind again in the meantime.
        if (ApplicationKSPlayer.context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceBound = true;
        }
    }

    /**
     * Called each time a screen registers its listeners. Binds the playback service again when a
     * player exists but the service went away; otherwise does nothing, so repeated calls are safe.
     */
    public void init() {
        if ((mediaPlayer != null || audioTrack != null) && !serviceBound) {
            bindPlaybackService();
        }
    }

    private void stopTimer() {
        // Cancels and clears the timer under timerLock, and does nothing when no timer exists.
        synchronized (timerLock) {
            {
                if (progressTimer != null) {
                    try {
                        progressTimer.cancel();
                        progressTimer = null;
                    } catch (Exception e) {
                        Log.e("tmessages", e.toString());
                    }
                }
            }
        }
    }

    private void startProgressTimer() {
        synchronized (timerLock) {
            // Any running timer is cancelled first, so at most one timer posts progress.
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) {
                }
            }
            progressTimer = new Timer();
            // The first tick fires immediately, then one every 100 ms on the Timer's own thread;
            // each tick body is passed to ListenTracker.run.
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (timerTaskLock) {
                        ListenTracker.run(new Runnable() {
                            @Override
                            public void run() {
                                // A tick publishes nothing when there is no current song, no
                                // player, or playback is paused.
                                if (PlaylistStore.currentSong == null || (mediaPlayer == null && audioTrack == null) || paused) {
                                    return;
                                }
                                try {
                                    if (skipTicks != 0) {
                                        skipTicks--;
                                        return;
                                    }
                                    int newPosition;
                                    float progress;
                                    // For MediaPlayer, progress uses the position saved on the
                                    // previous tick, so it lags one tick behind: duration 200000
                                    // ms and lastPosition 50000 give 0.25. For audioTrack,
                                    // position is bytesPlayed divided by 48, so 480000 bytes give
                                    // 10000.
                                    if (mediaPlayer != null) {
                                        newPosition = mediaPlayer.getCurrentPosition();
                                        progress = lastPosition / (float) duration;
                                    } else {
                                        newPosition = (int) (bytesPlayed / 48.0f);
                                        progress = bytesPlayed / (float) totalBytes;
                                    }
                                    lastPosition = newPosition;
                                    PlayerState.getInstance().setProgress(progress);
                                    // Position is published in whole seconds: 65432 ms becomes 65.
                                    PlayerState.getInstance().setPosition(lastPosition/1000);
                                    EventBus.getInstance().postNotification(EventBus.PROGRESS_CHANGED, PlaylistStore.currentSong.getId(), progress);
                                } catch (Exception e) {
                                    Log.e(tag, "run: Timer" + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
            }, 0, 100);
        }
    }

    public Song getCurrentSong() {
        return PlaylistStore.currentSong;
    }

    public boolean isPaused() {
        return paused;
    }

    public void next() {
        advance(false);
    }

    public void previous() {
        List<Song> localPlaylist = shuffle ? PlaylistStore.shuffledPlaylist
                : PlaylistStore.playlist;
        // Steps back and wraps from the first song to the last: index 0 in a 5-song list becomes
        // 4. With an empty list, index ends at -1 and nothing plays.
        --index;
        if (index < 0) {
            index = localPlaylist.size() - 1;
        }
        if (index >= 0 && index < localPlaylist.size()) {
            advancing = true;
            // Progress is reset so playSong does not seek the new song to the old song's fraction.
            PlayerState.getInstance().setProgress(0);
            PlayerState.getInstance().setPosition(0);
            playSong(localPlaylist.get(index));
        }
    }

    public void closeAudioEffectSession() {
        if(mediaPlayer!=null) {
            try {
                Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
                i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, KSBaseActivity.instance.getPackageName());
                KSBaseActivity.instance.sendBroadcast(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unbindPlaybackService() {

        // Only acts while bound, and also stops the service that bindPlaybackService started
        // explicitly.
        if (serviceBound) {
            ApplicationKSPlayer.context.unbindService(serviceConnection);
            serviceBound = false;
            Intent i = new Intent(ApplicationKSPlayer.context, MusicPlayerService.class);
            ApplicationKSPlayer.context.stopService(i);
        }
    }

    /**
     * Returns false for a null song, a remote song with no network, or a player that fails to set
     * up; otherwise it returns true.
     */
    public boolean playSong(final Song _song) {
        if (_song == null) {
            return false;
        }
        // A remote song with no network stops and releases the current player without unbinding.
        // The current song field is kept, and a toast is shown.
        if (!_song.isLocal() && !DataUtils.isNetworkAvailable(KSBaseActivity.instance)) {

            if (audioTrack != null) {
                MusicPlayerService.releaseAudio();
            }
            stopAndRelease(!advancing, false);
            advancing = false;
            Toast.makeText(KSBaseActivity.instance, ApplicationKSPlayer.context.getResources().getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if (DataUtils.isNetworkAvailable(ApplicationKSPlayer.context)) {
                ApplicationKSPlayer player = (ApplicationKSPlayer) KSBaseActivity.application;
            }
        }

        // A new player is built when none exists, nothing is current, or a different id is
        // requested. A same-id request skips to the paused check below.
        if ((audioTrack == null && mediaPlayer == null) || PlaylistStore.currentSong == null || _song.getId() != PlaylistStore.currentSong.getId()) {
            if (audioTrack != null) {
                MusicPlayerService.releaseAudio();
            }

            stopAndRelease(!advancing, false);
            advancing = false;

            try {
                mediaPlayer = new MediaPlayer();
                // voiceStream picks the voice-call stream over the music stream; releaseSensors
                // resets it to false.
                mediaPlayer.setAudioStreamType(voiceStream ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(_song.getPlaybackPath());
                // prepareAsync returns at once, and playback begins in onPrepared, so the state
                // updates below run before the audio actually starts.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(final MediaPlayer mp) {
                        // duration is read only once the player is prepared.
                        duration = mediaPlayer.getDuration();
                        mp.start();
                        PlayerState.getInstance().setPreparedSongId(_song.getId());
                        PlayerState.getInstance().setReady(false);

                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(final MediaPlayer mp) {
                        // A completion at position 0 is ignored, so nothing advances and no report
                        // is sent.
                        if (mp.getCurrentPosition() == 0) {
                            return;
                        }
                        PlayerState.getInstance().setProgress(0);
                        PlayerState.getInstance().setPosition(0);
                        // With more than one song, or with repeat one, completion advances with
                        // replay allowed. A single-song list stops and releases everything instead.
                        if (!PlaylistStore.playlist.isEmpty() && (PlaylistStore.playlist.size() > 1 || repeatMode == 1)) {
                            advance(true);
                        } else {
                            stopAndRelease(true, true);
                        }
                        // Only fires when the ready flag is still false and the prepared id matches
                        // this song, which onPrepared sets on start.
                        if (!PlayerState.getInstance().isReady() && PlayerState.getInstance().getPreparedSongId() == _song.getId()) {
                            if (DataUtils.isNetworkAvailable(ApplicationKSPlayer.context)) {
                                // Signed request for the finished song: base/songId/requestId/signature
                                HttpHelper httpHelper = new HttpHelper();
                                Constant constant = new Constant();
                                String key = constant.getKey();
                                String baseUrl = constant.getBaseUrl();
                                String encodedKey = DataUtils.encodeKey(key);
                                // A random UUID gives each report its own request id.
                                String requestId = UUID.randomUUID().toString();
                                String path = baseUrl + "/" + _song.getId() + "/" + requestId;
                                // The encoded key only goes into the hash, which becomes the last
                                // path segment; the key itself is not appended to the URL.
                                path = path + "/" + DataUtils.hash(path + "/" + encodedKey);
                                // The response is ignored.
                                httpHelper.get(path, new ResponseCallback() {
                                    @Override
                                    public void onResult(String result) {

                                    }
                                });
                            }

                        }

                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {

                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(final MediaPlayer mp, final int what, final int extra) {

                        // Returning false makes MediaPlayer call the completion listener after an
                        // error, where a position of 0 is ignored.
                        return false;

                    }
                });
                // The timer starts while paused is still true, so ticks stay idle until the flags
                // below are set.
                startProgressTimer();
            } catch (Exception e) {
                // On setup failure the half-built player is released, current is cleared and the
                // state stays paused.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    paused = true;
                    PlaylistStore.currentSong = null;
                }
                return false;
            }
            // Playing state and the current song are set only after the player is built without
            // error.
            paused = false;
            lastPosition = 0;
            PlaylistStore.currentSong = _song;
            EventBus.getInstance().postNotification(EventBus.SONG_STARTED, PlaylistStore.currentSong);
            if (mediaPlayer != null) {
                try {
                    // A non-zero stored progress seeks to that fraction: duration 180000 and
                    // progress 0.5 give 90000. List moves reset progress to 0 beforehand, so a new
                    // song starts from the beginning.
                    if (PlayerState.getInstance().getProgress() != 0) {
                        int newTime = (int) (duration * PlayerState.getInstance().getProgress());
                        mediaPlayer.seekTo(newTime);
                    }
                } catch (Exception e) {
                    PlayerState.getInstance().setProgress(0);
                    PlayerState.getInstance().setPosition(0);
                }
            } else if (audioTrack != null) {
                if (PlayerState.getInstance().getProgress() == 1) {
                    PlayerState.getInstance().setProgress(0);
                }
            }
            // Binds the playback service for the newly current song.
            if (PlaylistStore.currentSong != null) {
                bindPlaybackService();
            } else {
                unbindPlaybackService();
            }

            notifySongChanged(ApplicationKSPlayer.context, PlaylistStore.currentSong);
            EventBus.getInstance().dispatchNotification(EventBus.SONG_CHANGED, PlaylistStore.currentSong);
            return true;
        } else if (paused) {
            resume(_song);
        }
        return true;
    }

    public boolean resume(final Song _song) {
        // Resume applies only to the current song and only while a player exists.
        if ((audioTrack == null && mediaPlayer == null) || _song == null || PlaylistStore.currentSong == null
                || (PlaylistStore.currentSong != null && _song != null && PlaylistStore.currentSong != null && _song.getId() != PlaylistStore.currentSong.getId())) {
            return false;
        }
        try {
            // The timer is restarted before the player, because pause cancelled it.
            startProgressTimer();
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else if (audioTrack != null) {
                audioTrack.play();
            }
            paused = false;
            EventBus.getInstance().postNotification(EventBus.PLAY_STATE_CHANGED, PlaylistStore.currentSong.getId());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int nextId() {
        // Returns the value before incrementing: 0 on the first call, then 1.
        return idCounter++;
    }

    public boolean pause(final Song _song) {
        // Sensors are released even when the call then returns false.
        releaseSensors();
        if ((audioTrack == null && mediaPlayer == null) || _song == null || PlaylistStore.currentSong == null
                || (PlaylistStore.currentSong != null && _song != null && PlaylistStore.currentSong != null && _song.getId() != PlaylistStore.currentSong.getId())) {
            return false;
        } else {
            // The timer stops before the player pauses, so no tick reads a half-paused player.
            stopTimer();
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                } else if (audioTrack != null) {
                    audioTrack.pause();
                }
                paused = true;
                EventBus.getInstance().postNotification(EventBus.PLAY_STATE_CHANGED, PlaylistStore.currentSong.getId());
            } catch (Exception e) {
                Log.e("tmessages", e.toString());
                // paused is still set on failure, so the progress tick stays idle.
                paused = true;
                return false;
            }
        }
        return true;
    }

    public boolean isPlayingSong(final Song _song) {
        // True only while a player exists and the current song has the same id, whether playing or
        // paused.
        if ((audioTrack != null || mediaPlayer != null) && _song != null) {
            Song current = PlaylistStore.currentSong;
            if (current != null && current.getId() == _song.getId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * replayAllowed is true only on natural completion. repeatMode 1 then replays the same song,
     * and repeatMode 0 stops at the end of the list instead of wrapping.
     */
    private void advance(final boolean replayAllowed) {
        try {
            List<Song> localPlaylist = shuffle ? PlaylistStore.shuffledPlaylist
                    : PlaylistStore.playlist;

            // Repeat-one on completion releases the player and plays the current song again; with
            // no player left, playSong builds a fresh one.
            if (replayAllowed && repeatMode == 1) {
                stopAndRelease(false, false);
                playSong(PlaylistStore.currentSong);
                return;
            }

            // From index 4 in a 5-song list this goes to 5 and wraps to 0. On completion with
            // repeat 0 it stops instead; otherwise the song at index 0 plays.
            ++index;
            if (index >= localPlaylist.size()) {
                index = 0;
                if (replayAllowed && repeatMode == 0) {
                    releaseSensors();
                    // The teardown here keeps the current song and the service binding. Because
                    // both player fields end null, a later play of the same song builds a new
                    // player.
                    if (mediaPlayer != null || audioTrack != null) {
                        if (mediaPlayer != null) {
                            try {
                                mediaPlayer.stop();
                            } catch (Exception e) {
                            }
                            try {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            } catch (Exception e) {
                            }
                        } else if (audioTrack != null) {
                            synchronized (audioTrackLock) {
                                try {
                                    audioTrack.pause();
                                    audioTrack.flush();
                                } catch (Exception e) {
                                }
                                try {
                                    audioTrack.release();
                                    audioTrack = null;
                                } catch (Exception e) {
                                }
                            }
                        }

                        stopTimer();
                        lastPosition = 0;
                        paused = true;
                        PlayerState.getInstance().setProgress(0);
                        PlayerState.getInstance().setPosition(0);
                        EventBus.getInstance().postNotification(EventBus.PLAY_STATE_CHANGED, PlaylistStore.currentSong.getId());
                    }
                    return;
                }
            }
            if (index >= 0 && index < localPlaylist.size()) {
                advancing = true;
                PlayerState.getInstance().setProgress(0);
                PlayerState.getInstance().setPosition(0);
                playSong(localPlaylist.get(index));
            }
        } catch (Exception e) {

        }
    }

    public synchronized void updateFavoriteView(final Context ctx, Song song, View view) {
        if (song != null) {
            // The view's selected state mirrors whether the song is in the favorites playlist.
            view.setSelected(MusicRepository.isInPlaylist(song.getId()));
        }
    }

    /**
     * A downloaded song's button is disabled and dimmed, otherwise enabled.
     */
    public synchronized void updateDownloadIcon(final Context ctx, Song song, ImageView view) {
        if (song != null) {
            boolean downloaded = MusicRepository.isDownloaded(song.getId());
            // A downloaded song's button is disabled and tinted dark, and any other song's button
            // is enabled and tinted light.
            view.setEnabled(!downloaded);
            view.setColorFilter(ctx.getResources().getColor(downloaded ? R.color.cardview_dark_background : R.color.cardview_light_background));
        }
    }

    public synchronized void setFavorite(final Context ctx, Song song, boolean state) {
        if (song != null) {
            // true adds the song to the favorites playlist and false removes it, each with its own
            // toast.
            if (state) {
                MusicRepository.addToPlaylist(song.getId());
                FontHelper.showToast(ApplicationKSPlayer.context,"Liked Favorite",Toast.LENGTH_SHORT);
            } else {
                MusicRepository.removeFromPlaylist(song.getId());
                FontHelper.showToast(ApplicationKSPlayer.context,"Unliked Favorite",Toast.LENGTH_SHORT);
            }
        }
    }

    public synchronized void notifySongChanged(final Context ctx, final Song song) {
    }

    public synchronized void onFavoriteClick(Context context, Song _song, View trackView) {
    }

    @Override
    public void onEvent(int id, Object... args) {

    }

    @Override
    public void updateSongIcons(Object... args) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    private void releaseSensors() {
        // While holdSensor is set, sensors, voice routing and the wake lock are all left as they
        // are.
        if (holdSensor) {
            return;
        }
        try {
            // Switches back to the music stream and posts the route change before the listener and
            // wake lock are released.
            voiceStream = false;
            EventBus.getInstance().postNotification(EventBus.AUDIO_ROUTE_CHANGED, voiceStream);

            if (sensorManager != null && proximitySensor != null) {
                sensorManager.unregisterListener(this);
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable e) {
            Log.e("tmessages", e.toString());
        }
    }

    public static void shufflePlaylist(List<Song> _source) {
        // Shuffles only when the shuffled list is empty. playFromList clears it first, so every
        // new list is shuffled once and later calls keep that order.
        if (PlaylistStore.shuffledPlaylist.isEmpty()) {
            // Shuffling a copy keeps the source list in its own order.
            _source = new ArrayList<Song>(_source);
            int n = _source.size();
            Random random = new Random();
            random.nextInt();
            for (int i = 0; i < n; i++) {
                // Each position i swaps with a random index from i to n-1. With n = 3, position 0
                // picks from 0 to 2, then position 1 from 1 to 2, so every order is possible.
                int change = i + random.nextInt(n - i);
                swap(_source, i, change);
            }
            PlaylistStore.shuffledPlaylist = _source;
        }
    }

    private static void swap(List<Song> _songs, int i, int change) {
        Song helper = _songs.get(i);
        _songs.set(i, _songs.get(change));
        _songs.set(change, helper);
    }

    public boolean seekTo(final Song _song, float _progress) {
        // Seeking works only for MediaPlayer. With only audioTrack the call returns true without
        // moving.
        if (audioTrack == null && mediaPlayer == null) {
            return false;
        } else {
            try {
                if (mediaPlayer != null) {
                    int newTime = (int) (duration * _progress);
                    mediaPlayer.seekTo(newTime);
                    // lastPosition is updated at once, so the next tick reports the new spot.
                    lastPosition = newTime;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public boolean playFromList(List<Song> newPlaylist, final Song song, int sourceId, int startIndex) {

        // The same object as the current song goes straight to playSong, keeping the list as it is
        // and resuming if paused.
        if (PlaylistStore.currentSong == song) {
            return playSong(song);
        }
        // advancing is true when a previous list existed, so playSong treats the switch as a list
        // move.
        advancing = !PlaylistStore.playlist.isEmpty();
        PlaylistStore.playlist.clear();
        PlaylistStore.shuffledPlaylist.clear();

        if (newPlaylist != null && newPlaylist.size() >= 1) {
            PlaylistStore.playlist.addAll(newPlaylist);
        }
        // The song must be in the new list; if it is not, both lists are cleared and nothing
        // plays.
        index = PlaylistStore.playlist.indexOf(song);
        if(index==-1){
            PlaylistStore.playlist.clear();
            PlaylistStore.shuffledPlaylist.clear();
            return false;
        }
        if(shuffle){
            // In shuffle mode index counts from the start of the freshly shuffled list.
            index = 0;
            shufflePlaylist(PlaylistStore.playlist);
        }
        PlayerState.getInstance().setProgress(0);
        PlayerState.getInstance().setPosition(0);
        return playSong(song);
    }

    public void stopPlayback(final Context ctx, final boolean force, final boolean release) {
        stopAndRelease(force, release);
    }

    public void stopAndRelease(final boolean force, final boolean release) {
        // Pausing first stops the timer and posts the state change before the teardown.
        pause(getCurrentSong());
        releaseSensors();
        if (mediaPlayer != null) {
            if (release) {
                // The audio effect session is closed only on release, matching the open sent when
                // the service connects.
                closeAudioEffectSession();
            }
            try {
                // reset, stop and release each have their own try, so a failure in one step still
                // lets the player be released.
                mediaPlayer.reset();
            } catch (Exception e) {
            }
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
            }
        } else if (audioTrack != null) {
            synchronized (audioTrackLock) {
                try {
                    audioTrack.pause();
                    audioTrack.flush();
                } catch (Exception e) {
                }
                try {
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {
                }
            }
        }
        stopTimer();
        paused = true;
        if (release) {
            // The service is unbound and stopped only when release is requested.
            unbindPlaybackService();
        }
    }
}
