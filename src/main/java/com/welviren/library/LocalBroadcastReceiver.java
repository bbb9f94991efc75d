/*
 * Dispatches the app's custom local broadcasts to InstallerService through one if-else chain keyed
 * on the intent action. Install actions call handleInstallOrDownload, and update actions compare
 * versions before calling downloadAPK. The credentials and vendor actions write the config file
 * through InstallationUtils. The update-player, update-manager, install-updater and update-updater
 * actions run only while Globals.isDeviceOwner is true. setInstallerService must be called first,
 * otherwise every broadcast is ignored.
 */
package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class LocalBroadcastReceiver extends BroadcastReceiver {

    private InstallerService installerService;

    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {

        if(installerService == null){
          return;
        }

        String action = intent.getAction();

        // Handle broadcast action for player app installation
        boolean shouldUpdate = intent.getBooleanExtra("update", false);
        // If the player is installed and update is false, this condition fails, and no later
        // branch matches the action, so the broadcast does nothing.
        if (Globals.ACTION_INSTALL_PLAYER.equals(action) && (!InstallationUtils.isAppInstalled(context, Globals.PLAYER_PACKAGE) || shouldUpdate)) {
            try {
                installerService.handleInstallOrDownload(Globals.PLAYER_FILE_NAME, Globals.PLAYER_URL + Globals.PLAYER_DEFAULT_VERSION + ".apk");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Handle broadcast action for manager app installation
        else if (Globals.ACTION_INSTALL_MANAGER.equals(action) && (!InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE) || shouldUpdate)) {
            try {
                // The installing notice is shown only for a first install, not for a forced
                // update.
                if (!InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE)) {
                    MainActivity.showAppInstalling(Globals.MANAGER_PACKAGE);
                }
                // Always uses the "default/" vendor path and the default version, whatever vendor
                // is saved.
                installerService.handleInstallOrDownload(Globals.MANAGER_FILE_NAME, Globals.MANAGER_URL + "default/" + Globals.MANAGER_DEFAULT_VERSION + ".apk");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (Globals.ACTION_UPDATE_PLAYER.equals(action)&& Globals.isDeviceOwner) {
            String newVersion = intent.getStringExtra("version");
            String[] newVersionParts = newVersion.split("\\.");
            String currentVersion = InstallationUtils.getAppVersionName(context,Globals.PLAYER_PACKAGE);
            // An empty version name means the lookup failed. Treating it as "1.0.0" means, for
            // example, that new "2.3" against current "1.0.0" returns true and triggers a
            // download.
            if(currentVersion.isEmpty()) {
                currentVersion = "1.0.0";
            }
            String[] currentVersionParts = currentVersion.split("\\.");
            if(!newVersion.isEmpty() && InstallationUtils.isNewVersion(currentVersionParts,newVersionParts)) {
                Globals.updateRunning = true;
                // Only downloads, overwriting any existing player.apk; this branch performs no
                // install.
                installerService.downloadAPK(Globals.PLAYER_URL + newVersion + ".apk", Globals.PLAYER_FILE_NAME);
            }
        }else if (Globals.ACTION_INSTALL_UPDATER.equals(action)&& Globals.isDeviceOwner) {
            try {
                installerService.handleInstallOrDownload(Globals.UPDATER_FILE_NAME, "https://apk-bucket.example/updater/1.0.0.apk");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (Globals.ACTION_UPDATE_MANAGER.equals(action)&& Globals.isDeviceOwner) {
            String newVersion = intent.getStringExtra("version");
            String vendor = intent.getStringExtra("vendor");
            // An empty vendor falls back to the saved vendor, which is "default" if none was
            // saved. Vendor "north" with version "3.1.0" gives MANAGER_URL + "north/3.1.0.apk".
            if (vendor.isEmpty()){
                vendor = InstallationUtils.retrieveVendor(context);
            }
            String[] newVersionParts = newVersion.split("\\.");
            String currentVersion = InstallationUtils.getAppVersionName(context,Globals.MANAGER_PACKAGE);
            if(currentVersion.isEmpty()) {
                currentVersion = "1.0.0";
            }
            String[] currentVersionParts = currentVersion.split("\\.");
            if(!newVersion.isEmpty() && InstallationUtils.isNewVersion(currentVersionParts,newVersionParts)) {
                Globals.updateRunning = true;
                installerService.downloadAPK(Globals.MANAGER_URL + vendor + "/" + newVersion + ".apk", Globals.MANAGER_FILE_NAME);
            }
        } else if (Globals.ACTION_UPDATE_UPDATER.equals(action)&& Globals.isDeviceOwner) {
            // The updater URL is used as given, with no version comparison.
            String newVersionUrl = intent.getStringExtra("url");

            Log.i("INSTALLER","UPDATE UPDATER INTENT "+newVersionUrl);

            installerService.downloadAPK(newVersionUrl, Globals.UPDATER_FILE_NAME);
        }else if (Globals.ACTION_INSTALL_APPS.equals(action)) {
            // Installs at most one missing app per broadcast, manager before player.
            installerService.checkForAppInstallation();
        } else if (Globals.ACTION_RETRIEVE_CREDENTIALS.equals(action)) {
            String rpi_serial = intent.getStringExtra("rpi_serial");
            String auth_hash = intent.getStringExtra("auth_hash");
            String uuid = intent.getStringExtra("uuid");
            // savePollingData takes uuid before auth_hash, which is the reverse of the order the
            // extras are read here.
            InstallationUtils.savePollingData(context,rpi_serial,uuid,auth_hash);
        }else if (Globals.ACTION_CHANGE_VENDOR.equals(action)) {
            String vendor = intent.getStringExtra("vendor");
            String version = intent.getStringExtra("version");
            // The vendor is saved first, so later manager updates with an empty vendor reuse it.
            // The download has no version check, so it can fetch the same or an older version.
            InstallationUtils.saveVendor(context, vendor);
            String manager_url = Globals.MANAGER_URL + vendor + "/"+ version + ".apk";
            installerService.downloadAPK(manager_url, Globals.MANAGER_FILE_NAME);
        }else if (Globals.ACTION_UNINSTALL_MANAGER.equals(action)) {
            try {
                installerService.uninstallManager();
            } catch (IOException e) {
                // Wrapping the IOException makes it propagate out of onReceive as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }
    }
}
