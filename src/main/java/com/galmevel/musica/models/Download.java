/*
 * Stores one song's download record in Realm: the linked Song, its queue status and the path of
 * the saved file. Some methods are aliases: setDownloadDate writes create_date through setDate,
 * setDownloadStatus writes status through setStatus, and getDownloadStatus reads status.
 */
package com.galmevel.musica.models;

import io.realm.RealmObject;

import java.io.File;
import java.util.Date;

/**
 * A song's download: status 0 while queued, 1 once its file is saved at filePath.
 */
public class Download extends RealmObject {

    private String id;
    private Song song;
    private int status;
    private Date create_date;
    private int order;
    private String filePath;

    public Download() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setDate(Date date) {
        this.create_date = date;
    }

    public void setDownloadDate(Date downloadDate) {
        setDate(downloadDate);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadStatus() {
        return status;
    }

    public void setDownloadStatus(int downloadStatus) {
        setStatus(downloadStatus);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The directory that holds the downloaded file.
     */
    public String getFileDir() {
        // getParent keeps the path up to its last separator, so "/a/b/song.mp3" gives "/a/b". A
        // bare file name gives null, and a null filePath makes the File constructor throw.
        return new File(filePath).getParent();
    }

    public String getTitle() {
        // Reads through the linked song, so the song must be set first.
        return song.getTitle();
    }
}
