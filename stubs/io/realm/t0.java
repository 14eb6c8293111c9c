/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for the Song model
 * (a ...RealmProxyInterface; t0 is the short name this code knows it by): the field
 * accessors that Song implements. Part of the Realm stand-in (NOTES.md decision 5).
 */
package io.realm;

import com.galmevel.musica.models.Album;
import com.galmevel.musica.models.Artist;
import com.galmevel.musica.models.Production;

import java.util.Date;

public interface t0 {

    void D(String genre);

    String E();

    int F();

    int S();

    RealmList<Artist> T();

    int a();

    void a(int trackNumber);

    void a(Album album);

    void a(Production production);

    void a(String fileName);

    void a(Date releaseDate);

    Date b();

    int c();

    Album c0();

    void d(int duration);

    void d(String name);

    String e();

    void e(String sourceUrl);

    String e0();

    String f0();

    void g(int position);

    String i();

    int i0();

    Production j();

    void j(int playCount);

    String j0();

    void k(int fileSize);

    void m(int quality);

    void m(String lyrics);

    void n(String cacheKey);

    int q();

    void q(String coverUrl);

    String r();

    String t();

    void t(String thumbUrl);

    String u();
}
