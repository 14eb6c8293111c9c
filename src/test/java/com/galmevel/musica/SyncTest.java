/*
 * Tests the catalogue sync: the full start against CatalogueServer filling the dashboard tabs, the
 * multipart stats POST sent before the sync, HttpHelper's empty result on failure, and
 * SyncDataTask's handling of hand-built replies in the Realm database. The reply tests start from
 * the eight bundled songs and feed JSON built by reply, song, playlist and featured to sync. sync
 * polls until the test's condition holds and the Realm instances it opened on this thread are
 * closed again. Reply rows are positional arrays, so their field order matters.
 */
package com.galmevel.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.fragments.SongListFragment;
import com.galmevel.musica.fragments.SongListFragment.SongCategory;
import com.galmevel.musica.manager.HttpHelper;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.models.Playlist2;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.utility.SyncDataTask;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.CatalogueServer;

/** The catalogue sync that SplashActivity starts, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void theStartSyncPutsTheServersNewSongsInTheDashboardTabs() throws Exception {
        CatalogueServer server = AppDriver.startServer();
        try {
            KSBaseActivity main = AppDriver.launchMain();
            // Waits until the newest server song heads the latest tab.
            AppDriver.waitFor(() -> titles(main, SongCategory.LatestSong).indexOf("Mekong Moon") == 0);
            assertEquals(Arrays.asList("Mekong Moon", "Golden Lotus", "Last Tuk-Tuk", "Neon River", "Morning Market",
                    "First Rain", "Moonlit Temple"), titles(main, SongCategory.LatestSong).subList(0, 7));
            AppDriver.waitFor(() -> titles(main, SongCategory.ModernSong).contains("Neon River"));
            // The modern tab filters by category: a song in the latest tab need not appear here.
            assertFalse(titles(main, SongCategory.ModernSong).contains("Golden Lotus"));
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
            AppDriver.waitFor(() -> titles(main, SongCategory.ClassicSong)
                    .equals(Arrays.asList("First Rain", "Neon River", "Golden Lotus")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theStatsPostCarriesTheNewestLocalDatesAndTheNewestSongsId() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the bundled dates are UTC times
        Map<String, String> posted = new ConcurrentHashMap<>();
        // Serves the stats path on the host and port of the base URL, so the app's post reaches
        // this handler.
        URI stats = URI.create(new Constant().getBaseUrl());
        HttpServer server = HttpServer.create(new InetSocketAddress(stats.getHost(), stats.getPort()), 0);
        server.createContext(stats.getPath(), exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each multipart part is a name header, further header lines, a blank line and then
            // its value; the values arrive Base64-encoded and are decoded here.
            Matcher field = Pattern.compile("name=\"(\\w+)\"\r\n(?:.+\r\n)*\r\n(.*)\r\n").matcher(body);
            while (field.find()) {
                posted.put(field.group(1), new String(Base64.getDecoder().decode(field.group(2)), StandardCharsets.UTF_8));
            }
            // Answers 404, so the app's post is refused.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        List<String> synced = new CopyOnWriteArrayList<>();
        server.createContext(URI.create(new Constant().getSyncUrl()).getPath(), exchange -> {
            synced.add(exchange.getRequestMethod());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AppDriver.launchSplash(true);
            AppDriver.waitFor(() -> posted.size() == 6);
            AppDriver.waitFor(() -> synced.contains("GET")); // the refused post still leads to the sync
            assertEquals("2024-06-20 12:10:00", posted.get("song"));
            assertEquals("2024-01-15 09:00:00", posted.get("production"));
            assertEquals("2024-03-18 09:00:00", posted.get("album"));
            assertEquals("2024-01-23 09:00:00", posted.get("artist"));
            // The post carries the id of the newest song, 8, alongside the newest dates.
            assertEquals("8", posted.get("songartist"));
            assertEquals("2024-06-25 09:00:00", posted.get("playlistd"));
        } finally {
            server.stop(0);
            // Restores the default zone for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRequestThatFailsReachesItsCallbackWithAnEmptyResult() throws Exception {
        URI stats = URI.create(new Constant().getBaseUrl());
        String sync = new Constant().getSyncUrl();
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(stats.getHost(), stats.getPort()), 0);
        server.createContext(stats.getPath(), exchange -> {
            asked.add(exchange.getRequestMethod());
            // Throwing from the handler closes the connection without a reply.
            throw new IOException("no reply"); // the connection drops
        });
        server.createContext(URI.create(sync).getPath(), exchange -> {
            asked.add(exchange.getRequestMethod());
            // The sync path answers 500 to any request.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        List<String> results = new CopyOnWriteArrayList<>();
        try {
            AppDriver.launchMain();
            AppDriver.waitFor(() -> asked.contains("GET")); // the failed post still leads to the sync
            // A 500 reply still reaches the callback.
            new HttpHelper().get(sync + "/x", results::add);
            AppDriver.waitFor(() -> results.size() == 1);
        } finally {
            server.stop(0);
        }
        new HttpHelper().get(sync + "/x", results::add); // nothing listens now
        AppDriver.waitFor(() -> results.size() == 2);
        // Both the error reply and the refused connection give an empty string.
        assertEquals(Arrays.asList("", ""), results);
    }

    @Test
    public void aSongWithAnUnknownAlbumOrProductionIsDroppedAndAnEmptyRowEndsTheList() throws Exception {
        startWithTheBundledCatalogue();
        // 201 names an unknown album and 202 an unknown production, so both are dropped; the empty
        // row ends the list, so 203 is never read.
        sync(reply(song(200, 3, 2, "Kept") + "," + song(201, 99, 2, "No Album") + "," + song(202, 3, 99, "No Production")
                + ",\"\"," + song(203, 3, 2, "After The End"), "", ""), () -> songIds().contains(200));
        // Only 200 is added to the eight bundled songs.
        assertEquals(Arrays.asList(200, 8, 7, 6, 5, 4, 3, 2, 1), songIds());
    }

    @Test
    public void featuredAndPlaylistRowsAreReplacedWhileTheOthersAreUpserted() throws Exception {
        startWithTheBundledCatalogue();
        // The first reply sets a single featured row, for song 8.
        sync(reply("", playlist(300), featured(300, 8)), () -> featuredIds().equals(Arrays.asList(8)));
        // The second reply's playlist and featured rows replace the first's, while song 8 is
        // updated in place.
        sync(reply(song(8, 3, 2, "Moonlit Temple Live"), playlist(301), featured(301, 7)),
                () -> featuredIds().equals(Arrays.asList(7)));
        // Updating song 8 leaves the song count at eight.
        assertEquals(Arrays.asList(8, 7, 6, 5, 4, 3, 2, 1), songIds());
        assertEquals("Moonlit Temple Live", MusicRepository.getSongById(8).getTitle());
        assertEquals("Kite Wind", MusicRepository.getSongById(7).getTitle());
        List<Integer> playlistIds = new ArrayList<>();
        for (Playlist2 playlist : MusicRepository.getRealm().where(Playlist2.class).findAll()) {
            playlistIds.add(playlist.getKey());
        }
        // Closes the instance that getRealm opened for this query.
        MusicRepository.closeRealm();
        assertEquals(Arrays.asList(301), playlistIds);
    }

    @Test
    public void aSongArtistRowWithAnUnknownArtistAddsNoNameToTheSongsArtists() throws Exception {
        startWithTheBundledCatalogue();
        // Row 900 links song 200 to artist 1 and row 901 to the unknown artist 99; only artist 1's
        // name reaches the song.
        sync(reply(song(200, 3, 2, "Kept"), "", "").replace("{\"songartists\":[]}", "{\"songartists\":[[900,200,1],[901,200,99]]}"),
                () -> songIds().contains(200));
        assertEquals("Chan Sreymom", MusicRepository.getSongById(200).getArtistName());
    }

    /** The first run copies the bundled catalogue; no server answers, so no sync of its own follows. */
    private static void startWithTheBundledCatalogue() throws Exception {
        AppDriver.launchSplash(true);
        // Eight songs make up the bundled catalogue.
        AppDriver.waitFor(() -> songIds().size() == 8);
    }

    /** Runs a sync of the reply until done holds and it leaves no more Realm instances open on this thread than before it. */
    private static void sync(String reply, BooleanSupplier done) throws InterruptedException {
        RealmConfiguration config = MusicRepository.buildRealmConfiguration();
        // Counts this thread's open instances first so that the wait afterwards can require the
        // task to close what it opened.
        int open = Realm.getLocalInstanceCount(config);
        // An empty listener: the test watches the database, not callbacks.
        new SyncDataTask(new SyncDataTask.SyncDataListener() {
        }).execute(reply);
        AppDriver.waitFor(done);
        AppDriver.waitFor(() -> Realm.getLocalInstanceCount(config) <= open);
    }

    /** A decoded sync reply: songs, playlists and featured rows given, the other tables empty. */
    private static String reply(String mp3s, String playlist, String playlistDetail) {
        // Seven result objects in a fixed order, one per table.
        return "{\"results\":[{\"mp3s\":[" + mp3s + "]},{\"artists\":[]},{\"productions\":[]},{\"albums\":[]},"
                + "{\"songartists\":[]},{\"playlist\":[" + playlist + "]},{\"playlist_detail\":[" + playlistDetail + "]}]}";
    }

    private static String song(int id, int album, int production, String title) {
        // Album and production are the third and fourth fields and the title is the sixth.
        return "[" + id + ",\"u.mp3\"," + album + "," + production + ",1,\"" + title
                + "\",\"128\",\"2025-01-01 00:00:00\",\"1\",\"Pop\",1,1,1,1,\"c.jpg\",\"\",\"f.mp3\"]";
    }

    private static String playlist(int id) {
        return "[" + id + ",\"Picks\",\"\",1,\"2025-01-01 00:00:00\"]";
    }

    private static String featured(int id, int songId) {
        // The song id is the second field, linking the featured row to a song.
        return "[" + id + "," + songId + ",1,\"2025-01-01 00:00:00\",1]";
    }

    private static List<Integer> songIds() {
        // Clears the repository's cache so that the sync's writes are read back.
        MusicRepository.clearCache();
        List<Integer> ids = new ArrayList<>();
        for (Song song : MusicRepository.getAllSongs()) {
            ids.add(song.getSongId());
        }
        return ids;
    }

    private static List<Integer> featuredIds() {
        List<Integer> ids = new ArrayList<>();
        for (Song song : MusicRepository.getFeaturedSongs()) {
            ids.add(song.getSongId());
        }
        return ids;
    }

    /** The song titles a dashboard tab lists. */
    private static List<String> titles(KSBaseActivity main, SongCategory category) {
        List<String> titles = new ArrayList<>();
        for (Fragment dashboard : main.getSupportFragmentManager().getFragments()) {
            // Skips fragments that are not added, since asking them for a child fragment manager
            // would throw.
            for (Fragment tab : dashboard.isAdded() ? dashboard.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (tab instanceof SongListFragment && ((SongListFragment) tab).category == category && tab.getView() != null) {
                    ListView list = tab.getView().findViewById(R.id.recycler_dashboard_list);
                    View row = null;
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        // Builds every adapter row, reusing the previous view, so the titles cover
                        // the whole list and not just the rows on screen.
                        row = list.getAdapter().getView(i, row, list);
                        titles.add(((TextView) row.findViewById(R.id.inflate_allsong_textsongname)).getText().toString());
                    }
                }
            }
        }
        return titles;
    }
}
