package com.galmevel.musica.models;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A playlist the server sends with the sync.
 */
public class Playlist2 extends RealmObject {

    /**
     * The id is an int, unlike the local Playlist, whose id is text.
     */
    private int id;
    private String name;
    private String description;
    /**
     * status has no default, so it is 0 until setStatus is called.
     */
    private int status;
    private Date created_date;

    public Playlist2() {
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The map key the sync stores this playlist under: its id.
     */
    public Integer getKey() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }
}
