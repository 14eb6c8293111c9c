/*
 * Robolectric tests that launch the app against a local catalogue server, wait for the sync, then
 * tap through the drawer, dashboard tabs, search and detail screens and compare the texts the
 * lists bind. A server is started before each test and stopped after it; one test replaces it with
 * a server fed an edited catalogue. The row helpers bind every adapter position into a fresh
 * holder, so rows off screen are read too. The opened helper takes the intent the last tap started
 * and builds that activity, so each tap must be followed by opened before the next screen is
 * inspected.
 */
package com.galmevel.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galmevel.musica.activities.AlbumAndArtisDetailsActivity;
import com.galmevel.musica.activities.AlbumByProduction;
import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.activities.SearchSongActivity;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.fragments.SongListFragment;
import com.galmevel.musica.loader.AlbumLoader;
import com.galmevel.musica.models.Constant;
import com.galmevel.musica.models.Song;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import server.CatalogueServer;

/** The browsing screens, reached from the main screen with the bundled catalogue plus a sync. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The same text id names the title in song rows and in the album rows of a production's album
     * list.
     */
    private static final int TITLE = R.id.inflate_allsong_textsongname;
    private CatalogueServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app and waits until the sync's newest song shows on the dashboard. */
    static KSBaseActivity launchSynced() throws Exception {
        // waitFor polls the main looper for up to 20 seconds. listed reads only the content frame,
        // so a song still held by the player panel does not count as loaded.
        KSBaseActivity main = AppDriver.launchMain();
        AppDriver.waitFor(() -> AppDriver.listed(main, "Mekong Moon"));
        return main;
    }

    static void tapDrawer(KSBaseActivity main, int row) {
        // The drawer rows run Dashboard, Library, Productions, Album town, Artists, Settings, so
        // row 2 is Productions.
        tap(main.findViewById(R.id.drawer_list), row);
    }

    static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled there and idled first.
        list.scrollToPosition(position);
        AppDriver.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted, such as the fragment swap or the activity start.
        AppDriver.idle();
    }

    /** The screen the last tap started, opened as the system opens it. */
    static <T extends Activity> T opened(Activity from, Class<T> screen, AlbumLoader.ContentType tagfor) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (tagfor != null) {
            // A missing extra, or one not stored as a long, reads as -1 and fails the comparison.
            assertEquals(tagfor.ordinal(), intent.getLongExtra("tagfor", -1));
        }
        // setup runs create, start and resume; visible attaches the window, so the views report
        // isShown and the lists lay out.
        T shown = Robolectric.buildActivity(screen, intent).setup().visible().get();
        AppDriver.idle();
        return shown;
    }

    /** Each row's text in the view with this id, bound the way the list binds it. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        // Counts come from the adapter rather than the attached children, so every row is read,
        // including those off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(text(row(list, i), textId));
        }
        return out;
    }

    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Passing the item's view type gives the right layout in lists that mix row types. The
        // holder is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position.
            out.add(text(list.getAdapter().getView(i, null, list), TITLE));
        }
        return out;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The dashboard tab list of this category (the tab is shown first so the pager builds it). */
    static ListView tab(KSBaseActivity main, SongListFragment.SongCategory category) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(category.ordinal());
        // Selecting by ordinal takes the pager pages to be in SongCategory order. Idling lets the
        // pager create that page's fragment.
        AppDriver.idle();
        Fragment dashboard = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Every child fragment is cast to SongListFragment; the first one whose category matches
        // is used.
        for (Fragment tab : dashboard.getChildFragmentManager().getFragments()) {
            if (((SongListFragment) tab).category == category) {
                return tab.getView().findViewById(R.id.recycler_dashboard_list);
            }
        }
        throw new AssertionError("no tab " + category);
    }

    static Map<String, Integer> plays() {
        Map<String, Integer> plays = new HashMap<>();
        // Keyed by title, so if two songs share a title, the count of the last one read wins.
        for (Song song : MusicRepository.searchSongs("")) {
            plays.put(song.getTitle(), song.realmGet$rate_count());
        }
        return plays;
    }

    static void assertMostPlayedFirst(List<String> titles, Map<String, Integer> plays) {
        // Each neighbouring pair must be non-increasing in play count. Counts 5, 5, 3 pass; 3, 5
        // fails, and the message shows the whole list.
        for (int i = 1; i < titles.size(); i++) {
            assertTrue(titles.toString(), plays.get(titles.get(i - 1)) >= plays.get(titles.get(i)));
        }
    }

    static SearchView search(Activity screen) {
        // The search field is the action view of the menuSearch item in the menu the shadow
        // recorded.
        return (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menuSearch).getActionView();
    }

    static String toolbarTitle(Activity screen) {
        return ((CollapsingToolbarLayout) screen.findViewById(R.id.collapsingToolbar)).getTitle().toString();
    }

    @Test
    public void dashboardTabsListLatestPopularAndFeatured() throws Exception {
        KSBaseActivity main = launchSynced();
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        // The counts are taken before any list is drawn, so the check at the end can show that
        // binding rows adds no listens.
        Map<String, Integer> plays = plays();
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick(); // the lists load afresh
        AppDriver.idle();

        // The latest tab is compared in exact order.
        assertEquals(Arrays.asList("Mekong Moon", "Golden Lotus", "Last Tuk-Tuk", "Neon River", "Morning Market",
                "First Rain", "Moonlit Temple", "Kite Wind", "Palm Tree Road", "Lantern Night", "Rice Field Breeze",
                "Evening Boat", "Lotus Pond", "Rain on the Roof"), rows(tab(main, SongListFragment.SongCategory.LatestSong)));
        List<String> popular = rows(tab(main, SongListFragment.SongCategory.ModernSong));
        // The popular tab is compared as a set, because songs with equal counts may come in either
        // order; its order is then checked against the play counts.
        assertEquals(new HashSet<>(Arrays.asList("Rain on the Roof", "Lotus Pond", "Evening Boat", "Rice Field Breeze",
                "Lantern Night", "First Rain", "Morning Market", "Neon River", "Last Tuk-Tuk")), new HashSet<>(popular));
        assertMostPlayedFirst(popular, plays);
        assertEquals(Arrays.asList("First Rain", "Neon River", "Golden Lotus"),
                rows(tab(main, SongListFragment.SongCategory.ClassicSong)));
        // Every row of the three tabs has been bound by now, so equal maps mean binding a row
        // never counts as a play.
        assertEquals(plays, plays()); // drawn rows are no listens
    }

    @Test
    public void productionsOpenTheFirstProductionItsAlbumsAndAnAlbumsTracks() throws Exception {
        KSBaseActivity main = launchSynced();
        tapDrawer(main, 2);
        RecyclerView grid = main.findViewById(R.id.recycler_production);
        assertEquals(Arrays.asList("Mekong Sound", "Sunrise Records", "Tonle Records", "Angkor Classics"), rows(grid, R.id.line1));
        // The second line of each tile is the album count of that production, in the same order as
        // the names.
        assertEquals(Arrays.asList("2 Album(s)", "2 Album(s)", "1 Album(s)", "1 Album(s)"), rows(grid, R.id.line2));

        // No tap is needed: opening Productions also starts the first production's album screen at
        // once.
        AlbumByProduction albums = opened(main, AlbumByProduction.class, AlbumLoader.ContentType.Album);
        assertEquals("Mekong Sound", toolbarTitle(albums));
        RecyclerView albumList = albums.findViewById(R.id.recycler_production_detail);
        assertEquals(Arrays.asList("Rainy Season", "Riverside Evenings"), rows(albumList, TITLE));

        tap(albumList, 0);
        AlbumAndArtisDetailsActivity tracks = opened(albums, AlbumAndArtisDetailsActivity.class, AlbumLoader.ContentType.Album);
        assertEquals("Rainy Season", toolbarTitle(tracks));
        RecyclerView trackList = tracks.findViewById(R.id.recycler_album_detail);
        assertEquals(Arrays.asList("Rain on the Roof", "Lotus Pond", "Evening Boat"), rows(trackList, TITLE));
        View first = row(trackList, 0);
        // The row's second line joins the artist and the album with " . ".
        assertEquals("Chan Sreymom . Rainy Season", text(first, R.id.inflate_allsong_textsongArtisName_duration));
        // An enabled download button means the song can still be downloaded; the search test shows
        // it turning disabled once a download is queued.
        assertTrue(first.findViewById(R.id.downButton).isEnabled());
        // Checks that the thumbnail was created from the ic_album resource.
        assertEquals(R.drawable.ic_album, shadowOf(((android.widget.ImageView) first.findViewById(
                R.id.inflate_allsong_imgSongThumb)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void albumTownListsTheFirstProductionsAlbumsAndOpensTheirTracks() throws Exception {
        KSBaseActivity main = launchSynced();
        // Row 3 is Album town, which lists the first production's albums.
        tapDrawer(main, 3);
        RecyclerView grid = main.findViewById(R.id.recycler_albumtown);
        assertEquals(Arrays.asList("Rainy Season", "Riverside Evenings"), rows(grid, R.id.line1));

        // Position 1 is Riverside Evenings, so its two tracks are expected.
        tap(grid, 1);
        AlbumAndArtisDetailsActivity tracks = opened(main, AlbumAndArtisDetailsActivity.class, AlbumLoader.ContentType.Album);
        assertEquals(Arrays.asList("Rice Field Breeze", "Lantern Night"), rows(tracks.findViewById(R.id.recycler_album_detail), TITLE));
    }

    @Test
    public void artistsNarrowWithTheToolbarSearchAndOpenTheArtistsSongs() throws Exception {
        KSBaseActivity main = launchSynced();
        tapDrawer(main, 4);
        RecyclerView grid = main.findViewById(R.id.recycler_artist);
        List<String> all = Arrays.asList("Chan Sreymom", "Sokha Lim", "Kim Vannak", "Dara Chan", "Lay Sophea", "Bopha Keo", "Ouk Dara");
        assertEquals(all, rows(grid, R.id.line1));
        assertEquals(Arrays.asList("3 songs", "2 songs", "2 songs", "2 songs", "2 songs", "2 songs", "1 songs"), rows(grid, R.id.line2));

        // The upper-case query matches "Lay Sophea" and "Sokha Lim", so matching ignores case. The
        // filtered order differs from the full list, and later taps use the filtered positions.
        search(main).setQuery("SO", false);
        AppDriver.idle();
        assertEquals(Arrays.asList("Lay Sophea", "Sokha Lim"), rows(grid, R.id.line1));
        // Position 1 of the filtered grid is Sokha Lim.
        tap(grid, 1);
        AlbumAndArtisDetailsActivity songs = opened(main, AlbumAndArtisDetailsActivity.class, AlbumLoader.ContentType.Artis);
        assertEquals("Sokha Lim", toolbarTitle(songs));
        assertEquals(Arrays.asList("First Rain", "Morning Market"), rows(songs.findViewById(R.id.recycler_album_detail), TITLE));

        // Clearing the query must restore the full list in its first order.
        search(main).setQuery("", false);
        AppDriver.idle();
        assertEquals(all, rows(grid, R.id.line1));
    }

    @Test
    public void toolbarSearchListsMatchingSongsMostPlayedFirstWithTheirDownloadState() throws Exception {
        KSBaseActivity main = launchSynced();
        Map<String, Integer> plays = plays();
        // Submitting (true) starts the search screen; without submitting, only the text changes.
        search(main).setQuery("MOON", true);
        SearchSongActivity screen = opened(main, SearchSongActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.recycler_searchsong_detail);
        List<String> found = rows(list, TITLE);
        assertEquals(new HashSet<>(Arrays.asList("Mekong Moon", "Moonlit Temple")), new HashSet<>(found));
        assertMostPlayedFirst(found, plays);

        // The list object is reused because a search submitted on the search screen refills the
        // same list.
        search(screen).setQuery("rain", true);
        found = rows(list, TITLE);
        assertEquals(new HashSet<>(Arrays.asList("Rain on the Roof", "First Rain")), new HashSet<>(found));
        // Submitting an empty query keeps the previous results.
        search(screen).setQuery("", true);
        assertEquals(found, rows(list, TITLE));
        // Idled so that the holder at position 1 is laid out before its button is clicked.
        AppDriver.idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.downButton).performClick();
        // Waits until the download service is started.
        AppDriver.waitFor(() -> shadowOf(screen).peekNextStartedService() != null); // saved, then queued
        assertTrue(row(list, 0).findViewById(R.id.downButton).isEnabled());
        // Only the tapped row turns disabled; the other row keeps its enabled button.
        assertFalse(row(list, 1).findViewById(R.id.downButton).isEnabled());
        search(screen).setQuery("zzz", true);
        // A query with no match leaves the list empty rather than showing the old results.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void drawerRowsOpenTheirSectionsWithTheDividerUnderTheFourth() throws Exception {
        KSBaseActivity main = launchSynced();
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        List<String> titles = rows(drawer, R.id.textViewDrawerItemTitle);
        assertEquals(Arrays.asList("Dashboard", "Library", "Productions", "Album town", "Artists", "Settings"), titles);
        for (int i = 0; i < 6; i++) {
            ViewGroup row = (ViewGroup) row(drawer, i);
            View divider = row.findViewById(R.id.item_divider);
            // The divider is shown only under the fourth row (index 3), and it is the row's last
            // child, below the title.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, divider.getVisibility());
            assertEquals(row.getChildCount() - 1, row.indexOfChild(divider)); // below the title
        }
        // Fragment class prefixes for each drawer row; the activity title uses the drawer text, so
        // "Album town" pairs with AlbumTownFragment.
        String[] sections = {"Dashboard", "Library", "Production", "AlbumTown", "Artist", "Settings"};
        // Going from Settings back to Dashboard means each tap switches away from the section
        // shown before, since Dashboard is the one shown at launch.
        for (int i = 5; i >= 0; i--) {
            tapDrawer(main, i);
            assertEquals(sections[i] + "Fragment",
                    main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
            assertEquals(titles.get(i), main.getTitle().toString());
        }
    }

    /** The catalogue is changed so rows arrive out of order, one song is inactive, one production has no albums. */
    @Test
    public void listsFollowTheirOrderFieldsLeaveOutInactiveRowsAndAnEmptyProductionListsNone() throws Exception {
        // The path is resolved against the working directory of the test run.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        // Adds a fifth production, Quiet Hall, with no albums, so its tile should count 0.
        data.getJSONArray("productions").put(new JSONArray("[102, 'Quiet Hall', '2025-01-14 09:00:00', 1, '', 'q.jpg', '', 3]"));
        data.getJSONArray("albums").getJSONArray(0).put(8, 2); // Morning Light after City Nights
        data.getJSONArray("albums").getJSONArray(1).put(8, 1);
        data.getJSONArray("mp3s").getJSONArray(0).put(4, 2); // First Rain after Morning Market
        data.getJSONArray("mp3s").getJSONArray(1).put(4, 1);
        data.getJSONArray("mp3s").getJSONArray(3).put(8, "0"); // Last Tuk-Tuk inactive
        JSONArray featured = data.getJSONArray("playlist_detail");
        featured.getJSONArray(0).put(2, 3); // First Rain, Neon River, Golden Lotus -> reversed
        featured.getJSONArray(2).put(2, 1);
        featured.put(new JSONArray("[103, 105, 0, '2025-03-20 09:00:00', 0]")); // inactive section
        featured.put(new JSONArray("[104, 103, 0, '2025-03-20 09:00:00', 1]")); // inactive song
        // The edited catalogue goes to a temporary file that is deleted when the JVM exits.
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The first server is stopped before the new one takes the same port, which is read from
        // the app's base URL.
        server.stop();
        server = new CatalogueServer(file);
        server.start(URI.create(new Constant().getBaseUrl()).getPort());
        KSBaseActivity main = launchSynced();
        // With Last Tuk-Tuk inactive, the default order Mekong Moon, Golden Lotus, Last Tuk-Tuk,
        // Neon River closes up, so Neon River becomes third.
        assertEquals(Arrays.asList("Mekong Moon", "Golden Lotus", "Neon River"),
                rows(tab(main, SongListFragment.SongCategory.LatestSong)).subList(0, 3));
        // The swapped order values reverse the featured list, and neither added inactive row
        // appears.
        assertEquals(Arrays.asList("Golden Lotus", "Neon River", "First Rain"),
                rows(tab(main, SongListFragment.SongCategory.ClassicSong)));

        tapDrawer(main, 2);
        shadowOf(main).getNextStartedActivity(); // the first production, opened at once; the user comes back
        RecyclerView grid = main.findViewById(R.id.recycler_production);
        // Quiet Hall is the fifth tile (index 4), after the four productions that have albums.
        assertEquals("Quiet Hall", rows(grid, R.id.line1).get(4));
        assertEquals("0 Album(s)", rows(grid, R.id.line2).get(4));

        // Position 1 is Sunrise Records, whose albums now come in the swapped order.
        tap(grid, 1);
        AlbumByProduction sunrise = opened(main, AlbumByProduction.class, AlbumLoader.ContentType.Album);
        RecyclerView albums = sunrise.findViewById(R.id.recycler_production_detail);
        assertEquals(Arrays.asList("City Nights", "Morning Light"), rows(albums, TITLE));
        tap(albums, 1);
        AlbumAndArtisDetailsActivity tracks = opened(sunrise, AlbumAndArtisDetailsActivity.class, AlbumLoader.ContentType.Album);
        // The swapped mp3 order puts Morning Market before First Rain.
        assertEquals(Arrays.asList("Morning Market", "First Rain"), rows(tracks.findViewById(R.id.recycler_album_detail), TITLE));

        tap(grid, 4);
        AlbumByProduction empty = opened(main, AlbumByProduction.class, AlbumLoader.ContentType.Album);
        // A production with no albums still opens its screen, with an empty list.
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recycler_production_detail)).getAdapter().getItemCount());
    }
}
