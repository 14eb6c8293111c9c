/*
 * Links one Song into a playlist's entries, with its own string id, order value and creation date.
 */
package com.galmevel.musica.models;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A liked song in "My Playlist".
 */
public class PlaylistEntry extends RealmObject {

    private String id;
    private int order;
    private Song song;
    private Date createDate;

    public PlaylistEntry() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * AlbumLoader.loadSongs hands its listener these entries, and screens reach each song through
     * this link.
     */
    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
