package com.welviren.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README), outside the default test run: does what Android does when the app is
 * launched, then prints the screen's text and the service's notification.
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    /**
     * Asserts nothing; it fails only if launching throws or no foreground notification was posted.
     */
    @Test
    public void start() {
        startApp(false);
        // The notification the service passed to startForeground.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Screen: " + screenText());
        System.out.println("Notification [" + notification.getChannelId() + "]: "
                + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
                + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
