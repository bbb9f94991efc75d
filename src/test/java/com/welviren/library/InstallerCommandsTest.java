/*
 * Drives InstallerService through its command broadcasts and system events, then checks what they
 * leave behind: the URL of each download request, the screen text, installer prompts, saved
 * configuration and install sessions. Commands go through LocalBroadcastManager as in-process
 * callers send them. System events go through the application's sendBroadcast. Tests that pass
 * true to startApp run as device owner, which the owner-only commands need.
 */
package com.welviren.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class InstallerCommandsTest extends AppTestBase {
    private static final String PLAYER = "com.elnenex.player";
    private static final String MANAGER = "com.elnenex.device_manager";
    /**
     * Every expected download URL starts with this base, then a per-app path and a version.
     */
    private static final String BUCKET = "https://apk-bucket.example/";

    /** Sends a command as an in-process caller does, and lets it run. */
    private void send(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come in key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Local broadcasts are delivered on the main looper, so no receiver has run until it is
        // idled.
        shadowMainLooper().idle();
    }

    private DownloadManager downloads() {
        return app.getSystemService(DownloadManager.class);
    }

    /** The URL of the last download request, or null when there is none. */
    private String lastDownload() {
        int count = shadowOf(downloads()).getRequestCount();
        // The newest request sits at index count - 1; with three requests that is index 2.
        return count == 0 ? null : shadowOf(shadowOf(downloads()).getRequest(count - 1)).getUri().toString();
    }

    private void downloaded(String apkFileName) throws IOException {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The external downloads folder may not exist yet in a fresh test.
        dir.mkdirs();
        // The file's presence is what the install path checks for.
        try (FileOutputStream out = new FileOutputStream(new File(dir, apkFileName))) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
    }

    private void installed(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        // Registering the package lets the service read its installed versionName.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Properties config() throws IOException {
        Properties props = new Properties();
        // The service's saved settings live in config.txt under the app's files dir, in Properties
        // format.
        try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "config.txt"))) {
            props.load(in);
        }
        return props;
    }

    // ------------------ Commands ------------------

    @Test
    public void installAppsDownloadsTheManagerFirst() {
        startApp(false);
        // The player is already installed, yet the first request is for the manager.
        installed(PLAYER, "1.0.0");
        send(Globals.ACTION_INSTALL_APPS);
        assertEquals(BUCKET + "manager/default/1.0.0.apk", lastDownload());
    }

    @Test
    public void installPlayerDownloadsTheDefaultVersionThenPromptsForTheFile() throws IOException {
        startApp(false);
        send(Globals.ACTION_INSTALL_PLAYER);
        // The URL is base + "player/" + default version + ".apk".
        assertEquals(BUCKET + "player/1.0.0.apk", lastDownload());
        assertEquals("Installing " + PLAYER + "...", screenText());

        downloaded("player.apk");
        // The same command once player.apk exists makes no new download and opens the installer on
        // the file.
        send(Globals.ACTION_INSTALL_PLAYER);
        assertInstallerStartedOn("player.apk");
    }

    @Test
    public void installManagerDownloadsFromTheDefaultVendor() {
        startApp(false);
        send(Globals.ACTION_INSTALL_MANAGER);
        assertEquals(BUCKET + "manager/default/1.0.0.apk", lastDownload());
        assertEquals("Installing " + MANAGER + "...", screenText());
    }

    @Test
    public void installCommandsLeaveAnInstalledAppAloneUnlessAskedToUpdate() {
        startApp(false);
        installed(PLAYER, "1.0.0");
        send(Globals.ACTION_INSTALL_PLAYER);
        // With 1.0.0 installed and no update flag, no request is made at all.
        assertNull(lastDownload());

        // send only carries String extras, so the boolean update flag is put by hand.
        Intent update = new Intent(Globals.ACTION_INSTALL_PLAYER).putExtra("update", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(update);
        shadowMainLooper().idle();
        assertEquals(BUCKET + "player/1.0.0.apk", lastDownload());
    }

    @Test
    public void updatePlayerDownloadsOnlyANewerVersion() {
        startApp(true);
        installed(PLAYER, "1.2.0");
        // Against installed 1.2.0: 1.1.9 is older, 1.2.0 is equal, 1.2 counts as not newer and an
        // empty version is rejected, so none of them downloads.
        send(Globals.ACTION_UPDATE_PLAYER, "version", "1.1.9");
        send(Globals.ACTION_UPDATE_PLAYER, "version", "1.2.0");
        send(Globals.ACTION_UPDATE_PLAYER, "version", "1.2");
        send(Globals.ACTION_UPDATE_PLAYER, "version", "");
        assertNull(lastDownload());

        send(Globals.ACTION_UPDATE_PLAYER, "version", "1.2.0.1");
        assertEquals(BUCKET + "player/1.2.0.1.apk", lastDownload());
        // 1.10.0 beats 1.2.0 because parts compare as numbers (10 > 2); compared as text it would
        // sort lower.
        send(Globals.ACTION_UPDATE_PLAYER, "version", "1.10.0");
        assertEquals(BUCKET + "player/1.10.0.apk", lastDownload());
    }

    @Test
    public void updateManagerDownloadsTheVendorsNewerVersion() {
        startApp(true);
        send(Globals.ACTION_UPDATE_MANAGER, "version", "2.0.0", "vendor", "acme");
        // The vendor becomes a path segment between manager/ and the version.
        assertEquals(BUCKET + "manager/acme/2.0.0.apk", lastDownload());

        // No vendor given and none saved: the default one.
        send(Globals.ACTION_UPDATE_MANAGER, "version", "2.0.1", "vendor", "");
        assertEquals(BUCKET + "manager/default/2.0.1.apk", lastDownload());
    }

    @Test
    public void installAndUpdateUpdaterDownloadTheUpdater() {
        startApp(true);
        send(Globals.ACTION_INSTALL_UPDATER);
        assertEquals(BUCKET + "updater/1.0.0.apk", lastDownload());

        // UPDATE_UPDATER downloads the given url as is rather than building one from a version.
        send(Globals.ACTION_UPDATE_UPDATER, "url", BUCKET + "updater/1.1.0.apk");
        assertEquals(BUCKET + "updater/1.1.0.apk", lastDownload());
        // The request is looked up by the stored updater id, and its file is saved as updater.apk.
        assertEquals("updater.apk", shadowOf(shadowOf(downloads()).getRequest(Globals.updaterDownloadId)).getDestination().getLastPathSegment());
    }

    @Test
    public void commandsForTheDeviceOwnerDoNothingOtherwise() {
        startApp(false);
        send(Globals.ACTION_UPDATE_PLAYER, "version", "9.0.0");
        send(Globals.ACTION_UPDATE_MANAGER, "version", "9.0.0", "vendor", "acme");
        send(Globals.ACTION_INSTALL_UPDATER);
        send(Globals.ACTION_UPDATE_UPDATER, "url", BUCKET + "updater/9.0.0.apk");
        // Without device ownership none of the four commands requests a download.
        assertNull(lastDownload());
    }

    @Test
    public void retrieveCredentialsAndChangeVendorKeepEachOthersKeys() throws IOException {
        startApp(true);
        send(Globals.ACTION_RETRIEVE_CREDENTIALS, "rpi_serial", "serial-1", "uuid", "uuid-1", "auth_hash", "hash-1");
        // CHANGE_VENDOR saves the vendor and downloads that vendor's manager at the given version.
        send(Globals.ACTION_CHANGE_VENDOR, "vendor", "acme", "version", "3.0.0");
        assertEquals(BUCKET + "manager/acme/3.0.0.apk", lastDownload());

        Properties config = config();
        assertEquals("serial-1", config.getProperty("rpi_serial"));
        assertEquals("uuid-1", config.getProperty("uuid"));
        assertEquals("hash-1", config.getProperty("auth_hash"));
        // All four keys survive together, so each command rewrites config.txt without dropping the
        // others.
        assertEquals("acme", config.getProperty("vendor"));

        // The saved vendor serves an update that names none.
        send(Globals.ACTION_UPDATE_MANAGER, "version", "3.1.0", "vendor", "");
        assertEquals(BUCKET + "manager/acme/3.1.0.apk", lastDownload());

        send(Globals.ACTION_RETRIEVE_CREDENTIALS, "rpi_serial", "serial-2", "uuid", "uuid-2", "auth_hash", "hash-2");
        // Fresh credentials overwrite the old ones and leave the saved vendor in place.
        assertEquals("acme", config().getProperty("vendor"));
        assertEquals("serial-2", config().getProperty("rpi_serial"));
    }

    @Test
    public void uninstallManagerUninstallsThenInstallsItAgain() {
        startApp(true);
        installed(MANAGER, "1.0.0");
        send(Globals.ACTION_UNINSTALL_MANAGER);
        // A recorded status receiver for the manager shows an uninstall was requested, after which
        // the default manager is fetched again.
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(MANAGER));
        assertEquals(BUCKET + "manager/default/1.0.0.apk", lastDownload());
    }

    // ------------------ Events ------------------

    @Test
    public void managerAddedGoesOnToThePlayer() {
        startApp(false);
        installed(MANAGER, "1.0.0");
        // A system broadcast with a package: URI reaches PackageAddedReceiver; with the manager
        // present, the next download is the player.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MANAGER)));
        shadowMainLooper().idle();
        assertEquals(BUCKET + "player/1.0.0.apk", lastDownload());
    }

    @Test
    public void finishedDownloadIsInstalledAndAFailedOneIsNot() throws IOException {
        startApp(false);
        send(Globals.ACTION_INSTALL_PLAYER);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) Globals.playerDownloadId);

        // Failed: no file, so nothing is installed and nothing is fetched again.
        app.sendBroadcast(complete);
        shadowMainLooper().idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // One request in total, the one the install command made.
        assertEquals(1, shadowOf(downloads()).getRequestCount());

        downloaded("player.apk");
        app.sendBroadcast(complete);
        shadowMainLooper().idle();
        assertInstallerStartedOn("player.apk");
    }

    @Test
    public void deviceOwnerInstallsSilentlyAndEachResultNamesItsOwnApk() throws Exception {
        startApp(true);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        downloaded("player.apk");
        // Both files exist up front, so each command can go straight to an install session.
        downloaded("updater.apk");

        send(Globals.ACTION_INSTALL_PLAYER);
        send(Globals.ACTION_INSTALL_UPDATER);
        assertNull(shadowOf(app).getNextStartedActivity());
        // As device owner no prompt is opened; each command gets its own installer session.
        assertEquals(2, installer.getAllSessions().size());

        // The system fills the result into each session's callback, as Robolectric's own helper does not.
        ShadowLog.clear();
        for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
            IntentSender statusReceiver = ReflectionHelpers.getField(
                    Shadow.extract(installer.openSession(session.getSessionId())), "statusReceiver");
            // STATUS_SUCCESS is 0, hence status=0 in the log lines below.
            statusReceiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        }
        shadowMainLooper().idle();
        String log = ShadowLog.getLogsForTag("INSTALLER").toString();
        // Each line names its own file, so each session's status intent carries the file name it
        // was created for.
        assertTrue(log, log.contains("INSTALL COMPLETED player.apk status=0"));
        assertTrue(log, log.contains("INSTALL COMPLETED updater.apk status=0"));
    }
}
