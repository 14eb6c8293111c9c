/*
 * Exercises the main screen's Settings rows (theme chooser, equalizer, feedback mail, sleep timer,
 * social page, rating link), the panel menu's copy-link and Messenger share, and the banner and
 * interstitial ads, against a catalogue server. Apps on the phone are faked by registering
 * activities and intent filters in Robolectric's package manager through install. Started
 * activities are read from the shadow application's queue of started intents. Each test clears any
 * earlier playback and launches the main screen; playASong binds the service, gives every media
 * source 180 s, and taps the first song shown on the dashboard.
 */
package com.galmevel.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.activities.SearchSongActivity;
import com.galmevel.musica.fragments2.SettingsFragment;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.manager.MusicPlayerService;
import com.galmevel.musica.manager.PlaylistStore;
import com.galmevel.musica.models.Song;
import com.google.android.gms.ads.AdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

import server.CatalogueServer;

/** Settings, share and ads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsShareAdsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer server;
    private KSBaseActivity main;

    @Before
    public void start() throws Exception {
        server = AppDriver.startServer();
        // The player is shared across tests, so playback left by an earlier test is cleared before
        // the launch.
        MusicPlaybackManager.getInstance().stopPlayback(app, true, true);
        main = AppDriver.launchMain();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void themeThreeRestartsTheMainScreenInThemeThreeAndKeepsItAfterARestart() throws Exception {
        // The first launch uses the default primary colour.
        assertEquals(color(R.color.colorPrimary), toolbarColor(main));
        pick(openThemeChooser(), 3);
        // Picking a theme finishes the current screen and queues a new start of KSBaseActivity.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(KSBaseActivity.class.getName(), restart.getComponent().getClassName());
        KSBaseActivity again = Robolectric.buildActivity(KSBaseActivity.class, restart).setup().visible().get();
        assertEquals(color(R.color.theme3_primary), toolbarColor(again));
        // A separate fresh launch shows the same theme, so the choice has been stored.
        assertEquals(color(R.color.theme3_primary), toolbarColor(AppDriver.launchMain()));
    }

    @Test
    public void theChooserOffersThemesOneToTenAndOnlyThoseAreStored() throws Exception {
        AlertDialog chooser = openThemeChooser();
        // The chooser lists exactly ten themes.
        assertEquals(10, chooser.getListView().getCount());
        pick(chooser, 10);
        assertEquals(10, storedTheme());
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Values outside 1 to 10, here 0 and 11, leave the stored theme as it was.
        settings.applyTheme(0);
        settings.applyTheme(11);
        assertEquals(10, storedTheme());
    }

    @Test
    public void feedbackTimerAndEqualizerRowsOpenTheirScreensOrTheNoEqualizerToast() throws Exception {
        View settings = openSection(5);
        click(settings, R.id.relativeLayoutSetEQ);
        // With no app handling the effect panel action, the row only shows this toast.
        assertEquals("មិនមាន Equalizer", ShadowToast.getTextOfLatestToast());
        click(settings, R.id.relativeLayoutFeedback);
        // Feedback starts a chooser; the mail intent is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart().trim());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(settings, R.id.relativeLayoutSetTimer);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.spinnerHour) != null);

        // Registers an app that answers the effect control panel action.
        install("com.example.equalizer", AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, null);
        // Plays first so that there is a player whose audio session the panel intent can carry;
        // the section is then reopened, because playASong switched to the dashboard.
        playASong();
        settings = openSection(5);
        click(settings, R.id.relativeLayoutSetEQ);
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(MusicPlaybackManager.getInstance().getMediaPlayer().getAudioSessionId(),
                panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    @Test
    public void facebookOpensTheAppWhenInstalledElseTheWebAndRateTheStoreElseTheWeb() throws Exception {
        View settings = openSection(5);
        click(settings, R.id.relativeLayoutLikeFb);
        // Without the app's package installed, the web page address is opened.
        assertEquals("https://www.facebook.com/123456789012345", shadowOf(app).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        click(settings, R.id.relativeLayoutLikeFb);
        assertEquals("fb://page/123456789012345", shadowOf(app).getNextStartedActivity().getDataString());

        // With activity checking on, starting an intent that nothing resolves throws, so the rate
        // row falls back to the web link until a market handler exists.
        shadowOf(app).checkActivities(true); // the phone has a browser and no store app yet
        install("com.example.browser", Intent.ACTION_VIEW, null, "http", "https");
        click(settings, R.id.relativeLayoutRate);
        assertEquals("http://play.google.com/store/apps/details?id=com.galmevel.musica",
                shadowOf(app).getNextStartedActivity().getDataString());
        install("com.example.store", Intent.ACTION_VIEW, null, "market");
        click(settings, R.id.relativeLayoutRate);
        assertEquals("market://details?id=com.galmevel.musica", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theCurrentSongsLinkIsCopiedAndSentToMessenger() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no current song, copy and share change nothing: the clipboard stays empty, no
        // activity starts and the screen stays open.
        PlaylistStore.currentSong = null; // before any song has played, both leave the app as it is
        menu(R.id.copyLink);
        menu(R.id.shareMessenger);
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());

        Song song = playASong();
        menu(R.id.copyLink);
        // The copied text is the song's URL.
        assertEquals(song.getSongUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // With activity checking on, a share with no handler shows the not-installed toast.
        shadowOf(app).checkActivities(true); // no Messenger on the phone yet
        menu(R.id.shareMessenger);
        assertEquals("Messenger is not installed", ShadowToast.getTextOfLatestToast());
        // A handler for plain-text SEND in the messenger package makes the share target that
        // package.
        install("com.facebook.orca", Intent.ACTION_SEND, "text/plain");
        menu(R.id.shareMessenger);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals(song.getSongUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theBannerLoadsAndFivePausesShowOneInterstitial() throws Exception {
        // The banner shows the ad SDK's test ad text.
        assertEquals("Test Ad\n", AppDriver.visibleText(main.findViewById(R.id.adViewBannerAll)));
        playASong();
        // Five pauses open exactly one interstitial.
        assertEquals(1, pauses(main, 5));
    }

    @Test
    public void everyFifthPauseCountsOnWhateverScreenItIsMade() throws Exception {
        playASong();
        int before = 0;
        // Pauses until an ad opens; the assertion fails if five pauses pass without one.
        while (pauses(main, 1) == 0) {
            assertTrue(++before < 5);
        }
        // The next three pauses open nothing. The fourth, made on the search screen below, opens
        // nothing either, and the fifth opens an ad, so the count carries across screens.
        assertEquals(0, pauses(main, 3));
        Intent search = new Intent(main, SearchSongActivity.class).putExtra("q", "Moon");
        Activity other = Robolectric.buildActivity(SearchSongActivity.class, search).setup().visible().get();
        AppDriver.idle();
        assertEquals("Test Ad\n", AppDriver.visibleText(other.findViewById(R.id.adViewBannerAll)));
        assertEquals(0, pauses(other, 1));
        assertEquals(1, pauses(other, 1));
    }

    private Song playASong() throws Exception {
        // A 180 s duration keeps the song playing through the test's steps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
                Robolectric.buildService(MusicPlayerService.class).create().get().onBind(null));
        View dashboard = openSection(0);
        // Waits until the dashboard shows a song title.
        AppDriver.waitFor(() -> find(dashboard, v -> v.getId() == R.id.inflate_allsong_textsongname && v.isShown()) != null);
        View row = find(dashboard, v -> v.getId() == R.id.inflate_allsong_textsongname && v.isShown());
        // Climbs from the title to the first ancestor with a click listener, which is the row that
        // starts playback.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Waits until the player exists and reports playing.
        AppDriver.waitFor(() -> MusicPlaybackManager.getInstance().getMediaPlayer() != null
                && MusicPlaybackManager.getInstance().getMediaPlayer().isPlaying());
        return MusicPlaybackManager.getInstance().getCurrentSong();
    }

    /** Pauses with the panel's play button n times (resuming in between); returns how many ads opened. */
    private int pauses(Activity screen, int n) {
        // Drains the queue of started intents so that only starts caused by these pauses are
        // counted.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        int ads = 0;
        for (int i = 0; i < n; i++) {
            // Resumes first if already paused, so the next click is always a pause.
            if (MusicPlaybackManager.getInstance().isPaused()) {
                click(screen.getWindow().getDecorView(), R.id.bottombar_play);
            }
            click(screen.getWindow().getDecorView(), R.id.bottombar_play);
            assertTrue(MusicPlaybackManager.getInstance().isPaused());
            Intent started = shadowOf(app).getNextStartedActivity();
            // Only starts of the ad activity count.
            if (started != null && started.getComponent().getClassName().equals(AdActivity.class.getName())) {
                ads++;
            }
        }
        return ads;
    }

    private void menu(int itemId) {
        click(main.getWindow().getDecorView(), R.id.bottombar_moreicon);
        // The popup's content holds a ListView whose items are MenuItems.
        ListView list = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks each entry whose item id matches; the row view passed is null.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        AppDriver.idle();
    }

    /**
     * Clicks a drawer entry by adapter position (0 is the dashboard and 5 is Settings) and returns
     * the content frame.
     */
    private View openSection(int position) {
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the frames that lay the section out
        return main.findViewById(R.id.content_frame);
    }

    private AlertDialog openThemeChooser() {
        click(openSection(5), R.id.relativeLayoutChooseTheme);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog chooser, int theme) {
        // Themes 1 to 10 sit at positions 0 to 9, so theme 3 is position 2.
        chooser.getListView().performItemClick(null, theme - 1, theme - 1);
        AppDriver.idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    /**
     * Fakes an installed app: an activity named after the package, with a filter for the action,
     * the optional MIME type and the given schemes.
     */
    private void install(String pkg, String action, String type, String... schemes) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts resolve only filters that include the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Searches depth-first, parents before children, and returns the first view that matches or
     * null.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int storedTheme() {
        // Reads the stored theme, which is 0 when none has been saved.
        return app.getSharedPreferences("VALUES", Context.MODE_PRIVATE).getInt("THEME", 0);
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    private static int toolbarColor(Activity screen) {
        // Requires the toolbar background to be a plain colour drawable.
        return ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
    }
}
