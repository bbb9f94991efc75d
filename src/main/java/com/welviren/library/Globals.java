/*
 * Holds process-wide settings and mutable flags that the installer service, its receivers and the
 * helpers all read and write. initGlobalValues must run before any package or URL field is read,
 * because those fields stay null until it copies them from the app's manifest meta-data. The
 * download id fields are written when a download is enqueued. The Boolean flags are plain static
 * fields with no synchronization.
 */
package com.welviren.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Objects;

public class Globals {
    public static String PLAYER_PACKAGE;
    public static String PLAYER_URL;
    public static String PLAYER_DEFAULT_VERSION;
    public static String MANAGER_DEFAULT_VERSION;
    public static String MANAGER_PACKAGE;
    public static String MANAGER_URL;
    public static String UPDATER_PACKAGE;
    /**
     * Each download id starts at 0 and is overwritten by InstallerService.downloadAPK with the id
     * that DownloadManager.enqueue returns, one field per APK file name.
     */
    public static Long playerDownloadId = 0L;
    public static Long managerDownloadId = 0L;
    public static Long updaterDownloadId = 0L;
    public static Boolean updateRunning = false;
    /**
     * Refreshed in InstallerService.onCreate; LocalBroadcastReceiver runs its update and updater
     * actions only while this is true.
     */
    public static Boolean isDeviceOwner = false;
    public static Boolean vendorChange = false;
    public static Boolean playerInstallNotificationAlive = false;
    public static Boolean playerPromptInstallRunning = false;
    /**
     * These file names are used both as names inside the app's external Downloads directory and as
     * keys that tell which APK a request or download id belongs to.
     */
    public static final String MANAGER_FILE_NAME = "manager.apk";
    public static final String PLAYER_FILE_NAME = "player.apk";
    public static final String UPDATER_FILE_NAME = "updater.apk";
    /**
     * A java.util.Properties file in internal storage that holds the vendor and the polling
     * credentials written by InstallationUtils.
     */
    public static final String CONFIG_FILE_NAME = "config.txt";
    public static final String TWIN_POLLING_URL = "https://api.signage-service.example/app/device";

    public static final String  ACTION_INSTALL_PLAYER = "com.welviren.action.INSTALL_APK";
    public static final String  ACTION_UPDATE_PLAYER = "com.welviren.action.UPDATE_APK";
    public static final String  ACTION_INSTALL_MANAGER = "com.welviren.action.MANAGER_APK";
    public static final String  ACTION_UPDATE_MANAGER = "com.welviren.action.UPDATE_MANAGER";
    public static final String  ACTION_INSTALL_UPDATER = "com.welviren.action.UPDATER_APK";
    public static final String  ACTION_UPDATE_UPDATER = "com.welviren.action.UPDATE_UPDATER";
    public static final String  ACTION_INSTALL_APPS = "com.welviren.action.INSTALL_APPS";
    public static final String  ACTION_RETRIEVE_CREDENTIALS = "com.welviren.action.RETRIEVE_CREDENTIALS";
    public static final String  ACTION_CHANGE_VENDOR = "com.welviren.action.CHANGE_VENDOR";
    public static final String  ACTION_UNINSTALL_MANAGER = "com.welviren.action.UNINSTALL_MANAGER";


    public static void initGlobalValues(Context context) {
        try {
            // GET_META_DATA is required, otherwise app.metaData is null; looking up the app's own
            // package should not fail, so NameNotFoundException is rethrown unchecked.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaDataBundle = app.metaData;
            // Bundle.getString returns null for a missing key, so an absent meta-data entry leaves
            // the matching field null.
            Globals.PLAYER_PACKAGE = metaDataBundle.getString("__player_package__");
            Globals.PLAYER_URL = metaDataBundle.getString("__player_url__");
            Globals.PLAYER_DEFAULT_VERSION = metaDataBundle.getString("__player_default_version__");
            Globals.MANAGER_PACKAGE = metaDataBundle.getString("__manager_package__");
            Globals.MANAGER_URL = metaDataBundle.getString("__manager_url__");
            Globals.MANAGER_DEFAULT_VERSION = metaDataBundle.getString("__manager_default_version__");
            // Only an exact match of the player package against the first literal selects the
            // first updater package; any other value, null included, selects the second.
            Globals.UPDATER_PACKAGE = Objects.equals(PLAYER_PACKAGE, "com.dsplayer.android") ? "com.welviren.androidupdater" : "com.elnenex.androidupdater";
        } catch (PackageManager.NameNotFoundException e) {
          throw new RuntimeException(e);
        }
    }
}
