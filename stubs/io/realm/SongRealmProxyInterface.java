/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for the Song model:
 * the field accessors (realmGet$field, realmSet$field) that Song implements. Part of the Realm
 * stand-in.
 */
package io.realm;

import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.Production;

import java.util.Date;

/**
 * Realm's generated interface has a getter and setter per field; this stub lacks realmSet$id and
 * realmSet$artists.
 */
public interface SongRealmProxyInterface {

    void realmSet$genre(String genre);

    String realmGet$sourceUrl();

    int realmGet$duration();

    int realmGet$rate_count();

    RealmList<Artist> realmGet$artists();

    int realmGet$id();

    void realmSet$track_no(int trackNumber);

    void realmSet$album(Album album);

    void realmSet$production(Production production);

    void realmSet$fileName(String fileName);

    void realmSet$created_date(Date releaseDate);

    Date realmGet$created_date();

    int realmGet$track_no();

    Album realmGet$album();

    void realmSet$duration(int duration);

    void realmSet$title(String name);

    String realmGet$fileName();

    void realmSet$sourceUrl(String sourceUrl);

    String realmGet$coverUrl();

    String realmGet$thumbUrl();

    void realmSet$position(int position);

    String realmGet$title();

    int realmGet$position();

    Production realmGet$production();

    void realmSet$rate_count(int playCount);

    String realmGet$genre();

    void realmSet$fileSize(int fileSize);

    void realmSet$quality(int quality);

    void realmSet$lyrics(String lyrics);

    void realmSet$cacheKey(String cacheKey);

    int realmGet$fileSize();

    void realmSet$coverUrl(String coverUrl);

    String realmGet$lyrics();

    String realmGet$cacheKey();

    void realmSet$thumbUrl(String thumbUrl);

    String realmGet$quality();
}
