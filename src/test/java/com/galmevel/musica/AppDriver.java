package com.galmevel.musica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.activities.SplashActivity;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.models.Constant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

import server.CatalogueServer;

/** Drives the app the way a user and the phone do: start from the launcher, answer the permission request. */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts the stand-in catalogue server on this machine, at the address the app's setting names.
     * Stopping it also stops the app's player, as the end of the app's process would: this test's
     * screens stay on the app-wide EventBus, and if the next test stopped the player they would save
     * settings into its new Realm file before its first run, which then skips the bundled catalogue.
     */
    public static CatalogueServer startServer() throws Exception {
        CatalogueServer server = new CatalogueServer() {
            @Override
            public void stop() {
                super.stop();
                MusicPlaybackManager.getInstance().stopAndRelease(true, false);
            }
        };
        // The port comes from the app's base URL, so the app's requests reach this server.
        server.start(URI.create(new Constant().getBaseUrl()).getPort());
        return server;
    }

    /**
     * Launches the manifest's launcher activity and answers its permission request as the user would;
     * when granted, returns once the splash opens the main screen, so its first-run copy is complete.
     */
    public static SplashActivity launchSplash(boolean grantAll) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galmevel.musica");
        // The launcher activity is read from the manifest; the cast below expects it to be
        // SplashActivity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(cls, launch).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Taken off the queue, so the next started activity is the one the splash opens.
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        // A new int array is all zeros, which is PERMISSION_GRANTED; when not granting all, only
        // the last permission is denied.
        int[] results = new int[asked.length];
        if (!grantAll) {
            results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        }
        if (grantAll) {
            // The shadow package manager must agree with the result, or later permission checks
            // would still fail.
            shadowOf(splash.getApplication()).grantPermissions(asked);
        }
        // 1 is StoragePermissionHelper's request code.
        splash.onRequestPermissionsResult(1, asked, results);
        if (grantAll) {
            // Peeked rather than taken, so launchMain can still take the intent.
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        }
        return splash;
    }

    /** Starts the app and returns the main screen the splash opens, once it is shown. */
    public static KSBaseActivity launchMain() throws Exception {
        final SplashActivity splash = launchSplash(true);
        Intent next = shadowOf(splash).getNextStartedActivity();
        KSBaseActivity main = Robolectric.buildActivity(KSBaseActivity.class, next).setup().visible().get();
        idle();
        return main;
    }

    /**
     * Whether the section on screen shows the song (the player panel is left out: the app-wide
     * player may still hold a song an earlier test played).
     */
    public static boolean listed(Activity main, String title) {
        return visibleText(main.findViewById(R.id.content_frame)).contains(title);
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs what background work has posted back; the sleep lets that work carry on.
            idle();
            Thread.sleep(20);
        }
        // Runs anything posted by the step that made the condition true.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every shown TextView under the view, one a line. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false when the view or any of its ancestors is hidden, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
