/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for the
 * PlaylistEntry2 model (a ...RealmProxyInterface; r0 is the short name this code knows it by):
 * the field accessors that PlaylistEntry2 implements. Part of the Realm stand-in (NOTES.md
 * decision 5).
 */
package io.realm;

import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.Song;

public interface r0 {

    int a();

    void a(Artist artist);

    void a(Song song);

    int b0();

    Song f();

    void h(int order);

    Artist w();
}
