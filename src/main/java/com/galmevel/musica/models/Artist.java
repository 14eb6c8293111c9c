package com.galmevel.musica.models;

import com.galmevel.musica.database.MusicRepository;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;

/**
 * A singer; the song-artist rows (PlaylistEntry2) link songs to it.
 */
public class Artist extends RealmObject {

    private int id;
    // The sync's name; the artist search and sort use it.
    private String title_kh;
    private String slug;
    private String bio;
    private int type;
    private Date created_date;
    // The sync's position; the artist list sorts by it.
    private int order;
    // The sync sends no artist status, so a synced artist starts active.
    private int status = 1;

    public Artist() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The map key the sync stores this artist under: its id.
     */
    public Integer getKey() {
        return id;
    }

    public String getName() {
        return title_kh;
    }

    public void setName(String name) {
        this.title_kh = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }

    public void setPosition(int position) {
        this.order = position;
    }

    /**
     * The image's file name under the artist-image base, named by the slug, e.g. "sokha.jpg".
     */
    public String getImage() {
        // A null or empty slug is returned unchanged, without ".jpg"; the slug "sokha" gives
        // "sokha.jpg".
        return slug == null || slug.isEmpty() ? slug : slug + ".jpg";
    }

    public String getImageUrl() {
        // An empty slug makes this address end in "/".
        return MusicRepository.getSettings().getArtistImageUrl() + "/" + getImage();
    }

    public String getThumbUrl() {
        return MusicRepository.getSettings().getArtistImageUrl() + "/thumbs/" + getImage();
    }

    /**
     * The artist's songs, read from the song-artist rows that link them, as Song.getArtistList
     * reads a song's artists.
     */
    public RealmList<Song> getSongs() {
        // Rows are matched on the linked artist's id, with no sort, so songs come in the order the
        // query returns them.
        RealmQuery<PlaylistEntry2> query = MusicRepository.getRealm().where(PlaylistEntry2.class);
        query.equalTo("artist.id", this.getId());
        RealmResults<PlaylistEntry2> results = query.findAll();

        // A RealmList created with new is unmanaged; it is a plain list holding the found songs.
        RealmList<Song> songs = new RealmList<>();
        for (PlaylistEntry2 entry : results) {
            // There is one song per song-artist row, so a song linked to this artist twice appears
            // twice.
            songs.add(entry.getSong());
        }
        MusicRepository.closeRealm();
        return songs;
    }

    public int getSongCount() {
        // Each call runs the whole query again.
        return getSongs().size();
    }
}
