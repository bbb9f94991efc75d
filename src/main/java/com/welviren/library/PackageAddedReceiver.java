/*
 * Reacts to a newly added manager or player package by asking InstallerService to check what still
 * needs installing. Until the service is set through setInstallerService, broadcasts are ignored.
 */
package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageAddedReceiver extends BroadcastReceiver {

    private InstallerService installerService;

    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(installerService == null){
          return;
        }

        // Once the manager is installed, the player follows.
        String packageName = intent.getData().getSchemeSpecificPart();
        // The data URI has the form package:name, so its scheme-specific part is the package name.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                && (Globals.MANAGER_PACKAGE.equals(packageName) || Globals.PLAYER_PACKAGE.equals(packageName))) {
            installerService.checkForAppInstallation();
        }
    }
}
