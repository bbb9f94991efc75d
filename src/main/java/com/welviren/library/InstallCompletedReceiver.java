/*
 * Logs the outcome of a package-installer session: the file name its status intent carries, the
 * status code (0 on success) and the system's message.
 */
package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

public class InstallCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("INSTALLER", "INSTALL COMPLETED " + intent.getStringExtra("apkFileName")
                + " status=" + intent.getExtras().get(PackageInstaller.EXTRA_STATUS)
                + " message=" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
