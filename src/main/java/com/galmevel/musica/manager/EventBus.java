package com.galmevel.musica.manager;

import android.os.Looper;

import com.galmevel.musica.helper.ListenTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide bus between the player and the screens: MusicPlaybackManager posts, BaseActivity
 * listens. Listeners are kept per event id and always called on the main thread.
 */
public class EventBus {

    /**
     * These ids are the keys of the listener map and are also passed back to onEvent.
     */
    public static final int SONG_RESET = 1;
    public static final int PLAY_STATE_CHANGED = 2;
    public static final int SONG_STARTED = 3;
    public static final int PROGRESS_CHANGED = 4;
    public static final int SONG_INFO_CHANGED = 5;
    public static final int SONG_CHANGED = 6;
    public static final int AUDIO_ROUTE_CHANGED = 7;

    public interface EventListener {
        void onEvent(int event, Object... args);

        void updateSongIcons(Object... args);
    }

    private static final EventBus INSTANCE = new EventBus();
    /**
     * This map is not synchronised; deliveries read it on the main thread, so add and remove
     * listeners there as well.
     */
    private final HashMap<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /**
     * Adding the same listener twice for one id keeps a single entry.
     */
    public void addListener(EventListener listener, int id) {
        List<EventListener> idListeners = listeners.get(id);
        // The first listener for an id creates that id's list; a list stays in the map even after
        // it becomes empty.
        if (idListeners == null) {
            idListeners = new ArrayList<EventListener>();
            listeners.put(id, idListeners);
        }
        if (!idListeners.contains(listener)) {
            idListeners.add(listener);
        }
    }

    public void removeListener(EventListener listener, int id) {
        List<EventListener> idListeners = listeners.get(id);
        if (idListeners != null) {
            // Removing a listener that was never added does nothing.
            idListeners.remove(listener);
        }
    }

    /**
     * Called off the main thread (the progress timer), the delivery is posted to the main thread.
     * Listeners see a copy of the list, so they may remove themselves while being called.
     */
    public void postNotification(final int id, final Object... args) {
        // The repost receives the same args array and re-enters this method on the main thread,
        // where this check passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ListenTracker.run(new Runnable() {
                @Override
                public void run() {
                    postNotification(id, args);
                }
            });
            return;
        }
        List<EventListener> idListeners = listeners.get(id);
        if (idListeners != null) {
            for (EventListener listener : new ArrayList<EventListener>(idListeners)) {
                listener.onEvent(id, args);
            }
        }
    }

    /**
     * Hands the args (the song now current) to updateSongIcons of every listener, whatever ids it
     * listens to, so each screen's song icons follow the new song.
     */
    public void dispatchNotification(final int id, final Object... args) {
        // A listener registered under several ids gets one call. The id is not used, and this runs
        // on the caller's thread.
        List<EventListener> all = new ArrayList<EventListener>();
        for (List<EventListener> idListeners : listeners.values()) {
            for (EventListener listener : idListeners) {
                if (!all.contains(listener)) {
                    all.add(listener);
                }
            }
        }
        for (EventListener listener : all) {
            listener.updateSongIcons(args);
        }
    }
}
