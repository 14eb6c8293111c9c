/*
 * Drives the app's main screen under Robolectric against a local catalogue server to check
 * playback: tapping list rows, the panel's play, skip, shuffle and repeat buttons, the advance at
 * a song's end with a play report, seeking with the slider, the refusal when offline, and the
 * sleep timer dialog. Before each test, setup resets the shared player and the static
 * PlaylistStore lists, binds the playback service, and makes every media source last 10 s, so
 * advancing the main looper by 10000 ms finishes a song. The tap helpers idle the app after each
 * click so that the assertions see settled state. frames draws the window repeatedly so that the
 * sliding panel's animation can run to its end.
 */
package com.galmevel.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.activities.SearchSongActivity;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.manager.MusicPlayerService;
import com.galmevel.musica.manager.PlaylistStore;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.uicomponent.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import server.CatalogueServer;

/** Playback and the player panel, the play report and the sleep timer, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Lives for the whole class, because the player instance outlasts any one test;
     * startOnTheMainScreen resets it before each test.
     */
    static final MusicPlaybackManager PLAYER = MusicPlaybackManager.getInstance();
    /**
     * A fresh server is started before each test and stopped after it.
     */
    CatalogueServer server;
    KSBaseActivity main;
    /**
     * The ListView of the dashboard tab on screen; launch looks it up again each time, because
     * tapRow indexes its children and a relaunch builds new views.
     */
    ListView list;

    @Before
    public void startOnTheMainScreen() throws Exception {
        // the player is a process-wide singleton: stop what an earlier test left playing
        PLAYER.stopAndRelease(true, false);
        // Clearing the static queue means tests that index PlaylistStore.playlist see only the
        // songs queued by this test's own taps.
        PlaylistStore.currentSong = null;
        PlaylistStore.playlist.clear();
        PlaylistStore.shuffledPlaylist.clear();
        // the phone: the playback service binds, and every song's media is 10 s long
        Application app = RuntimeEnvironment.getApplication();
        // Registers a real created service's binder as the one that bindService hands back for
        // MusicPlayerService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
                Robolectric.buildService(MusicPlayerService.class).create().get().onBind(null));
        // The MediaInfo values are a 10000 ms duration and a preparation delay of 0, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app and waits until the sync has brought the server's newest song into the list. */
    void launch() throws Exception {
        main = AppDriver.launchMain();
        // The newest server song appearing in the list shows that the sync has finished.
        AppDriver.waitFor(() -> AppDriver.listed(main, "Mekong Moon"));
        // This runs only after the wait, so the list found holds the synced rows.
        list = find(main.getWindow().getDecorView());
    }

    /**
     * A depth-first search for the dashboard list that has a non-empty visible rect; the other
     * pager pages reuse the same id, so visibility picks the one shown. Returns null if no such
     * list is on screen.
     */
    static ListView find(View view) {
        if (view.getId() == R.id.recycler_dashboard_list && view.getGlobalVisibleRect(new Rect())) {
            return (ListView) view; // the tab on screen (the first: latest songs)
        }
        // Folding the instanceof test into the loop condition makes a non-group view fall straight
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Indexes visible children rather than adapter positions, so row 0 is the first song only
     * while the list is scrolled to the top. Returns the title the tapped row shows.
     */
    String tapRow(int row) {
        View rowView = list.getChildAt(row);
        rowView.performClick();
        AppDriver.idle();
        return ((TextView) rowView.findViewById(R.id.inflate_allsong_textsongname)).getText().toString();
    }

    void tap(int id) {
        main.findViewById(id).performClick();
        AppDriver.idle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The button shows the pause icon while its song plays, so this checks the drawable's source
     * resource.
     */
    boolean showsPlaying(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_pause;
    }

    /** The screen draws its frames, which is what moves the sliding panel. */
    PanelState frames() {
        // The bitmap size only has to give the draws a surface.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Forty 16 ms frames move the clock 640 ms, each followed by a draw.
        for (int i = 0; i < 40; i++) {
            advance(16);
            main.getWindow().getDecorView().draw(canvas);
        }
        return main.getSlidingPanel().getPanelState();
    }

    @Test
    public void aTappedRowPlaysAndThePanelControlsIt() throws Exception {
        launch();
        String title = tapRow(0);
        assertEquals(title, text(R.id.txt_playesongname));
        assertEquals("Bopha Keo", text(R.id.txt_songartistname));
        // The total comes from the song's catalogue data; it is not the 10 s that the media player
        // reports.
        assertEquals("3:46", text(R.id.slidepanel_time_total));
        assertTrue(showsPlaying(R.id.bottombar_play) && showsPlaying(R.id.btn_play));
        // The tap also starts MusicPlayerService as a started service.
        assertEquals(MusicPlayerService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        advance(5000);
        AppDriver.waitFor(() -> text(R.id.slidepanel_time_progress).equals("0:05"));
        advance(1000); // the slider's progress lags the time by a tick
        AppDriver.waitFor(() -> text(R.id.slidepanel_time_progress).equals("0:06"));
        String second = tapRow(1); // another row mid-song starts at 0:00, and so does the first again
        assertEquals(second, text(R.id.txt_playesongname));
        // Position 0 proves that the tapped row restarted playback instead of continuing the
        // earlier song.
        assertEquals(0, PLAYER.getMediaPlayer().getCurrentPosition());
        // Returns to the first song so that the next tap on row 0 hits the song that is playing.
        tapRow(0);

        tapRow(0); // the playing song: pause
        assertTrue(PLAYER.isPaused() && !PLAYER.getMediaPlayer().isPlaying());
        assertFalse(showsPlaying(R.id.bottombar_play));
        tapRow(0); // again: resume
        assertTrue(PLAYER.getMediaPlayer().isPlaying());

        // Forward moves from index 0 of the queue to index 1, since the queue follows the list's
        // order.
        tap(R.id.btn_forward);
        assertEquals(PlaylistStore.playlist.get(1), PLAYER.getCurrentSong());
        tap(R.id.btn_backward);
        assertEquals(title, PLAYER.getCurrentSong().getTitle());
        // The bottom bar and panel play buttons toggle the same player.
        tap(R.id.bottombar_play);
        assertFalse(PLAYER.getMediaPlayer().isPlaying());
        tap(R.id.btn_play);
        assertTrue(PLAYER.getMediaPlayer().isPlaying() && showsPlaying(R.id.btn_play));

        tap(R.id.btn_suffel);
        tap(R.id.btn_toggle);
        // The selected shuffle button is drawn with a colour filter.
        assertNotNull(((ImageView) main.findViewById(R.id.btn_suffel)).getColorFilter());
        launch(); // the next start restores both
        assertTrue(main.findViewById(R.id.btn_suffel).isSelected() && MusicPlaybackManager.shuffle);
        // One tap of the toggle leaves repeatMode at 1, which is the repeat-one mode.
        assertTrue(main.findViewById(R.id.btn_toggle).isSelected() && MusicPlaybackManager.repeatMode == 1);

        // Tapping the panel's top view expands it; frames lets the slide animation settle before
        // the state is read.
        tap(R.id.slidepanelchildtwo_topviewone);
        assertEquals(PanelState.EXPANDED, frames());
        // The first back press collapses the expanded panel instead of finishing; only the second
        // back press finishes the activity.
        main.onBackPressed();
        assertEquals(PanelState.COLLAPSED, frames());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aCompletedSongIsReportedToTheServerAndTheNextOnePlays() throws Exception {
        launch();
        tapRow(0);
        Song first = PLAYER.getCurrentSong();
        // 10000 ms is exactly the song's length, so completion fires and the next queued song
        // starts.
        advance(10000);
        assertEquals(PlaylistStore.playlist.get(1), PLAYER.getCurrentSong());
        assertTrue(PLAYER.getMediaPlayer().isPlaying());
        // Polled until the server has counted exactly one play of the song that finished.
        AppDriver.waitFor(() -> server.playCount(first.getId()) == 1);
    }

    @Test
    public void previousWrapsToTheLastSongAndTheRepeatModeDecidesWhatFollowsIt() throws Exception {
        launch();
        tapRow(0);
        // Backward from the first song wraps to the end of the queue.
        tap(R.id.btn_backward);
        Song last = PlaylistStore.playlist.get(PlaylistStore.playlist.size() - 1);
        assertEquals(last, PLAYER.getCurrentSong());

        advance(10000); // repeat off: the list ends here
        assertEquals(last, PLAYER.getCurrentSong());
        // At the end of the list the player is released: there is no MediaPlayer, and the state
        // reads as paused.
        assertTrue(PLAYER.isPaused());
        assertNull(PLAYER.getMediaPlayer());
        assertFalse(showsPlaying(R.id.bottombar_play));

        tap(R.id.btn_toggle); // repeat one
        // Play again starts a new player after the release.
        tap(R.id.bottombar_play);
        advance(10000);
        assertEquals(last, PLAYER.getCurrentSong());
        assertTrue(PLAYER.getMediaPlayer().isPlaying());

        SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class,
                new Intent(main, SearchSongActivity.class).putExtra("q", "Mekong Moon")).setup().visible().get();
        AppDriver.idle();
        ((RecyclerView) search.findViewById(R.id.recycler_searchsong_detail)).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppDriver.idle(); // a list of one song: repeat one replays it too
        assertEquals(1, PlaylistStore.playlist.size());
        advance(10000);
        assertEquals("Mekong Moon", PLAYER.getCurrentSong().getTitle());
        assertTrue(PLAYER.getMediaPlayer().isPlaying());
    }

    @Test
    public void shuffleRestoredAtStartPlaysEverySongOnce() throws Exception {
        // The shuffle setting is stored before launch so that the start restores it.
        PlaylistStore.setShuffle(RuntimeEnvironment.getApplication(), true);
        launch();
        tapRow(0);
        Set<Song> played = new HashSet<>();
        // With N songs, N forward taps must reach all N distinct songs for the sets to match, so
        // each song comes up exactly once per cycle.
        for (int i = 0; i < PlaylistStore.playlist.size(); i++) {
            tap(R.id.btn_forward);
            played.add(PLAYER.getCurrentSong());
        }
        assertEquals(new HashSet<>(PlaylistStore.playlist), played);
    }

    @Test
    public void theSliderSeeksToItsFractionOfTheSong() throws Exception {
        launch();
        tapRow(0);
        Slider slider = main.findViewById(R.id.audio_progress_control);
        // The track is inset by an 8 dp thumb margin on each side.
        float thumb = 8 * main.getResources().getDisplayMetrics().density;
        // 30 % along the track; of a 10000 ms song that is 3000 ms, as asserted.
        float x = thumb + (slider.getWidth() - 2 * thumb) * 0.3f;
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point make a tap at that x.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        AppDriver.idle();
        assertEquals(3000, PLAYER.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void aStreamedSongWithNoNetworkIsRefusedWithTheToast() throws Exception {
        launch();
        // A null active network reads as no connection.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tapRow(0);
        // Neither a player nor a current song is set up when the tap is refused.
        assertNull(PLAYER.getMediaPlayer());
        assertNull(PLAYER.getCurrentSong());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    /** Picks hours and minutes in the shown sleep timer dialog and taps its start/stop button. */
    static Dialog startTimer(int hours, int minutes) {
        // The caller must already have opened the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.spinnerHour)).setSelection(hours);
        ((Spinner) dialog.findViewById(R.id.spinnerMinute)).setSelection(minutes);
        dialog.findViewById(R.id.btnStart).performClick();
        // One second lets the countdown tick once, so a one-minute timer then reads 59 s left.
        advance(1000);
        return dialog;
    }

    static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theSleepTimerFromThePanelMenuPausesTheSongWhenItRunsOut() throws Exception {
        // A five-minute song outlasts the one-minute timer, so any pause must come from the timer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(300000, 0));
        launch();
        tapRow(0);
        tap(R.id.bottombar_moreicon);
        // The more icon shows a popup whose content is the menu list.
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Sleep timer", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Dialog dialog = startTimer(0, 1);
        assertEquals("00:00:59", label(dialog, R.id.lblTimeLeft));
        assertEquals("Stop", label(dialog, R.id.btnStart));
        // Added to the second already advanced in startTimer, this makes the full minute, so the
        // timer runs out.
        advance(59000);
        assertTrue(PLAYER.isPaused() && !PLAYER.getMediaPlayer().isPlaying());
        // The button goes back to Start once the timer has expired.
        assertEquals("Start", label(dialog, R.id.btnStart));
    }

    @Test
    public void theSleepTimerIgnoresZeroAndStopCancelsIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(300000, 0));
        launch();
        tapRow(0);
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        drawer.findViewHolderForAdapterPosition(5).itemView.performClick(); // Settings
        AppDriver.idle();
        tap(R.id.relativeLayoutSetTimer);
        // A zero duration does not start the timer: the button stays Start and the label stays at
        // zero.
        Dialog dialog = startTimer(0, 0);
        assertEquals("Start", label(dialog, R.id.btnStart));
        assertEquals("00:00:00", label(dialog, R.id.lblTimeLeft));
        // The same dialog stays shown, so the assertions keep using the earlier reference.
        startTimer(0, 1);
        assertEquals("00:00:59", label(dialog, R.id.lblTimeLeft));
        dialog.findViewById(R.id.btnStart).performClick(); // stop
        assertEquals("Start", label(dialog, R.id.btnStart));
        // Two minutes is well past the minute; the label is back at zero and the song still plays,
        // so the stopped timer did nothing.
        advance(120000);
        assertEquals("00:00:00", label(dialog, R.id.lblTimeLeft));
        assertTrue(PLAYER.getMediaPlayer().isPlaying());
    }
}
