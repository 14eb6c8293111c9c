package com.galmevel.musica.models;

import com.galmevel.musica.database.MusicRepository;

import io.realm.RealmObject;

import java.util.Date;

/**
 * An album of a production; its songs link to it.
 */
public class Album extends RealmObject {

    private int id;
    private Production production;
    // The sync sends no album status, so a synced album starts active.
    private int status = 1;
    // The sync's position; the album lists sort by it.
    private int order;
    private Date created_date;
    private String title;
    private String cover;
    private String subtitle;
    private int year;
    private String slug;

    public Album() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The map key the sync stores this album under: its id.
     */
    public Integer getKey() {
        // This is the id boxed as an Integer.
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The album's name is its title.
     */
    public String getName() {
        return getTitle();
    }

    /**
     * The cover's file name under the album-image base.
     */
    public String getImage() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getImageUrl() {
        // A base "B" and a cover "x.jpg" give "B/x.jpg"; a null cover ends the text in "null".
        return MusicRepository.getSettings().getBaseUrl() + "/" + getImage();
    }

    public String getArtworkUrl() {
        // Artwork uses the full-size image address, not the thumbnail.
        return getImageUrl();
    }

    public void setProduction(Production production) {
        this.production = production;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setPosition(int position) {
        // The sync's position is stored in order.
        this.order = position;
    }
}
