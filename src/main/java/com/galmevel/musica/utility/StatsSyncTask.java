/*
 * Reads sync markers from the local Realm store and posts them to a signed URL, then hands the
 * server's reply to a ResultCallback. The markers are the newest created_date of stored songs,
 * productions, albums, artists and featured sections, plus the id of the newest song.
 * doInBackground builds the stats map only when a network is available, and onPostExecute posts
 * it. When stats is null, onPostExecute instead reports the still-empty lastResult without making
 * a request. A reply containing the no-new-data message is reported as an empty string, and any
 * other non-empty reply is passed on unchanged.
 */
package com.galmevel.musica.utility;

import android.os.AsyncTask;

import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.manager.HttpHelper;
import com.galmevel.musica.manager.ResponseCallback;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.models.FeaturedSection;
import com.galmevel.musica.models.Production;
import com.galmevel.musica.models.Song;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class StatsSyncTask extends AsyncTask<String, Integer, String> {

    public interface ResultCallback {
        void onResult(String result);
    }
    private ResultCallback callback;
    private HashMap<String,String> stats;
    private String lastResult="";
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public StatsSyncTask(ResultCallback callback) {
       this.callback=callback;
    }
    @Override
    protected String doInBackground(String... params) {
        String last_song="";
        String last_production="";
        String last_album="";
        String last_artist="";
        String last_songartist="";
        String last_playlistd="";

        boolean isNetworkConnected = DataUtils.isNetworkAvailable(ApplicationKSPlayer.context);
        if (isNetworkConnected) {

            Realm realm = MusicRepository.getRealm();

            // Markers are read only when at least one song is stored; on an empty store all six
            // stay empty strings, and those empty values are still posted.
            if(realm.where(Song.class).findAll().size()>0) {
                Date last_song_date = realm.where(Song.class).findAll().maxDate("created_date");
                Date last_prod_date = realm.where(Production.class).findAll().maxDate("created_date");
                Date last_album_date = realm.where(Album.class).findAll().maxDate("created_date");
                Date last_artist_date = realm.where(Artist.class).findAll().maxDate("created_date");
                // Several songs can share the newest created_date, so sorting them by id in
                // descending order and taking the first picks the one with the highest id.
                RealmQuery<Song> songQuery = realm.where(Song.class);
                songQuery.equalTo("created_date", last_song_date);

                Song newestSong=songQuery.findAll().sort("id", Sort.DESCENDING).first();

                Date last_playlist_d_date = realm.where(FeaturedSection.class).findAll().maxDate("created_date");

                // The songartist field carries this song id rather than a date.
                String last_song_id = Integer.toString(newestSong.getSongId());
                last_song_date.getTime();
                last_song=DataUtils.encodeParam(DataUtils.formatDate(last_song_date));
                last_production=DataUtils.encodeParam(DataUtils.formatDate(last_prod_date));
                last_album=DataUtils.encodeParam(DataUtils.formatDate(last_album_date));
                last_artist=DataUtils.encodeParam(DataUtils.formatDate(last_artist_date));
                last_songartist=DataUtils.encodeParam(last_song_id);
                last_playlistd=DataUtils.encodeParam(DataUtils.formatDate(last_playlist_d_date));
            }
            // The realm is closed whether or not songs are stored, once the markers are read.
            MusicRepository.closeRealm();

            // stats is created only on the network path, and onPostExecute checks for null to
            // decide whether to post.
            stats = new HashMap<String, String>();
            try {
                // Newlines are stripped from each encoded value before it becomes a form field.
                stats.put("song", last_song.replace("\n", ""));
                stats.put("production", last_production.replace("\n", ""));
                stats.put("album", last_album.replace("\n", ""));
                stats.put("artist", last_artist.replace("\n", ""));
                stats.put("songartist", last_songartist.replace("\n", ""));
                stats.put("playlistd", last_playlistd.replace("\n", ""));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(stats!=null) {
            Constant constant = new Constant();
            String baseUrl = constant.getBaseUrl();
            // The encoded path key goes only into the hash input and is never appended to the URL
            // itself.
            String pathKey = DataUtils.encodeSegment(new Constant().getPathKey());
            // A random UUID is the request id, so every request URL is distinct.
            String requestId = UUID.randomUUID().toString();
            String playStatURL = baseUrl + "/" + requestId;
            // the last path segment is a hash of the URL and the path key
            String signature = DataUtils.hashValue(playStatURL + "/" + pathKey);
            // The final URL has the shape base/requestId/signature.
            playStatURL += "/" + signature;
            HttpHelper httpHelper = new HttpHelper();
            httpHelper.post(playStatURL, stats, new ResponseCallback() {
                @Override
                public void onResult(final String result) {
                    // A null or empty reply leaves lastResult empty, so the callback still fires,
                    // with an empty string.
                    if (result != null && result.length() > 0) {
                        if (result.contains("No new data has been found.")) {
                            lastResult = "";
                        } else {
                            lastResult = result;
                        }

                    }
                    callback.onResult(lastResult);
                }
            });
        }
        else
        {
            // Offline, or before any stats exist, the callback gets the initial empty lastResult
            // and no request is sent.
            callback.onResult(lastResult);
        }
        super.onPostExecute(result);
    }
}
