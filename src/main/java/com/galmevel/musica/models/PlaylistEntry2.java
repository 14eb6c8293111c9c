package com.galmevel.musica.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.r0;

public class PlaylistEntry2 extends RealmObject implements r0 {

    private int id;
    private int songId;
    private Artist artist;
    private Song song;
    private int order;

    /**
     * As in Song, only Realm-managed proxies run the proxy call.
     */
    public PlaylistEntry2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).n();
        }
    }


    public void setArtist(Artist artist) {
        a(artist);
    }

    /**
     * Can return null; Song.getArtistNames then adds no name for the entry.
     */
    public Artist getArtist() {
        return w();
    }

    public int getSongOrder() {
        return a();
    }

    public Song getSong() {
        return f();
    }

    public void setSongOrder(int songOrder) {
        updateSongOrder(songOrder);
    }

    public void setOrder(int order) {
        h(order);
    }

    public void setSong(Song song) {
        a(song);
    }

    /**
     * The row id; getSongOrder reads it back.
     */
    public void setId(int id) {
        setSongOrder(id);
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    // Realm accessors

    @Override
    public int a() {
        return id;
    }

    @Override
    public void a(Artist artist) {
        this.artist = artist;
    }

    @Override
    public void a(Song song) {
        this.song = song;
    }

    @Override
    public int b0() {
        return order;
    }

    @Override
    public Song f() {
        return song;
    }

    @Override
    public void h(int order) {
        this.order = order;
    }

    /**
     * Direct field write used by setSongOrder.
     */
    public void updateSongOrder(int songOrder) {
        this.id = songOrder;
    }

    @Override
    public Artist w() {
        return artist;
    }
}
