package com.galmevel.musica.models;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A featured song (the server's playlist_detail row), listed on the dashboard's featured tab.
 */
public class FeaturedSection extends RealmObject {

    private int id;
    private Song song;
    // The sync's position; the featured list sorts by it.
    private int list_order;
    private Date created_date;
    /**
     * status has no default, so it is 0 until setStatus is called.
     */
    private int status;

    public FeaturedSection() {
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The map key the sync stores this section under: its id.
     */
    public Integer getKey() {
        // This is the id boxed as an Integer.
        return id;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setPosition(int position) {
        // The position is stored in list_order, the field the featured list sorts by.
        this.list_order = position;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
