/*
 * Static helper that writes one log line describing an intent: its action, component, data, flags
 * in hex and extras, after the caller's label.
 */
package com.welviren.library;

import android.content.Intent;
import android.util.Log;

public class UpdaterIntentLog {
    private UpdaterIntentLog() {}

    public static void log(String where, Intent intent) {
        Log.i("UpdaterIntentLog", where + ": action=" + intent.getAction() + " component=" + intent.getComponent()
                + " data=" + intent.getData() + " flags=0x" + Integer.toHexString(intent.getFlags())
                + " extras=" + intent.getExtras());
    }
}
