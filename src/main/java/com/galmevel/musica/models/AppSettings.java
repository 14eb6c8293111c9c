/*
 * Holds the media-server base addresses as a Realm object. Album, Artist and Production build
 * their image URLs by joining the matching getter with a file name.
 */
package com.galmevel.musica.models;

import io.realm.RealmObject;

/**
 * The single settings row (id 1): base addresses of the media server.
 */
public class AppSettings extends RealmObject {

    private int id;
    private String soundUrl;
    private String getMusicUrl;
    /**
     * The value getBaseUrl returns, so album art and album thumbnails both build on this field.
     */
    private String albumImageUrl;
    private String artistImageUrl;
    private String productionImageUrl;
    private String musicUrl;

    public AppSettings() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public void setGetMusicUrl(String getMusicUrl) {
        this.getMusicUrl = getMusicUrl;
    }

    public void setAlbumImageUrl(String albumImageUrl) {
        this.albumImageUrl = albumImageUrl;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    public void setProductionImageUrl(String productionImageUrl) {
        this.productionImageUrl = productionImageUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    /**
     * The album-image base; album art is this + "/" + cover, thumbnails this + "/thumbs/" + cover.
     */
    public String getBaseUrl() {
        return albumImageUrl;
    }

    public String getArtistImageUrl() {
        // Artist joins this with "/" for the full image or "/thumbs/" for the thumbnail, then its
        // slug plus ".jpg".
        return artistImageUrl;
    }

    public String getProductionImageUrl() {
        // Production joins this with "/" and its thumbnail file name, e.g. "p.png" gives base +
        // "/p.png".
        return productionImageUrl;
    }
}
