/*
 * Reads and writes the app's music catalogue, downloads, playlist and settings in an encrypted
 * Realm, through static methods. Each method opens an instance with getRealm, queries or writes,
 * then calls closeRealm, which closes the instance most recently opened on that thread, so calls
 * can nest. A method that calls another query method opens a second instance and closes it before
 * closing its own. Song lists for all and popular songs are cached in static fields until
 * clearCache empties them. Playlist changes notify PlayerState observers after they commit.
 */
package com.galmevel.musica.database;

import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.AppSettings;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.models.Download;
import com.galmevel.musica.models.FeaturedSection;
import com.galmevel.musica.models.Playlist;
import com.galmevel.musica.models.PlaylistEntry;
import com.galmevel.musica.models.Production;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.utility.DataUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

public class MusicRepository {

    /**
     * Filled on first call to getPopularSongs; null means the next call queries again.
     */
    public static List<Song> popularSongs;
    /**
     * No method here fills this list; clearCache only empties it and sets it to null.
     */
    public static List<Song> cachedSongs;
    /**
     * Filled on first call to getAllSongs and reused until clearCache.
     */
    public static List<Song> allSongs;
    /**
     * Rebuilt on every getFeaturedSongs call; clearCache leaves it as it is.
     */
    public static List<Song> featuredSongs;
    /**
     * Nothing in this class sets this to true, so getRealm and closeRealm build and install the
     * default configuration on every call.
     */
    private static boolean realmConfigured;
    /**
     * The instances getRealm opened on each thread that closeRealm has not closed yet, newest first.
     */
    private static final ThreadLocal<Deque<Realm>> openRealms = new ThreadLocal<Deque<Realm>>() {
        @Override
        protected Deque<Realm> initialValue() {
            // Each thread starts with an empty deque, so closeRealm on a thread that opened
            // nothing polls null and closes nothing.
            return new ArrayDeque<>();
        }
    };

    public MusicRepository() {
    }

    /**
     * Empties each list in place before dropping it, so a caller still holding an old list sees it
     * empty, and the next getter call queries again.
     */
    public static void clearCache() {
        if (allSongs != null) {
            allSongs.clear();
        }
        if (popularSongs != null) {
            popularSongs.clear();
        }
        if (cachedSongs != null) {
            cachedSongs.clear();
        }
        allSongs = null;
        popularSongs = null;
        cachedSongs = null;
    }

    /**
     * Closes the newest instance getRealm opened on this thread, so each getRealm is matched by one
     * closeRealm; with none open it closes nothing.
     */
    public static void closeRealm() {
        if (!realmConfigured) {
            RealmConfiguration realmConfiguration = buildRealmConfiguration();
            Realm.setDefaultConfiguration(realmConfiguration);
        }
        // push in getRealm adds at the head and poll takes from the head, so nested opens close in
        // reverse order.
        Realm realm = openRealms.get().poll();
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Case-insensitive substring match on title among songs with status 1, highest rate_count
     * first; a query of "day" matches a title "Sunday".
     */
    public static RealmResults<Song> searchSongs(String query) {
        Realm realm = getRealm();
        RealmQuery<Song> realmQuery = realm.where(Song.class);
        realmQuery.contains("title", query, Case.INSENSITIVE);
        realmQuery.equalTo("status", 1);
        RealmResults<Song> songRealmResults = realmQuery.findAllSorted("rate_count", Sort.DESCENDING);
        // The results are returned after closeRealm, so they are read after the Realm instance
        // that getRealm opened is closed.
        closeRealm();
        return songRealmResults;
    }

    /**
     * Active albums of one production by ascending order, copied into a plain List by toAlbumList
     * before returning.
     */
    public static List<Album> getAlbumsByProduction(int productionId) {
        Realm realm = getRealm();
        RealmQuery<Album> realmQuery = realm.where(Album.class);
        realmQuery.equalTo("production.id", productionId);
        realmQuery.equalTo("status", 1);
        RealmResults<Album> albumRealmResults = realmQuery.findAll().sort("order", Sort.ASCENDING);
        closeRealm();
        return toAlbumList(albumRealmResults);
    }

    /**
     * Name and encryption key come from Constant; schema version 1 with SchemaMigration, whose
     * equals lets configurations built by separate calls match in their migration.
     */
    public static RealmConfiguration buildRealmConfiguration() {
        Constant constant = new Constant();
        byte[] key = constant.getEncryptionKey();

        // here we generate our custom realm configuration
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name(constant.getDatabaseName());
        builder.schemaVersion(1L);
        builder.migration(new SchemaMigration());
        builder.encryptionKey(key);

        return builder.build();
    }

    /**
     * Only downloads with status 1, newest create_date first.
     */
    public static RealmResults<Download> getDownloads() {
        Realm realm = getRealm();
        RealmQuery<Download> realmQuery = realm.where(Download.class);
        realmQuery.equalTo("status", 1);
        RealmResults<Download> downloadRealmResults =
                realmQuery.findAll().sort("create_date", Sort.DESCENDING);
        closeRealm();
        return downloadRealmResults;
    }

    /**
     * Queries only while the cache is null; active songs by descending id, copied into a List and
     * kept until clearCache.
     */
    public static List<Song> getAllSongs() {
        if (allSongs == null) {
            Realm realm = getRealm();
            RealmQuery<Song> realmQuery = realm.where(Song.class);
            realmQuery.equalTo("status", 1);
            RealmResults<Song> songRealmResults =
                    realmQuery.findAllSorted("id", Sort.DESCENDING);
            closeRealm();
            allSongs = toSongList(songRealmResults);
        }
        return allSongs;
    }

    /**
     * Compares production.type with the string "1", unlike the integer status; active songs with
     * the highest rate_count first, cached until clearCache.
     */
    public static List<Song> getPopularSongs() {
        if (popularSongs == null) {
            Realm realm = getRealm();
            RealmQuery<Song> realmQuery = realm.where(Song.class);
            realmQuery.equalTo("production.type", "1");
            realmQuery.equalTo("status", 1);
            RealmResults<Song> songRealmResults =
                    realmQuery.findAllSorted("rate_count", Sort.DESCENDING);
            closeRealm();
            popularSongs = toSongList(songRealmResults);
        }
        return popularSongs;
    }

    /**
     * Active songs of one album in ascending track_no order.
     */
    public static RealmResults<Song> getAlbumTracks(int albumId) {
        Realm realm = getRealm();
        RealmQuery<Song> realmQuery = realm.where(Song.class);
        realmQuery.equalTo("album.id", albumId);
        realmQuery.equalTo("status", 1);
        RealmResults<Song> songRealmResults = realmQuery.findAll().sort("track_no", Sort.ASCENDING);
        closeRealm();
        return songRealmResults;
    }

    /**
     * Looks up only an active artist with this id and returns that artist's songs list as stored,
     * with no status filter or sorting of the songs.
     */
    public static RealmList<Song> getArtistSongs(int artistId) {
        Realm realm = getRealm();
        RealmQuery<Artist> realmQuery = realm.where(Artist.class);
        realmQuery.equalTo("status", 1);
        realmQuery.equalTo("id", artistId);
        Artist artist = realmQuery.findFirst();
        closeRealm();
        return artist.getSongs();
    }

    /**
     * Active productions in ascending order.
     */
    public static RealmResults<Production> getAllProductions() {
        Realm realm = getRealm();
        RealmQuery<Production> realmQuery = realm.where(Production.class);
        realmQuery.equalTo("status", 1);
        RealmResults<Production> productionRealmResults =
                realmQuery.findAll().sort("order", Sort.ASCENDING);
        closeRealm();
        return productionRealmResults;
    }

    /**
     * Each call opens an instance with getDefaultInstance and records it for this thread; every
     * call must be matched by one closeRealm on the same thread.
     */
    public static Realm getRealm() {
        if (!realmConfigured) {
            RealmConfiguration realmConfiguration = buildRealmConfiguration();
            Realm.setDefaultConfiguration(realmConfiguration);
        }
        Realm realm = Realm.getDefaultInstance();
        openRealms.get().push(realm);
        return realm;
    }

    /**
     * Removes the first entry of the first playlist whose song has this id; nothing changes when
     * no playlist or no such entry exists.
     */
    public static void removeFromPlaylist(int songId) {
        Realm realm = getRealm();
        // getPlaylists opens and closes its own instance, leaving the one opened above at the head
        // for the closeRealm at the end.
        RealmResults<Playlist> playlistRealmResults = getPlaylists();
        if (playlistRealmResults != null && playlistRealmResults.size() >= 1) {
            Playlist currentPlaylist = playlistRealmResults.first();
            for (PlaylistEntry currentEntry : currentPlaylist.getEntries()) {
                if (currentEntry.getSong().getId() == songId) {
                    // Removing the entry from the list and deleting the entry object happen in one
                    // transaction.
                    realm.beginTransaction();
                    currentPlaylist.getEntries().remove(currentEntry);
                    currentEntry.deleteFromRealm();
                    realm.commitTransaction();

                    // Observers are notified only when an entry was actually removed.
                    PlayerState.getInstance().getChangeNotifier().notifyPlayerObservers();
                    // Stops after the first match, so only one entry for the song is removed and
                    // the list it just changed is not iterated further.
                    break;
                }
            }
        }

        closeRealm();
    }

    /**
     * Stores a new entry for the song, then adds it to the first playlist or to a new one, and
     * notifies observers.
     */
    public static void addToPlaylist(int songId) {
        Realm realm = getRealm();
        RealmResults<PlaylistEntry> entries = getPlaylistEntries();

        // The order is the count of all entries across playlists: with 3 entries stored the new
        // one gets order 3, and with none it gets 0.
        int orderKey = 0;
        if (entries != null) {
            orderKey = entries.size();
        }

        PlaylistEntry playlistEntry = new PlaylistEntry();
        playlistEntry.setId(DataUtils.generateId());
        playlistEntry.setOrder(orderKey);
        // getSongById ignores status and gives null when no song has this id.
        playlistEntry.setSong(getSongById(songId));
        playlistEntry.setCreateDate(new Date());

        realm.beginTransaction();
        // copyToRealm stores a managed copy; the local playlistEntry object itself stays
        // unmanaged.
        realm.copyToRealm(playlistEntry);
        realm.commitTransaction();

        // Playlists are read before the second transaction begins.
        RealmResults<Playlist> playlistRealmResults = getPlaylists();
        realm.beginTransaction();
        Playlist currentPlaylist = new Playlist();
        // With no playlist stored, one named "My Playlist" with order 1 is built holding just this
        // entry.
        if (playlistRealmResults == null || playlistRealmResults.size() == 0) {

            currentPlaylist.setId(DataUtils.generateId());
            currentPlaylist.setOrder(1);
            currentPlaylist.setName("My Playlist");
            currentPlaylist.setCreateDate(new Date());
            currentPlaylist.setEntries(new RealmList<>());
            currentPlaylist.getEntries().add(playlistEntry);
        } else {
            currentPlaylist = playlistRealmResults.first();
            currentPlaylist.getEntries().add(playlistEntry);
        }

        // Writes the new playlist, or updates the existing one, in the same transaction as adding
        // the entry.
        realm.copyToRealmOrUpdate(currentPlaylist);
        realm.commitTransaction();
        closeRealm();
        // Observers are told only after the commit and the close.
        PlayerState.getInstance().getChangeNotifier().notifyPlayerObservers();
    }

    /**
     * Active featured sections in ascending list_order, each giving its song; requeried on every
     * call.
     */
    public static List<Song> getFeaturedSongs() {
        Realm realm = getRealm();
        RealmQuery<FeaturedSection> realmQuery = realm.where(FeaturedSection.class);
        realmQuery.equalTo("status", 1);
        RealmResults<FeaturedSection> featuredSectionRealmResults =
                realmQuery.findAllSorted("list_order", Sort.ASCENDING);
        closeRealm();

        List<Song> songs = new ArrayList<>();
        // A section is skipped when it is null, has no song, or its song's status is not 1.
        for (FeaturedSection section : featuredSectionRealmResults) {
            if (section != null) {
                if (section.getSong() != null) {
                    if (section.getSong().getStatus() == 1) {
                        songs.add(section.getSong());
                    }
                }
            }
        }
        featuredSongs = songs;
        return featuredSongs;
    }

    /**
     * Albums of active downloads come first, newest download first, then albums of playlist
     * entries in playlist order.
     */
    public static List<Album> getRecentAlbums() {
        List<Download> downloadedList = getDownloads();
        List<PlaylistEntry> playlistSongs = getPlaylistSongs();

        List<Album> albums = new ArrayList<>();
        try {
            // contains keeps each album once, by Album equality, in the order first seen; songs
            // without an album are skipped.
            for (Download downloaded : downloadedList) {
                Album album = downloaded.getSong().getAlbum();
                if (album == null) {
                    continue;
                }

                if (!albums.contains(album)) {
                    albums.add(album);
                }
            }

            for (PlaylistEntry entry : playlistSongs) {
                Album album = entry.getSong().getAlbum();
                if (album == null) {
                    continue;
                }

                if (!albums.contains(album)) {
                    albums.add(album);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albums;
    }

    /**
     * No status filter; findFirst gives null when no album has this id.
     */
    public static Album getAlbumById(int albumId) {
        Realm realm = getRealm();
        RealmQuery<Album> realmQuery = realm.where(Album.class);
        realmQuery.equalTo("id", albumId);
        Album album = realmQuery.findFirst();
        closeRealm();
        return album;
    }

    /**
     * No status filter; findFirst gives null when no artist has this id.
     */
    public static Artist getArtistById(int artistId) {
        Realm realm = getRealm();
        RealmQuery<Artist> realmQuery = realm.where(Artist.class);
        realmQuery.equalTo("id", artistId);
        Artist artist = realmQuery.findFirst();
        closeRealm();
        return artist;
    }

    /**
     * Only status 1 downloads count; when several match, the first in query order is returned.
     */
    public static Download getDownloadBySong(int songId) {
        Realm realm = getRealm();
        RealmQuery<Download> realmQuery = realm.where(Download.class);
        realmQuery.equalTo("song.id", songId);
        realmQuery.equalTo("status", 1);
        RealmResults<Download> downloadRealmResults = realmQuery.findAll();
        closeRealm();

        // No active download for the song gives null.
        if (downloadRealmResults.size() <= 0) {
            return null;
        }

        return downloadRealmResults.first();
    }

    /**
     * Unlike getDownloadBySong, any status matches.
     */
    public static Download findDownloadBySong(int songId) {
        Realm realm = getRealm();
        RealmQuery<Download> realmQuery = realm.where(Download.class);
        realmQuery.equalTo("song.id", songId);
        Download download = realmQuery.findFirst();
        closeRealm();
        return download;
    }

    /**
     * Any status counts; true when at least one download row exists, without checking the file.
     */
    public static boolean hasDownload(int songId) {
        Realm realm = getRealm();
        RealmQuery<Download> realmQuery = realm.where(Download.class);
        realmQuery.equalTo("song.id", songId);
        boolean downloaded = realmQuery.findAll().size() >= 1;
        closeRealm();
        return downloaded;
    }

    /**
     * All entries across every playlist, in no given order.
     */
    public static RealmResults<PlaylistEntry> getPlaylistEntries() {
        Realm realm = getRealm();
        RealmQuery<PlaylistEntry> realmQuery = realm.where(PlaylistEntry.class);
        RealmResults<PlaylistEntry> entryRealmResults = realmQuery.findAll();
        closeRealm();
        return entryRealmResults;
    }

    /**
     * True when any playlist entry points at this song id.
     */
    public static boolean isInPlaylist(int songId) {
        Realm realm = getRealm();
        RealmQuery<PlaylistEntry> realmQuery = realm.where(PlaylistEntry.class);
        realmQuery.equalTo("song.id", songId);
        RealmResults<PlaylistEntry> entryRealmResults = realmQuery.findAll();
        closeRealm();
        return entryRealmResults != null && entryRealmResults.size() >= 1;
    }

    public static Production getProductionById(int productionId) {
        Realm realm = getRealm();
        RealmQuery<Production> realmQuery = realm.where(Production.class);
        realmQuery.equalTo("id", productionId);
        Production production = realmQuery.findFirst();
        closeRealm();
        return production;
    }

    /**
     * Ignores status, so inactive songs are returned as well; null when no song has this id.
     */
    public static Song getSongById(int songId) {
        Realm realm = getRealm();
        RealmQuery<Song> realmQuery = realm.where(Song.class);
        realmQuery.equalTo("id", songId);
        Song song = realmQuery.findFirst();
        closeRealm();
        return song;
    }

    /**
     * Active productions whose title_kh matches the query, ignoring case; searchArtists is the
     * one that searches Artist.
     */
    public static RealmResults<Production> searchProductions(String query) {
        Realm realm = getRealm();
        RealmQuery<Production> realmQuery = realm.where(Production.class);
        realmQuery.contains("title_kh", query, Case.INSENSITIVE);
        realmQuery.equalTo("status", 1);
        RealmResults<Production> productionRealmResults = realmQuery.findAllSorted("title_kh", Sort.ASCENDING);
        closeRealm();
        return productionRealmResults;
    }

    /**
     * Active artists whose title_kh contains the query ignoring case, by ascending title_kh.
     */
    public static RealmResults<Artist> searchArtists(String query) {
        Realm realm = getRealm();
        RealmQuery<Artist> realmQuery = realm.where(Artist.class);
        realmQuery.contains("title_kh", query, Case.INSENSITIVE);
        realmQuery.equalTo("status", 1);
        RealmResults<Artist> artistRealmResults = realmQuery.findAllSorted("title_kh", Sort.ASCENDING);
        closeRealm();
        return artistRealmResults;
    }

    /**
     * Active artists in ascending order.
     */
    public static RealmResults<Artist> getAllArtists() {
        Realm realm = getRealm();
        RealmQuery<Artist> realmQuery = realm.where(Artist.class);
        realmQuery.equalTo("status", 1);
        RealmResults<Artist> artistRealmResults =
                realmQuery.findAll().sort("order", Sort.ASCENDING);
        closeRealm();
        return artistRealmResults;
    }

    /**
     * All playlists with no status filter or ordering; callers use the first as the current
     * playlist.
     */
    public static RealmResults<Playlist> getPlaylists() {
        Realm realm = getRealm();
        RealmQuery<Playlist> realmQuery = realm.where(Playlist.class);
        RealmResults<Playlist> playlistRealmResults = realmQuery.findAll();
        closeRealm();
        return playlistRealmResults;
    }

    /**
     * True only for an active download whose file path exists with a length above zero; a row
     * whose file was deleted or left empty gives false.
     */
    public static boolean isDownloaded(int songId) {
        Realm realm = getRealm();
        RealmQuery<Download> realmQuery = realm.where(Download.class);
        realmQuery.equalTo("song.id", songId);
        realmQuery.equalTo("status", 1);
        RealmResults<Download> downloadRealmResults = realmQuery.findAll();
        closeRealm();

        if (downloadRealmResults.size() <= 0) {
            return false;
        }

        Download download = downloadRealmResults.first();
        if (download == null || download.getFilePath() == null) {
            return false;
        }
        File file = new File(download.getFilePath());
        if (file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the settings row with id 1; when absent, builds one with default media URLs and stores
     * it.
     */
    public static AppSettings getSettings() {
        Realm realm = getRealm();
        RealmQuery<AppSettings> realmQuery = realm.where(AppSettings.class);
        realmQuery.equalTo("id", 1);
        AppSettings settings = realmQuery.findFirst();
        if (settings == null) {
            settings = new AppSettings();
            settings.setId(1);
            settings.setSoundUrl("https://media.example/sounds");
            settings.setGetMusicUrl("http://media.example/index.php/play/getmusic");
            settings.setAlbumImageUrl("https://media.example/ws/assets/images/album");
            settings.setArtistImageUrl("https://media.example/ws/assets/images/artist");
            settings.setProductionImageUrl("https://media.example/ws/assets/images/production");
            settings.setMusicUrl("https://media.example/index.php/play/music");

            // Copied into a final local so the anonymous transaction can capture it.
            final AppSettings settingsCopy = settings;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    // Writes the defaults, or updates a row with id 1 if one appeared meanwhile.
                    bgRealm.copyToRealmOrUpdate(settingsCopy);
                }
            });
        }
        closeRealm();
        // After seeding, the returned object is the unmanaged one built here, not the stored copy.
        return settings;
    }

    /**
     * Copies the results into an ArrayList sized to their count, keeping their order.
     */
    public static List<Song> toSongList(RealmResults<Song> songRealmResults) {
        List<Song> songList = new ArrayList<>(songRealmResults.size());
        for (Song currentSong : songRealmResults) {
            songList.add(currentSong);
        }
        return songList;
    }

    /**
     * Copies the results into an ArrayList sized to their count, keeping their order.
     */
    public static List<Album> toAlbumList(RealmResults<Album> albumRealmResults) {
        List<Album> albumList = new ArrayList<>(albumRealmResults.size());
        for (Album currentAlbum : albumRealmResults) {
            albumList.add(currentAlbum);
        }
        return albumList;
    }

    /**
     * Entries of the first playlist in ascending order; an empty list when no playlist exists or
     * it has no entries.
     */
    public static List<PlaylistEntry> getPlaylistSongs() {
        RealmResults<Playlist> playlist = getPlaylists();
        Playlist currentPlaylist = new Playlist();
        List<PlaylistEntry> entries = new ArrayList<>();
        if (playlist != null && playlist.size() >= 1) {
            currentPlaylist = playlist.first();
            if (currentPlaylist.getEntries() != null && currentPlaylist.getEntries().size() > 0) {
                // Sorting gives a new ordered result rather than reordering the stored list.
                entries = currentPlaylist.getEntries().sort("order", Sort.ASCENDING);
            }
        }
        return entries;
    }

}
