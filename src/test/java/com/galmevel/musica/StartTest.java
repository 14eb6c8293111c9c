/*
 * Checks both outcomes of starting the app: with permissions granted, the main screen lists the
 * bundled catalogue with no server running; with a permission denied, the splash finishes with a
 * toast and starts no other activity.
 */
package com.galmevel.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galmevel.musica.activities.KSBaseActivity;
import com.galmevel.musica.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app starts from its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** No server here: the first run's catalogue is the bundled one (the sync is SyncTest's). */
    @Test
    public void grantedPermissionsOpenTheMainScreenWithTheBundledSongs() throws Exception {
        KSBaseActivity main = AppDriver.launchMain();
        // A title from the bundled catalogue, which proves the copy happened without any network.
        AppDriver.waitFor(() -> AppDriver.listed(main, "Moonlit Temple"));
    }

    @Test
    public void aDeniedPermissionClosesTheSplashWithItsToast() throws Exception {
        // false is the denied-permission case, as the assertions that follow show.
        SplashActivity splash = AppDriver.launchSplash(false);
        assertTrue(splash.isFinishing());
        assertEquals("Please grant the requested permissions.", ShadowToast.getTextOfLatestToast());
        // Nothing further is launched after the denial.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
