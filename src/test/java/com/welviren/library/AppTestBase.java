/*
 * startApp builds MainActivity, takes the start request the activity made, and creates and starts
 * InstallerService from that exact intent. Tests therefore see the service as it was launched. The
 * other helpers read the screen text and check that the package installer was opened on a given
 * APK. stopApp destroys the service and resets the library and Globals statics.
 */
package com.welviren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Starts the app as Android does, and clears the static state that outlives a test. */
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> mainActivity;
    protected ServiceController<InstallerService> service;

    /** Launches MainActivity, then creates the InstallerService it asked to start. */
    protected void startApp(boolean deviceOwner) {
        if (deviceOwner) {
            becomeDeviceOwner();
        }
        // setup runs create, start and resume, so onCreate has already requested the service by
        // the next line.
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // Create, then startCommand with flags 0 and start id 1, the sequence the system runs for
        // a started service.
        service = Robolectric.buildService(InstallerService.class, started).create().startCommand(0, 1);
    }

    protected void becomeDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, MyDeviceAdminReceiver.class));
    }

    protected String screenText() {
        return ((TextView) ((ViewGroup) mainActivity.get().findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    protected void assertInstallerStartedOn(String apkFileName) {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK must be offered through the FileProvider content URI under its downloads path,
        // not as a file path.
        assertEquals("content://com.elnenex.androidupdater.provider/downloads/" + apkFileName, installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @After
    public void stopApp() {
        // service is null when a test never called startApp.
        if (service != null) {
            service.destroy();
        }
        // Both keep the first test's Application (its files dirs) in a static; a process has only one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Globals fields are static and outlive the test; zeroing the ids and clearing the flags
        // gives the next test a fresh start.
        Globals.playerDownloadId = 0L;
        Globals.managerDownloadId = 0L;
        Globals.updaterDownloadId = 0L;
        Globals.updateRunning = false;
        Globals.isDeviceOwner = false;
    }
}
