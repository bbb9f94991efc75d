/*
 * Tests the device commands that DeviceManagement runs on its own thread. It also tests the two
 * small activities that turn the screen on and that open the installer from a notification. run
 * hands a command to DeviceManagement and then joins its handler thread. Wake locks, keyguard
 * state and log lines are therefore in place before the asserts.
 */
package com.welviren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PowerAndScreensTest extends AppTestBase {

    /** Runs a command as a caller does and waits for DeviceManagement's thread to finish it. */
    private void run(String command) throws InterruptedException {
        DeviceManagement.runCommand(app, command);
        // The thread is read from DeviceManagement's private static field; null means there is
        // nothing to wait for.
        HandlerThread thread = ReflectionHelpers.getStaticField(DeviceManagement.class, "handlerThread");
        if (thread != null) {
            // join returns once the thread ends or after 5000 ms, whichever comes first.
            thread.join(5000);
        }
    }

    @Test
    public void powerOffHoldsAWakeLockAndLocksTheDevice() throws InterruptedException {
        becomeDeviceOwner();
        run("POWER_OFF");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void powerOnWakesTheScreenOnlyWhenItIsOff() throws InterruptedException {
        // The screen starts interactive, so POWER_ON has nothing to do.
        run("POWER_ON");
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        run("POWER_ON");
        Intent screenOn = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenOnActivity.class.getName(), screenOn.getComponent().getClassName());
        // Started from the application context rather than an activity, the screen-on activity
        // needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((screenOn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void rebootAsDeviceOwner() throws InterruptedException {
        becomeDeviceOwner();
        run("REBOOT");
        // Device owner is set first; the first DeviceManagement log entry confirms the reboot path
        // ran.
        assertEquals("Device is rebooting.", ShadowLog.getLogsForTag("DeviceManagement").get(0).msg);
    }

    @Test
    public void unknownCommandDoesNothing() throws InterruptedException {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // SLEEP matches no command: even with the screen off, no activity or wake lock follows.
        run("SLEEP");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals("Unknown command: SLEEP", ShadowLog.getLogsForTag("DeviceManagement").get(0).msg);
    }

    @Test
    public void screenOnActivityClosesAfterOneSecond() {
        ActivityController<ScreenOnActivity> screen = Robolectric.buildActivity(ScreenOnActivity.class).setup();
        // At 900 ms the activity is still open; 100 ms more reaches 1000 ms and it finishes.
        shadowMainLooper().idleFor(Duration.ofMillis(900));
        assertFalse(screen.get().isFinishing());
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void notificationInstallActivityOpensTheInstallerOnTheApkAndCloses() {
        ActivityController<NotificationInstallActivity> named = Robolectric.buildActivity(NotificationInstallActivity.class,
                new Intent(app, NotificationInstallActivity.class).putExtra("apk_file_name", "manager.apk")).setup();
        assertInstallerStartedOn("manager.apk");
        assertTrue(named.get().isFinishing());
        // Opening the prompt also sets Globals.playerPromptInstallRunning.
        assertTrue(Globals.playerPromptInstallRunning);

        // Without an apk_file_name extra the activity falls back to player.apk.
        Robolectric.buildActivity(NotificationInstallActivity.class).setup();
        assertInstallerStartedOn("player.apk");
    }
}
