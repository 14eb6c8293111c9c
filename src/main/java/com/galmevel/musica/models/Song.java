/*
 * Realm model for one song that also works out its display values: the playback address, artwork
 * URLs, subtitle and artist names. getUrl prefers a downloaded file path from MusicRepository and
 * otherwise falls back to getEncodedUrl, which re-escapes sourceUrl through URL and URI. Artist
 * data comes from PlaylistEntry2 rows rather than from the artists field: getArtistList and
 * getArtistNames both go through getPlaylistEntries, which caches one song's entries in the
 * PlayerState singleton and queries Realm only when a different song id is asked for. Many
 * getters, such as getTitle, getArtist, getSmallArtwork and getPlaybackPath, forward to these core
 * methods.
 */
package com.galmevel.musica.models;

import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.manager.PlayerState;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;
import io.realm.SongRealmProxyInterface;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

/**
 * Music song for Music Player
 */
public class Song extends RealmObject implements SongRealmProxyInterface {

    private int id;
    private int fileSize;
    private String thumbUrl;
    private String coverUrl;
    private String fileName;
    private String genre;
    private Album album;
    private int position;
    // The sync's play_count; the popular and search lists sort by it.
    private int rate_count;
    private String lyrics;
    private String quality;
    private int track_no;
    private String cacheKey;
    private RealmList<Artist> artists;
    private String title;
    private String sourceUrl;
    private int duration;
    // The sync's release_date; StatsSyncTask posts the newest one as the song marker.
    private java.util.Date created_date;
    private Production production;
    private int status;
    private String share_id;
    private String imageUrl;
    private String smartCode;
    private String metfoneCode;
    private String cellcardCode;

    public Song() {
        // As in PlaylistEntry2, only a Realm proxy subclass injects its object context here.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Checks the download store by song id. When a download exists, its local file path is
     * returned, so playback uses the file; otherwise the escaped remote address is returned.
     * isDownloaded and getDownloadBySong are two separate lookups for the same id.
     */
    public String getUrl() {
        if (MusicRepository.isDownloaded(getSongId()))
            return MusicRepository.getDownloadBySong(getSongId()).getFilePath();
        else
            return getEncodedUrl();
    }

    /**
     * This is the remote address even when the song is downloaded, unlike getUrl.
     */
    public String getStreamUrl() {
        return getEncodedUrl();
    }

    /*
     * Rebuilds the source url so that its parts are properly escaped
     */
    public String getEncodedUrl() {
        String source = realmGet$sourceUrl();
        URL url;
        // A source that java.net.URL cannot parse is returned exactly as stored.
        try {
            url = new URL(source);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
        }
        if (url == null) {
            return source;
        }
        URI uri;
        // The multi-argument URI constructor quotes illegal characters in each component, so a
        // path such as /a b.mp3 comes back as /a%20b.mp3.
        try {
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        // If the parts cannot form a URI, the string of the parsed but unescaped URL is returned.
        if (uri == null) {
            return url.toString();
        }
        // Should toURL fail, url still holds the parsed URL, and its string is returned instead.
        try {
            url = uri.toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url.toString();
    }

    /**
     * Picks a thumbnail. Under production 49 with an album image set, it returns the single
     * artist's thumbnail. Otherwise it tries the album image under the base URL's /thumbs/ path,
     * then a lone artist's thumbnail. Every other case ends at the fixed default image URL.
     */
    public String getThumb() {

        AppSettings settings = MusicRepository.getSettings();
        // Calling getArtistList may run a Realm query and replace the PlayerState selection and
        // tracks with this song's entries.
        RealmList<Artist> artistList = getArtistList();

        //Production 49 uses the artist artwork instead of the album cover
        if (getAlbum() != null && getAlbum().getImage() != null && getProduction() != null && getProduction().getId() == 49) {
            // With zero or several artists, this branch does not try the album image and goes
            // straight to the default URL.
            if (artistList != null && artistList.size() == 1 && artistList.first() != null) {
                return artistList.first().getThumbUrl();
            }
        } else {
            if (getAlbum() != null && getAlbum().getImage() != null && getAlbum().getImage().length() > 0) {
                // Example: base URL B and album image a.jpg give B/thumbs/a.jpg.
                return settings.getBaseUrl() + "/thumbs/" + getAlbum().getImage();
            }
            // Only a song with exactly one artist whose image is non-empty falls back to that
            // artist's thumbnail; a song with two artists gets the default.
            if (artistList != null && artistList.size() == 1 && artistList.first() != null
                    && artistList.first().getImage() != null && artistList.first().getImage().length() > 0) {
                return artistList.first().getThumbUrl();
            }
        }
        return "https://music.example/assets/music.png";
    }

    /**
     * Makes the same choice as getThumb, but for full-size artwork. Album images sit directly
     * under the base URL (B/a.jpg rather than B/thumbs/a.jpg), and the artist fallback uses
     * getImageUrl.
     */
    public String getImage() {

        AppSettings settings = MusicRepository.getSettings();
        RealmList<Artist> artistList = getArtistList();

        //Production 49 uses the artist artwork instead of the album cover
        if (getAlbum() != null && getAlbum().getImage() != null && getProduction() != null && getProduction().getId() == 49) {
            if (artistList != null && artistList.size() == 1 && artistList.first() != null) {
                return artistList.first().getImageUrl();
            }
        } else {
            if (getAlbum() != null && getAlbum().getImage() != null && getAlbum().getImage().length() > 0) {
                return settings.getBaseUrl() + "/" + getAlbum().getImage();
            }
            if (artistList != null && artistList.size() == 1 && artistList.first() != null
                    && artistList.first().getImage() != null && artistList.first().getImage().length() > 0) {
                return artistList.first().getImageUrl();
            }
        }
        return "https://music.example/assets/music.png";
    }

    public Album getAlbum() {
        return realmGet$album();
    }

    public void setAlbum(Album album) {
        realmSet$album(album);
    }

    /**
     * Joins artist names and album name with " . ". With artists A and B and album X the result is
     * "A & B . X"; with no artist names it is just the album name, or an empty string when there
     * is no album either.
     */
    public String getSubtitle() {
        String name = getAlbum()!= null ?  getAlbum().getName() : "";
        String artistNames = getArtistNames();

        if(artistNames != null && !artistNames.isEmpty())
            return artistNames + " . " + name;

        return name;
    }

    public int getNumber() {
        return realmGet$track_no();
    }

    public void setTrackNumber(int trackNumber) {
        realmSet$track_no(trackNumber);
    }

    public void setLyrics(String lyrics) {
        realmSet$lyrics(lyrics);
    }

    public String getCacheKey() {
        return realmGet$cacheKey();
    }

    public void setCacheKey(String cacheKey) {
        realmSet$cacheKey(cacheKey);
    }

    public void setPosition(int position) {
        realmSet$position(position);
    }

    public String getCoverUrl() {
        return realmGet$coverUrl();
    }

    public void setCoverUrl(String coverUrl) {
        realmSet$coverUrl(coverUrl);
    }

    public String getGenre() {
        return realmGet$genre();
    }

    public void setGenre(String genre) {
        realmSet$genre(genre);
    }

    public void setFileSize(int fileSize) {
        realmSet$fileSize(fileSize);
    }

    public String getFileName() {
        return realmGet$fileName();
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public String getName() {
        return realmGet$title();
    }

    public void setSongId(int songId) {
        updateSongId(songId);
    }

    public void setName(String name) {
        realmSet$title(name);
    }

    public String getThumbUrl() {
        return realmGet$thumbUrl();
    }

    public void setThumbUrl(String thumbUrl) {
        realmSet$thumbUrl(thumbUrl);
    }

    /**
     * Asks the download store on every call; nothing is cached on the song.
     */
    public boolean isDownloaded(){
        return MusicRepository.isDownloaded(getSongId());
    }


    /**
     * Builds a new in-memory list with one artist per playlist entry, in entry order, so the
     * size() == 1 tests in getThumb and getImage mean exactly one entry.
     */
    public RealmList<Artist> getArtistList() {

        RealmList<PlaylistEntry2> entries = getPlaylistEntries();
        RealmList<Artist> artists = new RealmList<>();

        for (PlaylistEntry2 entry : entries) {
            artists.add(entry.getArtist());
        }

        return artists;
    }

    /*
     * Display all the artist names
     */
    public String getArtistNames() {

        RealmList<PlaylistEntry2> entries = getPlaylistEntries();

        // Entries with no artist add no name.
        if(entries.size() == 1 && entries.first().getArtist() != null){
            return entries.first().getArtist().getName();
        }

        // Example: entries with artists A, none and B give "A & B". No entries, or only entries
        // without an artist, give an empty string.
        String names = "";

        for (PlaylistEntry2 entry : entries) {

            if (entry.getArtist() == null) {
                continue;
            }
            if (names.length() == 0) {
                names = entry.getArtist().getName();
            } else {
                names += " & " + entry.getArtist().getName();
            }
        }

        return names;
    }

    /**
     * Uses PlayerState as a one-song cache. When its selected id equals this song's id, the stored
     * tracks are returned as they are. Otherwise every PlaylistEntry2 whose songId matches is
     * copied into a new list, the realm is closed, and PlayerState is pointed at this song and
     * that list. A song with no rows caches an empty list. Because the cache is keyed on song id
     * alone, anything that changes PlayerState's selection or tracks also changes what this
     * returns.
     */
    public RealmList<PlaylistEntry2> getPlaylistEntries(){

        int selectedSongId = PlayerState.getInstance().getSelected();
        RealmList<PlaylistEntry2> entries = PlayerState.getInstance().getTracks();
        RealmList<PlaylistEntry2> loadedEntries = new RealmList<PlaylistEntry2>();

        //Playlist is not currently loaded for this song
        if(selectedSongId != this.getSongId()){

            RealmQuery<PlaylistEntry2> query = MusicRepository.getRealm().where(PlaylistEntry2.class);
            query.equalTo("songId", this.getSongId());
            RealmResults<PlaylistEntry2> results = query.findAll();

            for (PlaylistEntry2 entry : results) {

                loadedEntries.add(entry);
            }
            // The realm is closed once the results are read.
            MusicRepository.closeRealm();

            // Recording the id and the tracks here lets the next call for the same song skip the
            // query.
            PlayerState.getInstance().setSelected(this.getSongId());
            PlayerState.getInstance().setTracks(loadedEntries);
            entries = loadedEntries;
        }

        return entries;
    }

    public void setSourceUrl(String sourceUrl) {
        realmSet$sourceUrl(sourceUrl);
    }

    public void setReleaseDate(Date releaseDate) {
        realmSet$created_date(releaseDate);
    }

    public int getDuration() {
        return realmGet$duration();
    }

    public void setDuration(int duration) {
        realmSet$duration(duration);
    }

    public void setPlayCount(int playCount) {
        realmSet$rate_count(playCount);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Production getProduction() {
        return realmGet$production();
    }

    public void setProduction(Production production) {
        realmSet$production(production);
    }

    /**
     * The song id is the Realm id field. getId, getIdString and getDownloadId all derive from it;
     * getIdString gives its decimal text, so 42 gives "42".
     */
    public int getSongId() {
        return realmGet$id();
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getId() {
        return getSongId();
    }

    public String getIdString() {
        return String.valueOf(getSongId());
    }

    public int getDownloadId() {
        return getSongId();
    }

    public String getTitle() {
        return getName();
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * Both artist getters return the joined names string, not an Artist object, and share the
     * PlayerState side effect of getArtistNames.
     */
    public String getArtist() {
        return getArtistNames();
    }

    public String getArtistName() {
        return getArtistNames();
    }

    /**
     * Thumbnail and small artwork both resolve through getThumb, while large artwork uses
     * getImage.
     */
    public String getThumbnailUrl() {
        return getThumb();
    }

    public String getSmallArtwork() {
        return getThumb();
    }

    public String getLargeArtwork() {
        return getImage();
    }

    /**
     * The remote stream address, which downloads fetch.
     */
    public String getSongUrl() {
        return getStreamUrl();
    }

    /**
     * Same as getUrl: the local file when the song is downloaded, otherwise the escaped stream
     * address.
     */
    public String getPlaybackPath() {
        return getUrl();
    }

    public boolean isLocal() {
        return isDownloaded();
    }

    public String getShareId() {
        return share_id;
    }

    /**
     * The server-relative file path of the sound; kept in the file name field.
     */
    public String getFilePath() {
        return getFileName();
    }

    public void setFilePath(String filePath) {
        setFileName(filePath);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSmartCode() {
        return smartCode;
    }

    public String getMetfoneCode() {
        return metfoneCode;
    }

    public String getCellcardCode() {
        return cellcardCode;
    }

    // Realm accessors

    @Override
    public void realmSet$genre(String genre) {
        this.genre = genre;
    }

    @Override
    public String realmGet$sourceUrl() {
        return sourceUrl;
    }

    @Override
    public int realmGet$duration() {
        return duration;
    }

    @Override
    public int realmGet$rate_count() {
        return rate_count;
    }

    @Override
    public RealmList<Artist> realmGet$artists() {
        return artists;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$track_no(int trackNumber) {
        this.track_no = trackNumber;
    }

    @Override
    public void realmSet$album(Album album) {
        this.album = album;
    }

    @Override
    public void realmSet$production(Production production) {
        this.production = production;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$created_date(Date releaseDate) {
        this.created_date = releaseDate;
    }

    @Override
    public Date realmGet$created_date() {
        return created_date;
    }

    @Override
    public int realmGet$track_no() {
        return track_no;
    }

    @Override
    public Album realmGet$album() {
        return album;
    }

    @Override
    public void realmSet$duration(int duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$title(String name) {
        this.title = name;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public void realmSet$sourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @Override
    public String realmGet$coverUrl() {
        return coverUrl;
    }

    @Override
    public String realmGet$thumbUrl() {
        return thumbUrl;
    }

    @Override
    public void realmSet$position(int position) {
        this.position = position;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public int realmGet$position() {
        return position;
    }

    @Override
    public Production realmGet$production() {
        return production;
    }

    @Override
    public void realmSet$rate_count(int playCount) {
        this.rate_count = playCount;
    }

    @Override
    public String realmGet$genre() {
        return genre;
    }

    @Override
    public void realmSet$fileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The interface passes an int, which is stored as decimal text, so quality 320 reads back from
     * realmGet$quality as "320".
     */
    @Override
    public void realmSet$quality(int quality) {
        this.quality = String.valueOf(quality);
    }

    @Override
    public void realmSet$lyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * Writes the field directly; setSongId routes here. The sync sends no share id, so the song's
     * id names its share id too (downloads are saved as share_id + ".mp3").
     */
    public void updateSongId(int id) {
        this.id = id;
        this.share_id = String.valueOf(id);
    }

    @Override
    public void realmSet$cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public int realmGet$fileSize() {
        return fileSize;
    }

    @Override
    public void realmSet$coverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    @Override
    public String realmGet$lyrics() {
        return lyrics;
    }

    @Override
    public String realmGet$cacheKey() {
        return cacheKey;
    }

    @Override
    public void realmSet$thumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    @Override
    public String realmGet$quality() {
        return quality;
    }
}
