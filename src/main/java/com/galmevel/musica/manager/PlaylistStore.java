/*
 * Holds the shared playback state in static fields: the current song, the ordered list and the
 * shuffled list, which MusicPlaybackManager reads and replaces. Repeat and shuffle settings are
 * saved in a private "KSPlayer" preferences file. loadPlaylist fills the list from a text query
 * and resets the manager's source fields and index to match.
 */
package com.galmevel.musica.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.models.Song;

import java.util.ArrayList;
import java.util.List;

public class PlaylistStore {

    public static Song currentSong;
    public static List<Song> playlist = new ArrayList<Song>();
    public static List<Song> shuffledPlaylist = new ArrayList<Song>();

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("KSPlayer", Context.MODE_PRIVATE);
    }

    public static int getRepeatMode(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Defaults to 0 when unset, which makes MusicPlaybackManager.advance stop at the end of
        // the list.
        return preferences.getInt("repeat", 0);
    }

    public static void setRepeatMode(Context context, int _newVal) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("repeat", _newVal);
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }

    public static boolean getShuffle(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // The getter and setter must use exactly the same key string, or the stored value is lost.
        return preferences.getBoolean("shuffel", false);
    }

    public static void setShuffle(Context context, boolean _newVal) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("shuffel", _newVal);
        editor.commit();
    }
    /**
     * Replaces the list object rather than clearing it and leaves shuffledPlaylist untouched. The
     * first song becomes current; an empty or null result leaves currentSong as it was.
     */
    public static List<Song> loadPlaylist(Context context, String text) {
        MusicPlaybackManager.getInstance().sourceType = AlbumLoader.ContentType.Musicintent.ordinal();
        MusicPlaybackManager.getInstance().sourceId = -1;
        // index 0 matches the first song, which becomes current below.
        MusicPlaybackManager.getInstance().index = 0;
        MusicPlaybackManager.getInstance().sourceQuery=text;
        playlist = AlbumLoader.getInstance().loadSongs(context, -1L, AlbumLoader.ContentType.Musicintent,text);
        if (playlist != null && !playlist.isEmpty()) {
            currentSong = playlist.get(0);
        }
        return playlist;
    }
}
