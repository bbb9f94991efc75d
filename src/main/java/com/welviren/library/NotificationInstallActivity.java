/*
 * A short-lived activity, opened to install a downloaded APK, that hands the file to the system
 * package installer and then closes. It takes the file name from the intent, clears the
 * install-notification flag, and marks an install prompt as running in Globals. It then wraps the
 * file in a FileProvider content URI and starts an ACTION_VIEW intent for it.
 */
package com.welviren.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class NotificationInstallActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdaterIntentLog.log("NotificationInstallActivity.onCreate", getIntent());

        // Falls back to the player's APK when the extra is missing or empty.
        String apkFileName = getIntent().getStringExtra("apk_file_name");
        if (apkFileName == null || apkFileName.isEmpty()) apkFileName = Globals.PLAYER_FILE_NAME;

        Globals.playerInstallNotificationAlive = false;
        Globals.playerPromptInstallRunning = true;

        // The file must sit in the app's external Downloads directory, and that path must be
        // covered by the package-name-plus-".provider" FileProvider configuration; otherwise
        // getUriForFile throws IllegalArgumentException.
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        Uri apkUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".provider",
                apkFile
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI even though the file is private
        // to this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        UpdaterIntentLog.log("NotificationInstallActivity.startPackageInstaller", intent);
        startActivity(intent);

        finish(); // Închide activity-ul după pornirea intentului
    }
}
