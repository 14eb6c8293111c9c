/*
 * Robolectric tests drive the music app through its own screens, covering liking songs,
 * downloading them and the library tabs that list both, against a catalogue server started for
 * each test. setUp stubs media playback, binds the player service, starts the server and launches
 * the main activity. The tests then act only through helpers: tap and row or find locate and click
 * views on screen, openLibrary slides the drawer open and picks a tab, and the service and
 * download helpers read what the app asked the system to do. The fields main, screen and network
 * are shared between these helpers; start() replaces main and screen, and setNetwork(false) must
 * come before setNetwork(true).
 */
package com.galmevel.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.fragments.AllSongsFragment;
import com.galmevel.musica.fragments.LikeSongsFragment;
import com.galmevel.musica.manager.LocalSongScanTask;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.manager.MusicPlayerService;
import com.galmevel.musica.manager.MyService;
import com.galmevel.musica.manager.PlaylistStore;
import com.galmevel.musica.models.Download;
import com.galmevel.musica.models.PlaylistEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.CatalogueServer;

/** Favourites and downloads, and the library's two tabs that list them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Used to reach shadows of system services, record service bindings and send broadcasts as the
     * system would.
     */
    private Application app;
    /**
     * A new server is started in each setUp and stopped in tearDown, so no test sees another's
     * server.
     */
    private CatalogueServer server;
    /**
     * Reassigned by start(); after a second start every helper acts on the new activity.
     */
    private KSBaseActivity main;
    /**
     * Root from which find and row search for visible text; it changes together with main.
     */
    private View screen;
    /**
     * Holds the connection info saved by setNetwork(false) so setNetwork(true) can put it back;
     * before any false call it is null, so true would leave the phone offline.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the phone: media info for every song, and the playback service bound when asked
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        // The service is created here and its binder is registered for its component, so the
        // activity's bindService gets this instance; the binding must exist before start()
        // launches the activity.
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        // Cleared before start() so the launched activity begins with no current song.
        PlaylistStore.currentSong = null; // a song left current by an earlier test
        // Started before start(), whose wait for "First Rain" needs the catalogue loaded.
        server = AppDriver.startServer();
        start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void likedSongsAreListedInOrderPlayedAndUnliked() throws Exception {
        tap(row(screen, "Mekong Moon"));
        tap(main.findViewById(R.id.bottombar_img_Favorite));
        assertEquals("Liked Favorite", ShadowToast.getTextOfLatestToast());
        tap(row(screen, "Golden Lotus"));
        tap(main.findViewById(R.id.bottombar_moreicon));
        tapMenuItem("Like / unlike");
        // The count snapshot is taken before the library opens, so the comparison below catches
        // any play counted just for drawing rows.
        Map<String, Integer> plays = BrowseTest.plays();
        View liked = openLibrary("Liked songs", R.id.recycler_likesongs);
        String text = AppDriver.visibleText(liked);
        // The contains check is needed because a missing "Mekong Moon" gives indexOf -1, which any
        // found "Golden Lotus" would beat.
        assertTrue(text, text.indexOf("Golden Lotus") > text.indexOf("Mekong Moon") && text.contains("Mekong Moon"));
        assertEquals(plays, BrowseTest.plays()); // drawn rows are no listens

        tap(row(liked, "Mekong Moon"));
        assertEquals("Mekong Moon", MusicPlaybackManager.getInstance().getCurrentSong().getTitle());
        plays.merge("Mekong Moon", 1, Integer::sum);
        assertEquals(plays, BrowseTest.plays()); // the tap is one
        // Mekong Moon is now playing from the liked list and is liked, so the bar's heart shows as
        // selected.
        assertTrue(main.findViewById(R.id.bottombar_img_Favorite).isSelected());
        tap(main.findViewById(R.id.bottombar_img_Favorite));
        assertEquals("Unliked Favorite", ShadowToast.getTextOfLatestToast());
        // The list is re-read without reopening the library: the open tab must drop the song by
        // itself.
        text = AppDriver.visibleText(liked);
        assertTrue(text, !text.contains("Mekong Moon") && text.contains("Golden Lotus"));
    }

    @Test
    public void aCompletedDownloadIsListedPlaysOfflineFromItsFileAndCanBeDeleted() throws Exception {
        tap(row(screen, "Mekong Moon").findViewById(R.id.downButton));
        Intent queue = waitForService(MyService.class);
        // The service is built from the exact intent the app sent; startCommand(0, 1) passes no
        // flags and start id 1.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, queue).create().startCommand(0, 1);
        File file = completeLastDownload();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // and leaves no receiver behind for the next download's service
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());

        Map<String, Integer> plays = BrowseTest.plays();
        View downloads = openLibrary("Downloads", R.id.recycler_allSongs);
        AppDriver.waitFor(() -> AppDriver.visibleText(downloads).contains("Mekong Moon"));
        assertEquals(plays, BrowseTest.plays()); // drawn rows are no listens
        setNetwork(false);
        tap(row(downloads, "Mekong Moon"));
        // The player's source must be the downloaded file's path, not a server URL, since the
        // network was just turned off.
        assertEquals(DataSource.toDataSource(file.getPath()),
                shadowOf(MusicPlaybackManager.getInstance().getMediaPlayer()).getDataSource());
        plays.merge("Mekong Moon", 1, Integer::sum);
        assertEquals(plays, BrowseTest.plays()); // the tap is one
        assertFalse(main.findViewById(R.id.bottombar_downicon).isEnabled());

        setNetwork(true);
        // Network is back before the delete so the row's menu is in its usual online state.
        tap(row(downloads, "Mekong Moon").findViewById(R.id.img_moreicon));
        tapMenuItem("Delete");
        AppDriver.waitFor(() -> !AppDriver.visibleText(downloads).contains("Mekong Moon"));
        assertFalse(file.exists());
    }

    @Test
    public void theLibraryTabsGoWithTheLibrary() throws Exception {
        openLibrary("Liked songs", R.id.recycler_likesongs);
        // After a different drawer entry is chosen, neither library tab fragment may stay in the
        // activity's fragment manager.
        BrowseTest.tapDrawer(main, 5);
        for (Fragment left : main.getSupportFragmentManager().getFragments()) {
            assertFalse(left.toString(), left instanceof AllSongsFragment || left instanceof LikeSongsFragment);
        }
    }

    @Test
    public void aNewLikeGoesLastAndUnlikingRemovesOnlyThatSong() {
        MusicRepository.addToPlaylist(1);
        MusicRepository.addToPlaylist(2);
        MusicRepository.addToPlaylist(3);
        // Calls go straight to the repository with song ids, no UI involved.
        MusicRepository.removeFromPlaylist(2);
        assertFalse(MusicRepository.isInPlaylist(2));
        assertTrue(MusicRepository.isInPlaylist(1) && MusicRepository.isInPlaylist(3));
        MusicRepository.addToPlaylist(2);
        List<Integer> ids = new ArrayList<>();
        for (PlaylistEntry entry : MusicRepository.getPlaylistSongs()) {
            ids.add(entry.getSong().getId());
        }
        // Re-adding 2 after removing it puts it last, not back in its old place: adds 1, 2, 3,
        // remove 2, add 2 gives [1, 3, 2].
        assertEquals("[1, 3, 2]", ids.toString());
        // All likes share one playlist; four adds must not create more.
        assertEquals(1, MusicRepository.getPlaylists().size());
    }

    @Test
    public void aSongAlreadyQueuedOrSavedGetsNoSecondDownload() throws Exception {
        tap(row(screen, "Mekong Moon").findViewById(R.id.downButton));
        // The share id is kept to name the file the system would have written.
        String shareId = waitForService(MyService.class).getStringExtra("shareId");
        // its file is not there yet: the bar's button queues the same download again
        tap(row(screen, "Mekong Moon"));
        tap(main.findViewById(R.id.bottombar_downicon));
        // A second intent with the same share id is allowed, but below it must not add a second
        // Download row.
        assertEquals(shareId, waitForService(MyService.class).getStringExtra("shareId"));
        assertEquals(1, downloadCount());
        // the file arrived but its completion was missed: it is marked complete, not queued
        writeFile(new File(musicFolder(), shareId + ".mp3"));
        tap(row(screen, "Mekong Moon")); // pauses; the bar follows the song again
        tap(main.findViewById(R.id.bottombar_downicon));
        AppDriver.waitFor(() -> "Already download Mekong Moon".equals(ShadowToast.getTextOfLatestToast()));
        // startedService drained the queue in the earlier waitForService, so null here means no
        // service was started since then.
        assertNull(startedService(MyService.class));
        assertEquals(1, downloadCount());
        assertTrue(MusicRepository.isDownloaded(MusicPlaybackManager.getInstance().getCurrentSong().getId()));
    }

    @Test
    public void theStartScanMarksTheDownloadWhoseShareIdNamesAFileInTheFolder() throws Exception {
        // Two downloads are queued, but only Evening Boat's file is written below, so only it may
        // be listed after the restart.
        tap(row(screen, "Evening Boat").findViewById(R.id.downButton)); // a bundled song: share id s0003, id 3
        String shareId = waitForService(MyService.class).getStringExtra("shareId");
        tap(row(screen, "Golden Lotus").findViewById(R.id.downButton));
        waitForService(MyService.class);
        // the app is gone before the system completes them; one file is in the folder at the next start
        writeFile(new File(musicFolder(), shareId + ".mp3"));
        // A fresh activity in the same process stands for the next app start.
        start();
        View downloads = openLibrary("Downloads", R.id.recycler_allSongs);
        AppDriver.waitFor(() -> AppDriver.visibleText(downloads).contains("Evening Boat"));
        assertFalse(AppDriver.visibleText(downloads).contains("Golden Lotus"));
        // The open Realm count is read before the scan so the check after it shows the scan closed
        // its own instance; get() blocks until the task finishes.
        int open = Realm.getGlobalInstanceCount(MusicRepository.buildRealmConfiguration());
        new LocalSongScanTask().execute("").get(); // a scan closes the Realm it opened
        assertEquals(open, Realm.getGlobalInstanceCount(MusicRepository.buildRealmConfiguration()));
    }

    @Test
    public void withoutNetworkOrStoragePermissionNothingIsQueued() throws Exception {
        // With no network the download button only shows a toast, and nothing reaches the
        // permission step.
        setNetwork(false);
        tap(row(screen, "Mekong Moon").findViewById(R.id.downButton));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        setNetwork(true);

        // Denied before the tap so the app has to ask for storage permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(row(screen, "Golden Lotus").findViewById(R.id.downButton));
        answerStoragePermission(false);
        assertTrue(AppDriver.visibleText(screen).contains("Please enable external permission in setting to able download."));
        assertNull(startedService(MyService.class));
        assertEquals(0, downloadCount());

        // The permission is still denied here, so this tap asks again, and the grant below lets
        // the queued intent carry this song's title.
        tap(row(screen, "Last Tuk-Tuk").findViewById(R.id.downButton));
        answerStoragePermission(true);
        assertEquals("Last Tuk-Tuk", waitForService(MyService.class).getStringExtra("songDisplay"));
    }

    private void start() throws Exception {
        // Launches the activity, then waits until "First Rain" is on screen, so every test starts
        // with the catalogue shown.
        main = AppDriver.launchMain();
        screen = main.getWindow().getDecorView();
        AppDriver.waitFor(() -> AppDriver.visibleText(screen).contains("First Rain"));
    }

    private View openLibrary(String tab, int listId) throws Exception {
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // Each ImageButton in the toolbar is tapped; the drawer opens from it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                tap(toolbar.getChildAt(i)); // the drawer's button
            }
        }
        Canvas display = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames of 20 ms give 600 ms of main-looper time, and each frame is drawn so the
        // drawer lays out its rows and they count as shown before tap's check.
        for (int frame = 0; frame < 30; frame++) { // the phone draws the drawer sliding open
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(display);
        }
        // Position 1 is the drawer's second entry, whose screen holds the list with this id; the
        // wait covers its fragment being added.
        tap(drawer.findViewHolderForAdapterPosition(1).itemView);
        AppDriver.waitFor(() -> main.findViewById(listId) != null);
        // The tab is chosen by its visible title, and the list inside it is returned for the test
        // to read.
        tap(find(screen, tab));
        return main.findViewById(listId);
    }

    /** The user answers the system's dialog for the storage permission the download asked for. */
    private void answerStoragePermission(boolean grant) {
        // Only the first requested permission is checked and answered; the results array below
        // holds one entry.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Robolectric records the permission request as a started activity, and its result is fed
        // back through that intent.
        Intent dialog = shadowOf(main).getNextStartedActivity();
        if (grant) {
            // Granted before the result is delivered, so a permission check in the app's callback
            // already sees it.
            shadowOf(app).grantPermissions(asked);
        }
        // The extras match those the platform's permission dialog returns, so the activity routes
        // them to its permission result handling.
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        AppDriver.idle();
    }

    /** The system finishes the last queued download: its file appears and completion is broadcast. */
    private File completeLastDownload() throws Exception {
        ShadowDownloadManager system = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        // The newest request's id is taken as count minus one: after two queued downloads it is 1.
        long id = system.getRequestCount() - 1;
        DownloadManager.Request request = system.getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        writeFile(file);
        // Marked successful before the broadcast so a status query made on completion sees
        // success.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.idle();
        return file;
    }

    private static File musicFolder() {
        // The app's download folder: a "ks" directory under the public Music directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ks");
    }

    private static void writeFile(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes; only the file's existence and name matter to the app, and an
            // existing file is overwritten.
            out.write(new byte[4096]);
        }
    }

    private int downloadCount() {
        // Counts every Download row in the app's Realm, whatever its state.
        return MusicRepository.getRealm().where(Download.class).findAll().size();
    }

    private void setNetwork(boolean on) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (!on) {
            // The active info is saved only when going offline, then cleared so the app sees no
            // connection.
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }

    private Intent startedService(Class<?> cls) {
        Intent intent;
        // Each call pops started intents in order; intents for other services are dropped, and
        // null means the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent waitForService(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        // A one-slot array lets the lambda keep the intent, since startedService consumes it from
        // the queue.
        AppDriver.waitFor(() -> (found[0] = startedService(cls)) != null);
        return found[0];
    }

    /** Taps an item of the popup menu shown last. */
    private void tapMenuItem(String title) {
        // The popup menu is the last view added to the window manager, so it is searched for the
        // title.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View item = row(windows.get(windows.size() - 1), title);
        AdapterView<?> menu = (AdapterView<?>) item.getParent();
        // The click goes through the AdapterView with the item's position, as a touch on the menu
        // row would.
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        AppDriver.idle();
    }

    private static void tap(View view) {
        // Fails at once if a user could not tap this view, because it is hidden or disabled.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        AppDriver.idle();
    }

    /** The list row that shows this text. */
    private static View row(View root, String text) {
        View view = find(root, text);
        // Climbs from the matching text up to the AdapterView's direct child, the whole row with
        // its buttons.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Hidden views and everything under them are skipped, so only text a user could see
        // matches.
        if (!view.isShown()) {
            return null;
        }
        // Needs the whole text to be equal, not just to contain it; the first match in depth-first
        // child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
