/*
 * A brief, empty activity that wakes the screen, shows over or dismisses the lock screen, then
 * finishes after about one second. onCreate marks the window to show when locked and turn the
 * screen on (API 27+), asks KeyguardManager to dismiss a locked keyguard, and posts a delayed
 * finish that reaches the activity through a WeakReference. onDestroy removes that callback if the
 * activity ends first.
 */
package com.welviren.library;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;

public class ScreenOnActivity extends Activity {
    /**
     * Handler() with no Looper argument binds to the creating thread's Looper, which is the main
     * thread here.
     */
    private final Handler handler = new Handler();
    private Runnable finishRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdaterIntentLog.log("ScreenOnActivity.onCreate", getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Modern API for Android 8.1+
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            keyguardManager.requestDismissKeyguard(this, null);
        }

        setContentView(new View(this));

        WeakReference<ScreenOnActivity> weakActivity = new WeakReference<>(this);
        finishRunnable = () -> {
            ScreenOnActivity a = weakActivity.get();
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        };
        handler.postDelayed(finishRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null && finishRunnable != null) {
            handler.removeCallbacks(finishRunnable);
        }
        super.onDestroy();
    }
}
