/*
 * Launch screen: loads Globals, shows the app name, and starts InstallerService in the foreground
 * unless it is already running. The static text view lets other code report install progress while
 * the screen is up.
 */
package com.welviren.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    // The screen's text while it is up; null otherwise.
    private static TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.initGlobalValues(this);

        TextView textView = new TextView(this);
        textView.setText(R.string.app_name);
        setContentView(textView);
        statusView = textView;

        // A second launch finds the flag set and starts nothing.
        if (!InstallerService.isRunning) {
            startForegroundService(new Intent(this, InstallerService.class));
        }
    }

    @Override
    protected void onDestroy() {
        statusView = null;
        super.onDestroy();
    }

    /**
     * Does nothing when no screen is showing.
     */
    public static void showAppInstalling(String packageName) {
        if (statusView != null) {
            statusView.setText("Installing " + packageName + "...");
        }
    }
}
