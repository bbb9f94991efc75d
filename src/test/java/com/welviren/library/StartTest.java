/*
 * Checks one cold launch: Globals hold their configured values, the screen shows the app name, and
 * InstallerService runs with its foreground notification.
 */
package com.welviren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launchLoadsGlobalsShowsScreenAndRunsServiceWithItsNotification() {
        startApp(false);

        // MainActivity.onCreate calls Globals.initGlobalValues before these are read.
        assertEquals("com.elnenex.player", Globals.PLAYER_PACKAGE);
        assertEquals("https://apk-bucket.example/manager/", Globals.MANAGER_URL);
        assertEquals("1.0.0", Globals.MANAGER_DEFAULT_VERSION);
        assertEquals("Android Updater", screenText());
        assertTrue(InstallerService.isRunning);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // startForegroundService obliges the service to post this notification through
        // startForeground.
        assertEquals("InstallerModuleChannel", notification.getChannelId());
        assertEquals("App Service", notification.extras.getString(Notification.EXTRA_TITLE));

        // A second launch does not start the running service again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
