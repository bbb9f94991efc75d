/*
 * Coordinates remote-debug requests from the player. It makes sure the HCA app is installed at the
 * requested version, sends it explicit enable or disable relay broadcasts, and reports results
 * back to the player. handleRequestEnable and handlePlayerStartupSync store the screen extras in
 * Globals, then either send a local install or update broadcast or send the enable relay directly.
 * handleRequestDisable sends the disable relay, waits, and asks InstallerService to uninstall HCA.
 * The pending screen extras stay in Globals until sendProcedureComplete or the startup relay path
 * clears them.
 */
package com.welviren.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shared logic for Remote Debugger relay (player → Signage Updater → Health Check relay).
 */
public final class RemoteDebugHelper {

    private static final String TAG = "RemoteDebugHelper";

    /** Health Check command receiver component and its relay actions. */
    public static final String HCA_COMMAND_RECEIVER = "com.ds.remote_debugger.service.CommandReceiver";
    /**
     * These action names must match what the HCA command receiver handles: enable starts the
     * relay, and disable stops it.
     */
    public static final String ACTION_HCA_ENABLE_RELAY = "com.ds.remote_debugger.ENABLE_NO_RESTART";
    public static final String ACTION_HCA_DISABLE_RELAY = "com.ds.remote_debugger.DISABLE_NO_RESTART";

    /**
     * Pause between {@code DISABLE_NO_RESTART} and HCA uninstall.
     */
    private static final int REMOTE_DEBUG_DISABLE_RELAY_TO_UNINSTALL_MS = 5000;

    /**
     * Not instantiable, because every member is static.
     */
    private RemoteDebugHelper() {
    }

    /**
     * Returns the trimmed version string, or null for empty or placeholder values
     * ("null", "undefined") so we can fall back to {@link Globals#HEALTH_CHECK_DEFAULT_VERSION}.
     */
    private static String normalizeRemoteDebugHcaVersion(String version) {
        if (version == null) {
            return null;
        }
        String v = version.trim();
        // Example: " undefined " is trimmed to "undefined" and returns null, which makes the
        // caller use the default version; " 1.2.3 " returns "1.2.3".
        if (v.isEmpty() || "null".equalsIgnoreCase(v) || "undefined".equalsIgnoreCase(v)) {
            return null;
        }
        return v;
    }

    /**
     * Semantic compare for installed vs requested HCA ({@code MAJOR.MINOR.PATCH} via {@link InstallationUtils#isNewVersion}).
     */
    private static boolean isRemoteDebugHcaSemverNewer(String currentVersionName, String tagName) {
        try {
            // Both strings are split on dots before comparing. If the compare throws
            // NumberFormatException the result is false, so callers skip the update and go on to
            // the enable relay with the installed version.
            return InstallationUtils.isNewVersion(
                    currentVersionName.split("\\."), tagName.split("\\."));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid HCA semver compare (installed=" + currentVersionName + ", requested=" + tagName + ")");
            return false;
        }
    }

    public static void ensureInstallerService(Context context) {
        // Starts the service as a foreground service; Android requires the service to call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(context, new Intent(context, InstallerService.class));
    }

    /**
     * Sends HCA enable-relay broadcast to the explicit HCA component.
     */
    public static boolean sendHcaEnableRelay(Context context) {
        try {
            Intent hcaIntent = new Intent(ACTION_HCA_ENABLE_RELAY);
            // The explicit component means only the HCA receiver gets this broadcast.
            hcaIntent.setComponent(new ComponentName(
                    "com.dsplayer.healthcheck",
                    HCA_COMMAND_RECEIVER));
            // Always send both extras; missing values are sent as empty strings.
            String screenId = Globals.pendingRemoteDebugScreenId;
            String screenName = Globals.pendingRemoteDebugScreenName;
            hcaIntent.putExtra("screen_id",   screenId   != null ? screenId   : "");
            hcaIntent.putExtra("screen_name", screenName != null ? screenName : "");
            context.sendBroadcast(hcaIntent);
            // True means the broadcast was sent without an exception, not that HCA handled it.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears pending screen_id/screen_name extras for Remote Debugger.
     */
    public static void clearPendingScreenRelayExtras() {
        Globals.pendingRemoteDebugScreenId = null;
        Globals.pendingRemoteDebugScreenName = null;
    }

    /**
     * Overwrites any earlier values, and null is allowed; sendHcaEnableRelay later turns null into
     * an empty string.
     */
    private static void storePendingScreenRelayExtras(String screenId, String screenName) {
        Globals.pendingRemoteDebugScreenId = screenId;
        Globals.pendingRemoteDebugScreenName = screenName;
    }

    public static boolean sendHcaDisableRelay(Context context) {
        try {
            Intent hcaIntent = new Intent(ACTION_HCA_DISABLE_RELAY);
            // Carries no screen extras, unlike the enable relay.
            hcaIntent.setComponent(new ComponentName(
                    "com.dsplayer.healthcheck",
                    HCA_COMMAND_RECEIVER));
            context.sendBroadcast(hcaIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void sendProcedureComplete(Context context, boolean success, String message) {
        // Without a configured player package there is no receiver; only clear the pending extras.
        if (Globals.PLAYER_PACKAGE == null || Globals.PLAYER_PACKAGE.isEmpty()) {
            // No broadcast is sent here, but the pending extras are still cleared so they cannot
            // leak into a later relay.
            clearPendingScreenRelayExtras();
            return;
        }
        Intent i = new Intent("com.welviren.REMOTE_DEBUG_PROCEDURE_COMPLETE");
        i.setPackage(Globals.PLAYER_PACKAGE); // Explicit broadcast to the player.
        i.putExtra("success", success);
        if (message != null) i.putExtra("message", message);
        context.getApplicationContext().sendBroadcast(i);

        // Runs after the broadcast, so the failure paths of both handlers also clear the stored
        // extras.
        clearPendingScreenRelayExtras();
    }

    /**
     * Brings the player app to foreground if it is configured and installed.
     */
    public static void bringPlayerToForeground(Context context) {
        Context appContext = context.getApplicationContext();
        Globals.initGlobalValues(appContext);
        if (Globals.PLAYER_PACKAGE == null || Globals.PLAYER_PACKAGE.isEmpty()) return;
        // Returns silently when the player package is configured but not installed.
        if (!InstallationUtils.isAppInstalled(appContext, Globals.PLAYER_PACKAGE)) return;
        Log.i(TAG, "bringPlayerToForeground: " + Globals.PLAYER_PACKAGE);
        MainActivity.launchApp(appContext, Globals.PLAYER_PACKAGE);
    }

    /**
     * @param version string from the player (HCA install/update target), or null / invalid → default
     */
    public static void handleRequestEnable(Context context, String version, String screenId, String screenName) {
        Context appContext = context.getApplicationContext();
        Globals.initGlobalValues(appContext);
        // The player must be configured before anything is stored or started; otherwise the
        // failure is reported to the player right away.
        if (Globals.PLAYER_PACKAGE == null || Globals.PLAYER_PACKAGE.isEmpty()) {
            sendProcedureComplete(appContext, false, "Updater not configured");
            return;
        }
        // Make sure InstallerService is running.
        ensureInstallerService(appContext);
        // Store screen_id/screen_name so they're forwarded to HCA with the enable relay.
        storePendingScreenRelayExtras(screenId, screenName);
        String hcaVer = normalizeRemoteDebugHcaVersion(version);

        // When HCA is missing, no completion is sent here. pendingRemoteDebugCompletion marks that
        // one is still owed, and the stored screen extras remain for the later relay.
        if (!InstallationUtils.isAppInstalled(appContext, "com.dsplayer.healthcheck")) {
            if (hcaVer == null) {
                hcaVer = Globals.HEALTH_CHECK_DEFAULT_VERSION;
            }
            InstallationUtils.saveHealthCheckVersion(appContext, hcaVer);
            Globals.pendingRemoteDebugCompletion = true;
            Intent installIntent = new Intent("com.welviren.action.INSTALL_HEALTH_CHECK");
            installIntent.putExtra("health_check_version", hcaVer);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(installIntent);
            return;
        }

        String appVersion = InstallationUtils.getAppVersionName(appContext, "com.dsplayer.healthcheck");
        // A missing version name is compared as "0.0.0".
        if (appVersion == null || appVersion.isEmpty()) appVersion = "0.0.0";

        // A null hcaVer skips the compare, so an installed HCA is updated here only when the
        // player sends a usable version.
        if (hcaVer != null && isRemoteDebugHcaSemverNewer(appVersion, hcaVer)) {
            InstallationUtils.saveHealthCheckVersion(appContext, hcaVer);
            Globals.pendingRemoteDebugCompletion = true;
            Intent updateIntent = new Intent("com.welviren.action.UPDATE_HEALTH_CHECK");
            updateIntent.putExtra("version", hcaVer);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(updateIntent);
            return;
        }

        // HCA is present and at or above the target, so the relay is sent and the result reported
        // right away.
        if (!sendHcaEnableRelay(appContext)) {
            sendProcedureComplete(appContext, false, "Failed to start remote relay");
        } else {
            sendProcedureComplete(appContext, true, null);
        }
    }

    public static void handleRequestDisable(Context context) {
        Context appContext = context.getApplicationContext();
        Globals.initGlobalValues(appContext);
        Log.i(TAG, "handleRequestDisable: begin");

        if (Globals.PLAYER_PACKAGE == null || Globals.PLAYER_PACKAGE.isEmpty()) {
            sendProcedureComplete(appContext, false, "Updater not configured");
            return;
        }

        if (InstallationUtils.isAppInstalled(appContext, "com.dsplayer.healthcheck")) {
            Log.i(TAG, "handleRequestDisable: HCA installed, sending DISABLE_NO_RESTART");
            // If the relay cannot be sent, failure is reported and HCA is left installed.
            if (!sendHcaDisableRelay(appContext)) {
                sendProcedureComplete(appContext, false, "Failed to stop remote relay");
                return;
            }
            try {
                // Blocks the calling thread for 5000 ms so HCA can handle the disable relay before
                // it is uninstalled. An interrupt cuts the wait short, but the uninstall still
                // proceeds with the interrupt flag restored.
                Thread.sleep(REMOTE_DEBUG_DISABLE_RELAY_TO_UNINSTALL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // No completion is sent here; the flag marks that one is owed once the uninstall
            // request is handled.
            Globals.pendingRemoteDebugDisableCompletion = true;
            Intent uninstallIntent = new Intent(appContext, InstallerService.class);
            uninstallIntent.putExtra("run_health_check_uninstall", true);
            Log.i(TAG, "handleRequestDisable: starting InstallerService for HCA uninstall (not LBM — avoids pre-onCreate race)");
            ContextCompat.startForegroundService(appContext, uninstallIntent);
            return;
        }

        Log.i(TAG, "handleRequestDisable: HCA not installed, delete APK + complete");
        // Without HCA there is nothing to stop, so any leftover APK is deleted, success is
        // reported, and the player is brought back to the front.
        InstallationUtils.deleteDownloadedHealthCheckApk(appContext);
        sendProcedureComplete(appContext, true, null);
        bringPlayerToForeground(appContext);
    }

    /**
     * Silent startup path for Remote Debugger sync.
     * <ul>
     *   <li>Not installed → save version target + {@code ACTION_INSTALL_HEALTH_CHECK}</li>
     *   <li>Installed but {@link InstallationUtils#isNewVersion} vs target → save version target + {@code ACTION_UPDATE_HEALTH_CHECK}</li>
     *   <li>Installed and already at or above target → send {@code ENABLE_NO_RESTART} via {@link #sendHcaEnableRelay(Context)} only</li>
     * </ul>
     */
    public static void handlePlayerStartupSync(Context context, String remoteDebugHcaVersion, String screenId, String screenName) {
        Context appContext = context.getApplicationContext();
        Globals.initGlobalValues(appContext);
        // Make sure InstallerService is running.
        ensureInstallerService(appContext);
        // Store screen_id/screen_name so they can be forwarded to HCA.
        storePendingScreenRelayExtras(screenId, screenName);
        String hcaVer = normalizeRemoteDebugHcaVersion(remoteDebugHcaVersion);

        if (!InstallationUtils.isAppInstalled(appContext, "com.dsplayer.healthcheck")) {
            if (hcaVer == null) {
                hcaVer = Globals.HEALTH_CHECK_DEFAULT_VERSION;
            }
            // Unlike handleRequestEnable, the install and update branches set no pending
            // completion flag and notify nobody, and the stored screen extras stay in Globals.
            InstallationUtils.saveHealthCheckVersion(appContext, hcaVer);
            Intent installIntent = new Intent("com.welviren.action.INSTALL_HEALTH_CHECK");
            installIntent.putExtra("health_check_version", hcaVer);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(installIntent);
            return;
        }

        String appVersion = InstallationUtils.getAppVersionName(appContext, "com.dsplayer.healthcheck");
        if (appVersion == null || appVersion.isEmpty()) {
            appVersion = "0.0.0";
        }

        if (hcaVer != null && isRemoteDebugHcaSemverNewer(appVersion, hcaVer)) {
            InstallationUtils.saveHealthCheckVersion(appContext, hcaVer);
            Intent updateIntent = new Intent("com.welviren.action.UPDATE_HEALTH_CHECK");
            updateIntent.putExtra("version", hcaVer);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(updateIntent);
            return;
        }

        // The return value is ignored, because the startup path reports nothing to the player on
        // either outcome.
        sendHcaEnableRelay(appContext);
        // Clear pending extras after the relay.
        clearPendingScreenRelayExtras();
    }
}
