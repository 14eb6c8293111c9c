/*
 * Realm model that links a song id to one artist, a song and an ordering value;
 * Song.getPlaylistEntries queries these rows by songId, and Song.getArtistList and getArtistNames
 * read each entry's artist. The public getters and setters go through the realm$ accessor methods,
 * except setSongId, which writes its field directly, and setId, which reaches the id field through
 * setRowId and then updateId. The constructor lets a Realm proxy subclass attach its object
 * context before any accessor runs.
 */
package com.galmevel.musica.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.PlaylistEntry2RealmProxyInterface;

public class PlaylistEntry2 extends RealmObject implements PlaylistEntry2RealmProxyInterface {

    private int id;
    private int songId;
    private Artist artist;
    private Song song;
    private int order;

    public PlaylistEntry2() {
        // Only a Realm-generated proxy subclass passes this check, so an instance made with new
        // skips the context injection.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }


    public void setArtist(Artist artist) {
        realmSet$artist(artist);
    }

    /**
     * Can return null; Song.getArtistNames then adds no name for the entry.
     */
    public Artist getArtist() {
        return realmGet$artist();
    }

    public int getId() {
        return realmGet$id();
    }

    public Song getSong() {
        return realmGet$song();
    }

    public void setRowId(int id) {
        updateId(id);
    }

    public void setOrder(int order) {
        realmSet$order(order);
    }

    public void setSong(Song song) {
        realmSet$song(song);
    }

    /**
     * The row id; getId reads it back.
     */
    public void setId(int id) {
        setRowId(id);
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    // Realm accessors

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$artist(Artist artist) {
        this.artist = artist;
    }

    @Override
    public void realmSet$song(Song song) {
        this.song = song;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public Song realmGet$song() {
        return song;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    /**
     * Direct field write used by setRowId.
     */
    public void updateId(int id) {
        this.id = id;
    }

    @Override
    public Artist realmGet$artist() {
        return artist;
    }
}
