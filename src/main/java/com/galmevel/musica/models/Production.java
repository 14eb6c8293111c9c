package com.galmevel.musica.models;

import com.galmevel.musica.database.MusicRepository;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A production house; albums and songs link to it.
 */
public class Production extends RealmObject {

    private int id;
    // The sync's name; the production search and sort use it.
    private String title_kh;
    private Date created_date;
    /**
     * type has no default, so it is 0 until setType is called.
     */
    private int type;
    private String description;
    private String thumbnail;
    private String website;
    // The sync's position; the production list sorts by it.
    private int order;
    // The sync sends no production status, so a synced production starts active.
    private int status = 1;
    private String slug;

    public Production() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return title_kh;
    }

    public void setName(String name) {
        this.title_kh = name;
    }

    public void setCreatedDate(Date createdDate) {
        this.created_date = createdDate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setPosition(int position) {
        this.order = position;
    }

    /**
     * slug has no setter here, so it keeps the stored value.
     */
    public String getSlug() {
        return slug;
    }

    public String getImageUrl() {
        // The thumbnail file name goes under the production-image base; a null thumbnail ends the
        // text in "null".
        return MusicRepository.getSettings().getProductionImageUrl() + "/" + thumbnail;
    }
}
