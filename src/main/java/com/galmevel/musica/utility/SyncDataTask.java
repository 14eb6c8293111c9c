/*
 * Parses a sync response whose "results" array holds seven objects at fixed positions: 0 mp3s, 1
 * artists, 2 productions, 3 albums, 4 songartists, 5 playlist and 6 playlist_detail. Each section
 * is a list of positional arrays, and each row becomes a Realm model object kept in a per-type
 * map. The sections are parsed in dependency order. Productions come before albums, both come
 * before songs, and songs and artists come before song-artist links and featured entries. Each
 * reference lookup tries the current batch first and then falls back to MusicRepository for rows
 * already stored. onPostExecute writes every map in one async Realm transaction and then notifies
 * the PlayerState observers.
 */
package com.galmevel.musica.utility;

import android.os.AsyncTask;

import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.FeaturedSection;
import com.galmevel.musica.models.Playlist2;
import com.galmevel.musica.models.PlaylistEntry2;
import com.galmevel.musica.models.Production;
import com.galmevel.musica.models.Song;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDataTask extends AsyncTask<String, Integer, String> {
    /**
     * These maps are filled section by section in doInBackground and read by the transaction in
     * onPostExecute; each stays null until its section is reached.
     */
    HashMap productionMap=null;
    HashMap albumMap=null;
    HashMap artistMap=null;
    HashMap songMap=null;
    HashMap songArtistMap=null;
    HashMap playlistMap=null;
    HashMap playlistDetailMap=null;

    public interface SyncDataListener {
    }

    /**
     * The listener argument is not stored, so completion is signalled only through the PlayerState
     * observers.
     */
    public SyncDataTask(SyncDataListener callback) {

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... args) {
        // args[0] must be the raw JSON response text; every object stored later comes from it.
        String result = args[0];
        try {
            JSONObject object = new JSONObject(result);
            JSONArray topJsonArray=new JSONArray(object.getString("results"));
             // Productions sit at index 2 and are parsed first because album and song rows look
             // them up by id.
             JSONArray detailJsonArray=new JSONArray(topJsonArray.getJSONObject(2).getString("productions"));
                 productionMap=new HashMap(detailJsonArray.length());
                 for (int i = 0; i < detailJsonArray.length(); i++) {
                     // An entry whose text is empty ends the section, and any rows after it are
                     // not read.
                     if(detailJsonArray.get(i).toString().equals(""))
                         break;
                     JSONArray jsonArray=detailJsonArray.getJSONArray(i);
                     Production production = new Production();
                     production.setId(jsonArray.getInt(0)); //id
                     production.setName(jsonArray.getString(1)); //name
                     production.setCreatedDate(DataUtils.parseDate(jsonArray.getString(2)));  //created_date
                     production.setType(jsonArray.getInt(3)); //type
                     production.setDescription(jsonArray.getString(4)); //description
                     production.setThumbnail(jsonArray.getString(5)); //thumbnail
                     production.setWebsite(jsonArray.getString(6)); //website
                     production.setPosition(jsonArray.getInt(7)); //position
                     // Keyed by the Integer id, which is the value album and song rows look up
                     // with getInt.
                     productionMap.put(production.getId(),production);
                 }

             detailJsonArray=new JSONArray(topJsonArray.getJSONObject(3).getString("albums"));
             albumMap=new HashMap(detailJsonArray.length());
             for (int i = 0; i < detailJsonArray.length(); i++) {
                 if(detailJsonArray.get(i).toString().equals(""))
                     break;
                 JSONArray jsonArray=detailJsonArray.getJSONArray(i);
                 Album album = new Album();
                 album.setId(jsonArray.getInt(0)); //id
                 // If the production is in neither this batch nor the store, the album keeps a
                 // null production.
                 Production production=(Production)productionMap.get(jsonArray.getInt(1)); //production_id
                 if(production==null)
                 {
                     production= MusicRepository.getProductionById(jsonArray.getInt(1)); //production_id

                 }
                 album.setProduction(production); //production_id
                 album.setTitle(jsonArray.getString(2)); //title
                 album.setCover(jsonArray.getString(3)); //cover
                 album.setSubtitle(jsonArray.getString(4)); //sub_title
                 album.setCreatedDate(DataUtils.parseDate(jsonArray.getString(5)));  //created_date
                 album.setYear(jsonArray.getInt(6)); //year
                 album.setSlug(jsonArray.getString(7)); //slug
                 album.setPosition(jsonArray.getInt(8)); //position
                 // Song rows later look up albums in this map by their album_id column.
                 albumMap.put(album.getKey(),album);

             }

             detailJsonArray=new JSONArray(topJsonArray.getJSONObject(1).getString("artists"));
             artistMap=new HashMap(detailJsonArray.length());
             for (int i = 0; i < detailJsonArray.length(); i++) {
                 if(detailJsonArray.get(i).toString().equals(""))
                     break;
                 JSONArray jsonArray=detailJsonArray.getJSONArray(i);
                 Artist artist = new Artist();
                 artist.setId(jsonArray.getInt(0)); //id
                 artist.setName(jsonArray.getString(1)); //name
                 artist.setSlug(jsonArray.getString(2)); //slug
                 artist.setBio(jsonArray.getString(3)); //bio
                 artist.setType(jsonArray.getInt(4)); //type
                 artist.setCreatedDate(DataUtils.parseDate(jsonArray.getString(5)));  //created_date
                 artist.setPosition(jsonArray.getInt(6)); //position
                 artistMap.put(artist.getKey(),artist);

             }

             // Songs sit at index 0 but are parsed after productions, albums and artists so that
             // their album and production lookups can succeed.
             detailJsonArray=new JSONArray(topJsonArray.getJSONObject(0).getString("mp3s"));
             songMap=new HashMap(detailJsonArray.length());
             for (int i = 0; i < detailJsonArray.length(); i++) {
                 if(detailJsonArray.get(i).toString().equals(""))
                     break;
                 JSONArray jsonArray=detailJsonArray.getJSONArray(i);
                 Song song = new Song();
                 song.setSongId(jsonArray.getInt(0)); //id
                 song.setSourceUrl(jsonArray.getString(1)); //sourceUrl
                 // A failing lookup is swallowed and leaves the field unset, and the check below
                 // then drops the row.
                 try {
                     Album album=(Album)albumMap.get(jsonArray.getInt(2)); //album_id
                     if(album==null)
                     {
                         album=MusicRepository.getAlbumById(jsonArray.getInt(2));
                     }
                     song.setAlbum(album); //album_id
                 }catch(Exception ex){}
                 try {
                     Production production = (Production) productionMap.get(jsonArray.getInt(3)); //production_id
                     if(production==null)
                     {
                         production= MusicRepository.getProductionById(jsonArray.getInt(3));
                     }
                     song.setProduction(production); //production_id
                 }catch(Exception ex){ }
                 // A song lacking either an album or a production is skipped and never stored, for
                 // example a row whose album_id is found neither in this batch nor in the store.
                 if(song.getAlbum()==null || song.getProduction()==null) {
                     continue;
                 }

                 song.setTrackNumber(jsonArray.getInt(4)); //track_number
                 song.setName(jsonArray.getString(5)); //name
                 song.setQuality(jsonArray.getString(6)); //quality
                 song.setReleaseDate(DataUtils.parseDate(jsonArray.getString(7)));  //release_date
                 song.setStatus(DataUtils.parseFlag(jsonArray.getString(8))); //status
                 song.setGenre(jsonArray.getString(9)); //genre
                 song.setPosition(jsonArray.getInt(10)); //position
                 song.setFileSize(jsonArray.getInt(11)); //file_size
                 song.setPlayCount(jsonArray.getInt(12)); //play_count
                 song.setDuration(jsonArray.getInt(13)); //duration
                 song.setCoverUrl(jsonArray.getString(14)); //cover_url
                 song.setLyrics(jsonArray.getString(15)); //lyrics
                 song.setFilePath(jsonArray.getString(16)); //file_path

                 // The image URL joins the media base, the production slug, the album slug and the
                 // file path; if any part throws, it stays empty instead of failing the row.
                 String imageUrl="";
                 try {
                     imageUrl="https://media.example/sounds/"+song.getProduction().getSlug()+"/"+song.getAlbum().getSlug()+"/"+song.getFilePath();
                 }catch(Exception ex){  }
                 song.setImageUrl(imageUrl);

                 songMap.put(song.getSongId(),song);
             }

            detailJsonArray=new JSONArray(topJsonArray.getJSONObject(4).getString("songartists"));
            songArtistMap=new HashMap(detailJsonArray.length());
            for (int i = 0; i < detailJsonArray.length(); i++) {
                try {
                    // Each link row is guarded on its own, so a bad row is skipped without ending
                    // the section; a row whose song is found nowhere throws on the null check
                    // below and is skipped the same way.
                    if (detailJsonArray.get(i).toString().equals(""))
                        break;
                    JSONArray jsonArray = detailJsonArray.getJSONArray(i);
                    PlaylistEntry2 songArtist = new PlaylistEntry2();
                    songArtist.setId(jsonArray.getInt(0)); //id
                    Song song=(Song)songMap.get(jsonArray.getInt(1)); // song_id
                    if(song==null)
                    {
                        song=MusicRepository.getSongById(jsonArray.getInt(1)); // song_id
                    }
                    Artist artist=(Artist)artistMap.get(jsonArray.getInt(2));
                    if(artist==null)
                    {
                        artist=MusicRepository.getArtistById(jsonArray.getInt(2));
                    }
                    // Songs fetched from the store are checked too, because parsed songs missing
                    // these fields never reached songMap.
                    if(song.getProduction()==null || song.getAlbum()==null)
                        continue;
                    songArtist.setSong(song);
                    songArtist.setArtist(artist);
                    songArtist.setSongId(song.getSongId());
                    // Keyed by row id, so entries sharing that value replace one another and
                    // only the last one is kept.
                    songArtistMap.put(songArtist.getId(), songArtist);
                }catch(Exception ex){ }
            }

            detailJsonArray=new JSONArray(topJsonArray.getJSONObject(5).getString("playlist"));
            playlistMap=new HashMap(detailJsonArray.length());
            for (int i = 0; i < detailJsonArray.length(); i++) {
                if(detailJsonArray.get(i).toString().equals(""))
                    break;
                JSONArray jsonArray=detailJsonArray.getJSONArray(i);
                Playlist2 playlist = new Playlist2();
                // A playlist row with a bad field keeps whatever was set before the failure, gets
                // the current time as its created date, and is still stored.
                try {
                    playlist.setId(jsonArray.getInt(0)); //id
                    playlist.setName(jsonArray.getString(1)); //name
                    playlist.setDescription(jsonArray.getString(2)); //description
                    playlist.setStatus(jsonArray.getInt(3)); //status
                    playlist.setCreatedDate(DataUtils.parseDate(jsonArray.getString(4)));  //created_date
                }catch(Exception ex){ playlist.setCreatedDate(new Date()); ex.printStackTrace();}

                playlistMap.put(playlist.getKey(),playlist);
            }

            detailJsonArray=new JSONArray(topJsonArray.getJSONObject(6).getString("playlist_detail"));
            playlistDetailMap=new HashMap(detailJsonArray.length());
            for (int i = 0; i < detailJsonArray.length(); i++) {
                if(detailJsonArray.get(i).toString().equals(""))
                    break;
                JSONArray jsonArray=detailJsonArray.getJSONArray(i);

                FeaturedSection featuredSection = new FeaturedSection();
                // A featured row is also stored when one of its fields fails, with the fields
                // after the failure left unset.
                try{
                    featuredSection.setId(jsonArray.getInt(0)); //id
                    Song song=(Song)songMap.get(jsonArray.getInt(1)); // song_id
                    if(song==null)
                    {
                        song=MusicRepository.getSongById(jsonArray.getInt(1)); // song_id
                    }
                    featuredSection.setSong(song); //song_id
                    featuredSection.setPosition(jsonArray.getInt(2)); //position
                    featuredSection.setCreatedDate(DataUtils.parseDate(jsonArray.getString(3)));  //created_date
                    featuredSection.setStatus(jsonArray.getInt(4)); //status
                }catch(Exception ex) { ex.printStackTrace();}
                playlistDetailMap.put(featuredSection.getKey(),featuredSection);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        // Opens a realm on the calling main thread; the transaction body runs in the background,
        // and its success and error callbacks return to this thread, where they close this
        // instance.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realmJob) {
                    // Rows are inserted or updated by key, so synced rows overwrite stored copies
                    // with the same key and all other stored rows stay.
                    realmJob.insertOrUpdate(productionMap.values());
                    realmJob.insertOrUpdate(albumMap.values());
                    realmJob.insertOrUpdate(artistMap.values());
                    realmJob.insertOrUpdate(songMap.values());
                    realmJob.insertOrUpdate(songArtistMap.values());
                    // The playlist and featured tables are cleared before insertion, so after a
                    // sync they hold exactly this batch's rows; an empty section leaves them
                    // empty.
                    realmJob.delete(Playlist2.class);
                    realmJob.delete(FeaturedSection.class);
                    realmJob.insertOrUpdate(playlistMap.values());
                    realmJob.insertOrUpdate(playlistDetailMap.values());
                }
            }, new Realm.Transaction.OnSuccess(){
                @Override
                public void onSuccess()
                {
                    // Observers are notified only after the commit, so they read the new rows.
                    PlayerState.getInstance().getStateObservable().notifyObservers();
                    realm.close();
                }
            }
                    , new Realm.Transaction.OnError(){
                        @Override
                        public void onError(Throwable error)
                        {
                            error.printStackTrace();
                            realm.close();
                        }

            });
        } catch(Exception ex) {
            // Closes the main-thread realm here when scheduling the transaction itself failed, else
            // the transaction's callbacks close it.
            if (realm != null) {
                realm.close();
            }
        }
    }
}
