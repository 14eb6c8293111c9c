/*
 * Holds the player's shared state in one process-wide instance: progress, position, prepared song
 * id, selected index, ready flag, the current Realm track list, and the download and state
 * notifiers. It only stores values; its setters do no checks and fire no notifications. The
 * notifier fields start as null, so setChangeNotifier must run before LocalSongScanTask or
 * MyService call notifyDownloadChanged on getChangeNotifier's result.
 */
package com.galmevel.musica.manager;

import com.galmevel.musica.models.PlaylistEntry2;
import com.galmevel.musica.observablelib.DownloadNotifier;
import com.galmevel.musica.observablelib.StateNotifier;

import io.realm.RealmList;

import java.util.ArrayList;

public class PlayerState {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking to return the same
     * object on every thread.
     */
    private static final PlayerState INSTANCE = new PlayerState();
    private float progress;
    private int position;
    private int preparedSongId;
    private DownloadNotifier changeNotifier;
    private StateNotifier stateObservable;
    /**
     * Public, and also reachable through getSelected and setSelected.
     */
    public int selected;

    private PlayerState() {
        progress = 0.0f;
        position = 0;
        preparedSongId = 0;
        ready = false;
        new ArrayList<PlaylistEntry2>();
    }

    public static PlayerState getInstance() {
        return INSTANCE;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }

    public int getPosition() {
        return position;
    }

    public int getPreparedSongId() {
        return preparedSongId;
    }

    public DownloadNotifier getChangeNotifier() {
        return changeNotifier;
    }


    public StateNotifier getStateObservable() {
        return stateObservable;
    }

    /**
     * Realm-backed list that stays null until setTracks is called.
     */
    public RealmList<PlaylistEntry2> tracks;


    public RealmList<PlaylistEntry2> getTracks() {
        return tracks;
    }

    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void setStateObservable(StateNotifier stateObservable) {
        this.stateObservable = stateObservable;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPreparedSongId(int preparedSongId) {
        this.preparedSongId = preparedSongId;
    }

    public void setChangeNotifier(DownloadNotifier changeNotifier) {
        this.changeNotifier = changeNotifier;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setTracks(RealmList<PlaylistEntry2> tracks) {
        this.tracks = tracks;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
