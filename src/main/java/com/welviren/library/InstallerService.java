/*
 * Runs in the foreground and installs or updates the manager, player and updater APKs. onCreate
 * registers three receivers, each handed a reference to this service: a local one for the app's
 * custom actions, and two for the system package-added and download-complete broadcasts. onDestroy
 * unregisters all three. Requests reach handleInstallOrDownload or downloadAPK from
 * LocalBroadcastReceiver. An APK already in the external Downloads directory is installed,
 * silently through PackageInstaller when this app is device owner and through the system install
 * prompt otherwise. A missing APK is enqueued with DownloadManager, and its id is stored in
 * Globals.
 */
package com.welviren.library;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class InstallerService extends Service {

    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether a service instance
     * currently exists.
     */
    public static Boolean isRunning = false;
    private LocalBroadcastReceiver myLocalReceiver;
    private PackageAddedReceiver myPackageAddedReceiver;
    private DownloadCompletedReceiver myDownloadCompletedReceiver;
    /**
     * The foreground notification must use the same channel id that createNotificationChannel
     * registers.
     */
    private static final String CHANNEL_ID = "InstallerModuleChannel";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        adminComponent = new ComponentName(this, MyDeviceAdminReceiver.class);
        // Cached once per service creation for the receivers; handleInstallOrDownload asks
        // DevicePolicyManager again on each call instead.
        Globals.isDeviceOwner = InstallationUtils.isDeviceOwner(this);

        // Each receiver gets the service reference before it is registered, so it never handles a
        // broadcast with a null service.
        this.myLocalReceiver = new LocalBroadcastReceiver();
        this.myLocalReceiver.setInstallerService(this);
        this.myPackageAddedReceiver = new PackageAddedReceiver();
        this.myPackageAddedReceiver.setInstallerService(this);
        this.myDownloadCompletedReceiver = new DownloadCompletedReceiver();
        this.myDownloadCompletedReceiver.setInstallerService(this);

        IntentFilter intentFilter = new IntentFilter();

        // Add the intent actions you want to handle
        intentFilter.addAction(Globals.ACTION_INSTALL_PLAYER);
        intentFilter.addAction(Globals.ACTION_INSTALL_MANAGER);
        intentFilter.addAction(Globals.ACTION_INSTALL_UPDATER);
        intentFilter.addAction(Globals.ACTION_UPDATE_PLAYER);
        intentFilter.addAction(Globals.ACTION_UPDATE_MANAGER);
        intentFilter.addAction(Globals.ACTION_UPDATE_UPDATER);
        intentFilter.addAction(Globals.ACTION_INSTALL_APPS);
        intentFilter.addAction(Globals.ACTION_RETRIEVE_CREDENTIALS);
        intentFilter.addAction(Globals.ACTION_CHANGE_VENDOR);
        intentFilter.addAction(Globals.ACTION_UNINSTALL_MANAGER);

        IntentFilter intentPackageAddedFilter = new IntentFilter();
        intentPackageAddedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so without this scheme the
        // filter would match none of them.
        intentPackageAddedFilter.addDataScheme("package");
        // Register the BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(myLocalReceiver, intentFilter);
        // Package-added and download-complete broadcasts come from the system, so these receivers
        // are registered on the context rather than with LocalBroadcastManager.
        registerReceiver(myPackageAddedReceiver, intentPackageAddedFilter, RECEIVER_EXPORTED);
        registerReceiver(myDownloadCompletedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Unregister the BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocalReceiver);
        unregisterReceiver(myPackageAddedReceiver);
        unregisterReceiver(myDownloadCompletedReceiver);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The channel must exist before a notification is posted on it; registering an existing id
        // again just updates that channel.
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("App Service")
                .setContentText("Running in background")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // startForeground requires a non-zero notification id; 1 is reused on each start command,
        // so only one notification shows.
        startForeground(1, notification);

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;

    }

    /**
     * Handles at most one app per call, and the manager comes first. The player is considered only
     * once the manager is installed, so installing both takes two calls. The manager URL uses the
     * "default/" vendor path.
     */
    public void checkForAppInstallation() {
        try {
            if(!InstallationUtils.isAppInstalled(this,Globals.MANAGER_PACKAGE)) {
                handleInstallOrDownload(Globals.MANAGER_FILE_NAME, Globals.MANAGER_URL + "default/" + Globals.MANAGER_DEFAULT_VERSION + ".apk");
            } else if (!InstallationUtils.isAppInstalled(this,Globals.PLAYER_PACKAGE)) {
                    handleInstallOrDownload(Globals.PLAYER_FILE_NAME, Globals.PLAYER_URL + Globals.PLAYER_DEFAULT_VERSION + ".apk");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to install APK", Toast.LENGTH_SHORT).show();
        }
    }

    public void handleInstallOrDownload(String apkFileName, String downloadUrl) throws IOException {
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        // Called before the file check, so the installing notice fires on both the install and the
        // download paths, but only while the target app is not yet installed.
        handleAppInstalling(apkFileName);
        // An existing file is reused without being downloaded again; downloadAPK deletes any stale
        // copy before a new download.
        if (apkFile.exists()) {
            if(InstallationUtils.isDeviceOwner(this)){
               installOrUpdateApkSilently(apkFileName);
            } else {
                installThroughPrompt(apkFileName);
            }
        } else {
            // Only enqueues the download; nothing is installed during this call.
            downloadAPK(downloadUrl, apkFileName);
        }
    }

    /**
     * Only the player and manager file names trigger a notice; the updater file name never does.
     */
    private void handleAppInstalling(String apkFileName){
      if(Objects.equals(apkFileName, Globals.PLAYER_FILE_NAME) && !InstallationUtils.isAppInstalled(this,Globals.PLAYER_PACKAGE)) {
        MainActivity.showAppInstalling(Globals.PLAYER_PACKAGE);
      }else if(Objects.equals(apkFileName, Globals.MANAGER_FILE_NAME)  && !InstallationUtils.isAppInstalled(this,Globals.MANAGER_PACKAGE)) {
        MainActivity.showAppInstalling(Globals.MANAGER_PACKAGE);
      }
    }

    private void installOrUpdateApkSilently(String apkFileName) throws IOException {
        Log.i("INSTALLER","INSTALL OR UPDATE SILENTLY! "+apkFileName);

        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        // The session goes through create, open, write, fsync and commit, then is closed;
        // MODE_FULL_INSTALL replaces any existing install of the package.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        try (InputStream apkInputStream = new FileInputStream(apkFile);
             OutputStream sessionOutputStream = session.openWrite(apkFileName, 0, apkFile.length())) {

            // Copies the APK into the session in 64 KiB chunks until read returns -1.
            byte[] buffer = new byte[65536];
            int length;
            while ((length = apkInputStream.read(buffer)) != -1) {
                sessionOutputStream.write(buffer, 0, length);
            }
            // fsync flushes the written bytes to storage before the session is committed.
            session.fsync(sessionOutputStream);
        } catch (IOException e) {
            // Abandoning the session on a copy failure stops a half-written session from
            // lingering, and the exception then goes to the caller.
            session.abandon();
            throw e;
        }

        Intent intent = new Intent(this, InstallCompletedReceiver.class);
        intent.putExtra("apkFileName", apkFileName);
        // Using sessionId as the request code keeps a separate PendingIntent per session.
        // FLAG_MUTABLE lets PackageInstaller add its status extras. The result goes to
        // InstallCompletedReceiver along with the apkFileName extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, sessionId, intent, PendingIntent.FLAG_MUTABLE);

        session.commit(pendingIntent.getIntentSender());
        session.close();
    }

    private void installThroughPrompt(String apkFileName) {
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        // The authority is the package name plus ".provider", and it must match the FileProvider
        // authority declared for this app.
        Uri apkFileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service context, and the read grant lets
        // the installer open the content URI.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(installIntent);
    }


    public void downloadAPK(String url, String fileName) {
        Log.i("INSTALLER", "TIME TO DOWNLOAD " + url + " " + fileName);
        // Delete the existing APK file if it exists
        File existingApkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (existingApkFile.exists()) {
            // Removing the old file frees the destination name, so a stale APK is not installed in
            // place of the new download.
            existingApkFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading APK");
        request.setTitle(fileName);
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);

        // Remember the download id for the APK being fetched
        if (fileName.equals(Globals.PLAYER_FILE_NAME)) {
            Globals.playerDownloadId = downloadId;
        } else if (fileName.equals(Globals.MANAGER_FILE_NAME)) {
            Globals.managerDownloadId = downloadId;
        } else if (fileName.equals(Globals.UPDATER_FILE_NAME)) {
            Globals.updaterDownloadId = downloadId;
        }
        Toast.makeText(this, "Downloading APK...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uninstalls the manager, then asks for a reinstall through a local broadcast with
     * update=true.
     */
    public void uninstallManager() throws IOException {
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(Globals.MANAGER_PACKAGE); // Specify the package name of the app to be uninstalled
        // The session is created only to get a request code for the PendingIntent, and it is
        // abandoned right after the uninstall call.
        int sessionId = packageInstaller.createSession(params);
        // Uninstall the app
        Intent intent = new Intent(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, sessionId, intent, PendingIntent.FLAG_IMMUTABLE);
        // Uninstall completes asynchronously, so the reinstall broadcast below is sent without
        // waiting for it.
        packageInstaller.uninstall(Globals.MANAGER_PACKAGE, pendingIntent.getIntentSender());
        packageInstaller.abandonSession(sessionId);
        Intent updateManagerIntent = new Intent(Globals.ACTION_INSTALL_MANAGER);
        // update=true makes LocalBroadcastReceiver proceed even while the manager is still
        // reported as installed.
        updateManagerIntent.putExtra("update", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateManagerIntent);
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the persistent service notification silent.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Installer Module Service Channel",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

}
