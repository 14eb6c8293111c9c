/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for the
 * PlaylistEntry2 model: the field accessors (realmGet$field, realmSet$field) that PlaylistEntry2
 * implements. Part of the Realm stand-in.
 */
package io.realm;

import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.Song;

public interface PlaylistEntry2RealmProxyInterface {

    int realmGet$id();

    void realmSet$artist(Artist artist);

    void realmSet$song(Song song);

    int realmGet$order();

    Song realmGet$song();

    void realmSet$order(int order);

    Artist realmGet$artist();
}
