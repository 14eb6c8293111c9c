/*
 * Keeps the liked-songs playlist in Realm as a list of PlaylistEntry rows, each linking one Song.
 */
package com.galmevel.musica.models;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * The user's local playlist ("My Playlist") of liked songs.
 */
public class Playlist extends RealmObject {

    private String id;
    private int order;
    private String name;
    private Date createDate;
    private RealmList<PlaylistEntry> entries;

    public Playlist() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * On a Realm-managed playlist this list is live: changing it changes the stored playlist, and
     * that must happen inside a write transaction.
     */
    public RealmList<PlaylistEntry> getEntries() {
        return entries;
    }

    public void setEntries(RealmList<PlaylistEntry> entries) {
        this.entries = entries;
    }
}
