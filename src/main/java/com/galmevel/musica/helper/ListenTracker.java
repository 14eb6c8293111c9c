package com.galmevel.musica.helper;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;

import com.galmevel.musica.ApplicationKSPlayer;
import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.models.Song;

import io.realm.Realm;

/**
 * Static helpers of the player screens: main-thread posting, button tint, theme, time text and the
 * local listen count.
 */
public class ListenTracker {

    /**
     * Theme 1 is the first entry; theme 0 (nothing chosen) keeps the manifest theme.
     */
    private static final int[] THEMES = {R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3,
            R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7,
            R.style.AppTheme8, R.style.AppTheme9, R.style.AppTheme10};

    /**
     * Runs the task on the main thread, whatever thread posts it.
     */
    public static void run(Runnable task) {
        // The task is always posted, never run inline, so even a post from the main thread runs on
        // a later pass of the loop.
        ApplicationKSPlayer.mainHandler.post(task);
    }

    /**
     * A selected button takes the theme's accent colour; an unselected one its own colours.
     */
    public static void tintButton(Context context, ImageView button, boolean selected) {
        if (selected) {
            TypedValue typedValue = new TypedValue();
            // With resolveRefs true, data holds the final colour value; this assumes the theme
            // defines colorAccent.
            context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            button.setColorFilter(typedValue.data);
        } else {
            button.clearColorFilter();
        }
    }

    /**
     * Must run before the activity sets its content view.
     */
    public static void applyTheme(Activity activity, int themeIndex) {
        // An index outside 1 to THEMES.length leaves the theme unchanged; for example, 3 applies
        // AppTheme3.
        if (themeIndex >= 1 && themeIndex <= THEMES.length) {
            activity.setTheme(THEMES[themeIndex - 1]);
        }
    }

    /**
     * Whole seconds as minutes and seconds, the way the position beside it is shown: 125 gives
     * "2:05".
     */
    public static String formatDuration(long seconds) {
        // There is no hour field, so 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Records a listen of the song: its play count (rate_count) goes up by one. An id with no song
     * is ignored.
     */
    public static void track(long songId) {
        final Song song = MusicRepository.getSongById((int) songId);
        if (song != null) {
            Realm realm = MusicRepository.getRealm();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    // The count is changed inside the transaction, because Realm accepts writes to
                    // managed objects only there.
                    song.setPlayCount(song.realmGet$rate_count() + 1);
                }
            });
            // executeTransaction returns only after the write is done, so the realm can be closed
            // here.
            MusicRepository.closeRealm();
        }
    }
}
