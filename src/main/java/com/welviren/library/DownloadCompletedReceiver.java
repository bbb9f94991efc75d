/*
 * Turns a finished system download into an install command. The service hands itself in through
 * setInstallerService, and until then every broadcast is ignored. The download id picks the
 * command and the file name. If that file exists in the service's downloads folder, the command is
 * re-sent as a local broadcast marked as an update.
 */
package com.welviren.library;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class DownloadCompletedReceiver extends BroadcastReceiver {

    private InstallerService installerService;

    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(installerService == null){
          return;
        }

        // A broadcast without the id yields -1. Ids are compared in the order player, manager,
        // updater, so an id stored under more than one name goes to the first match.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        String action;
        String apkFileName;
        if (downloadId == Globals.playerDownloadId) {
            action = Globals.ACTION_INSTALL_PLAYER;
            apkFileName = Globals.PLAYER_FILE_NAME;
        } else if (downloadId == Globals.managerDownloadId) {
            action = Globals.ACTION_INSTALL_MANAGER;
            apkFileName = Globals.MANAGER_FILE_NAME;
        } else if (downloadId == Globals.updaterDownloadId) {
            action = Globals.ACTION_INSTALL_UPDATER;
            apkFileName = Globals.UPDATER_FILE_NAME;
        } else {
            return;
        }

        // A failed download leaves no file: nothing is installed and nothing is retried.
        File apkFile = new File(installerService.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        if (apkFile.exists()) {
            Intent installIntent = new Intent(action);
            // The update flag makes the command act even when the app is already installed.
            installIntent.putExtra("update", true);
            LocalBroadcastManager.getInstance(installerService).sendBroadcast(installIntent);
        }
    }
}
