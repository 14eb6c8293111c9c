package com.galmevel.musica.loader;

import android.content.Context;

import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.PlaylistEntry;
import com.galmevel.musica.models.Song;

import java.util.List;

/**
 * Loads albums and song lists from MusicRepository on the calling thread and hands each result to
 * the listener registered for it. The listeners are static, so the screen that registered last
 * receives the result.
 */
public class AlbumLoader {

    /**
     * Where a song list came from; screens pass the ordinal in the "tagfor" extra and to
     * MusicPlaybackManager.playFromList.
     */
    public enum ContentType {
        /**
         * The ordinals travel between screens, so add new kinds at the end; reordering would
         * change what a passed number means.
         */
        Musicintent,
        Album,
        Artis,
        All,
        Favorite,
        Download,
        LatestSong,
        ModernSong,
        ClassicSong
    }

    public interface AlbumsListener {
        void onAlbumsLoaded(List<Album> albums);
    }

    public interface SongsLoadedCallback {
        void onSongsLoaded(List<Song> songs);
    }

    public interface SongsLoadedListener {
        void onSongsLoaded(List<PlaylistEntry> songs);
    }

    /**
     * The instance keeps no state of its own; it and the static setters use the same static
     * listeners.
     */
    private static final AlbumLoader instance = new AlbumLoader();

    private static AlbumsListener albumsListener;
    private static SongsLoadedCallback songsCallback;
    private static SongsLoadedListener songsListener;

    public static AlbumLoader getInstance() {
        return instance;
    }

    public static void setListener(AlbumsListener listener) {
        albumsListener = listener;
    }

    /**
     * This sets the same static listener as setListener.
     */
    public void setAlbumsListener(AlbumsListener listener) {
        setListener(listener);
    }

    public static void setCallback(SongsLoadedCallback callback) {
        songsCallback = callback;
    }

    public static void setSongsListener(SongsLoadedListener listener) {
        songsListener = listener;
    }

    /**
     * The active albums of one production, in album order.
     */
    public void loadByProduction(int productionId) {
        // Each load runs synchronously, and its listener must be set beforehand; a null listener
        // throws NullPointerException.
        albumsListener.onAlbumsLoaded(MusicRepository.getAlbumsByProduction(productionId));
    }

    /**
     * The albums of the downloaded and liked songs.
     */
    public void loadAlbums() {
        albumsListener.onAlbumsLoaded(MusicRepository.getRecentAlbums());
    }

    /**
     * The active tracks of one album, by track number.
     */
    public void loadAlbum(int albumId) {
        // loadAlbum and loadArtist both report to songsCallback, so the last registered screen
        // receives either list.
        songsCallback.onSongsLoaded(MusicRepository.getAlbumTracks(albumId));
    }

    /**
     * The songs of one artist.
     */
    public void loadArtist(int artistId) {
        songsCallback.onSongsLoaded(MusicRepository.getArtistSongs(artistId));
    }

    /**
     * The entries of "My Playlist", the liked songs.
     */
    public void loadSongs() {
        // This listener receives PlaylistEntry rows, not Song objects.
        songsListener.onSongsLoaded(MusicRepository.getPlaylistSongs());
    }

    /**
     * Returns at once the active songs whose title contains text, most played first. The search
     * (ContentType.Musicintent, id -1) is the only kind of list asked for this way.
     */
    public List<Song> loadSongs(Context context, long id, ContentType type, String text) {
        // The context, id and type arguments are ignored; only text decides the result.
        return MusicRepository.searchSongs(text);
    }
}
