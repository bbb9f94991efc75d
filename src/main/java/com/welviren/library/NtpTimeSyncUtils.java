package com.welviren.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * NTP Time Sync utilities for Signage proxy/bridge communication (Signage Library)
 *
 * Handles NTP requests from Health Check and manages time synchronization with retry mechanism.
 */
public class NtpTimeSyncUtils {

    private static final String TAG = "NtpTimeSyncUtils";

    // Time sync retry configuration
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 500;

    // Race condition prevention
    private static final Object syncLock = new Object();
    /**
     * Both fields are written under syncLock; volatile lets other readers see them without the
     * lock.
     */
    private static volatile boolean isSyncInProgress = false;
    private static volatile long lastSyncTime = 0;

    /**
     * Method Name: handleNtpSyncRequest
     * Description: Handle NTP sync request from Health Check.
     * Processing the NTP data, syncing the system time, and sending a response back.
     * @param context Context
     * @param intent Should include extra info about NTP server and sync interval
     */
    public static void handleNtpSyncRequest(Context context, Intent intent) {
        // Extract data from the intent
        String ntpServer = intent.getStringExtra("ntp_server");
        // The interval defaults to 30 minutes when the extra is absent.
        int syncIntervalInMinutes = intent.getIntExtra("sync_interval", 30);

        // Validate input
        if (ntpServer == null || ntpServer.trim().isEmpty()) {
            sendNtpResponse(context, false, ntpServer != null ? ntpServer : "unknown");
            return;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // dpm is used without a null check; setTime later needs device owner status, so non-owners
        // are rejected here.
        if (!dpm.isDeviceOwnerApp(context.getPackageName()) ) {
            sendNtpResponse(context, false, ntpServer);
            return;
        }

        // Prevent concurrent NTP sync operations (synchronized block)
        synchronized (syncLock) {
            // A second request while a sync is running is answered as a failure at once instead of
            // waiting.
            if (isSyncInProgress) {
                sendNtpResponse(context, false, ntpServer);
                return;
            }

            isSyncInProgress = true;
            // Store start time
            lastSyncTime = System.currentTimeMillis();
        }

        // Runs on the caller's thread. With up to 3 attempts, each with a 10 s timeout plus 500 ms
        // between attempts, this can block for about 31 s.
        try {
            // Perform NTP sync with retry mechanism
            boolean success = performNtpSyncWithRetry(context, ntpServer, syncIntervalInMinutes);

            // Send response based on sync result
            sendNtpResponse(context, success, ntpServer);

        } catch (Exception e) {
            sendNtpResponse(context, false, ntpServer);
        } finally {
            // Ensure sync lock is always released (synchronized block)
            synchronized (syncLock) {
                // Always cleared, even if sending the response throws, so later requests are not
                // locked out.
                isSyncInProgress = false;
            }
        }
    }

    /**
     * Method Name: performNtpSyncWithRetry
     * Description: Perform NTP sync with retry mechanism for improved reliability
     */
    public static boolean performNtpSyncWithRetry(Context context, String ntpServer, int syncIntervalInMinutes) {
        boolean syncSuccess = false;
        try {

            // Try sync with basic retry mechanism
            for (int retryCount = 1; retryCount <= MAX_RETRIES + 1; retryCount++) {

                // Add delay between retries (except for first attempt)
                if (retryCount > 1) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and abandons the whole sync without
                        // scheduling another one.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }

                // Get time from NTP server
                long ntpTime = SntpClient.requestTime(ntpServer, 10000);
                // -1 is treated as a failed query and moves on to the next attempt.
                if (ntpTime == -1L) {
                    continue;
                }

                // Validate NTP time (basic validation)
                if (!isValidTimestamp(ntpTime)) {
                    continue;
                }

                // Try to configure system NTP and sync time
                boolean configSuccess = configureSystemNtpAndSync(context, ntpServer, ntpTime);
                if (configSuccess) {
                    syncSuccess = true;
                    break;
                }
            }

            // Schedule next sync
            if (syncSuccess) {
                // Only a successful sync reschedules, so after a failure nothing runs again until
                // a new request arrives.
                scheduleNextSync(context, ntpServer, syncIntervalInMinutes);
            } 

        } catch (Exception e) {
            syncSuccess = false;
        }

        return syncSuccess;
    }

    /**
     * Method Name: isValidTime
     * Description: Validate NTP time to ensure it's reasonable
     * @param ntpTime NTP timestamp in milliseconds
     * @return true if time is valid, false otherwise
     */
    private boolean isValidTime(long ntpTime) {
        return isValidTimestamp(ntpTime);
    }

    /**
     * Method Name: configureSystemNtpAndSync
     * Description: Sync the system time to the NTP time
     * @param context Application context
     * @param ntpServer NTP server host
     * @param ntpTime NTP server time
     * @return true if the time was set, false otherwise
     */
    public static boolean configureSystemNtpAndSync(Context context, String ntpServer, long ntpTime) {
        try {
            // Set the system time directly
            return setSystemTime(context, ntpTime);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method Name: setSystemTime
     * Description: Set system time using NTP data
     * @param context Application context
     * @param ntpTime Time from NTP server in milliseconds
     * @return true if time was set successfully, false otherwise
     */
    public static boolean setSystemTime(Context context, long ntpTime) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = new ComponentName(context, MyDeviceAdminReceiver.class);

            // DevicePolicyManager.setTime exists only from API 28, so older devices always report
            // failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return dpm.setTime(deviceAdmin, ntpTime);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method Name: scheduleNextSync
     * Description: Schedule the next NTP sync operation
     * @param context Application context
     * @param ntpServer NTP server host
     * @param syncIntervalInMins Sync interval in minutes
     */
    public static void scheduleNextSync(Context context, String ntpServer, int syncIntervalInMins) {
        // Calculate next sync time
        long nextSyncTime = System.currentTimeMillis() + (syncIntervalInMins * 60000L);

        // Create intent for next sync
        Intent nextSyncIntent = new Intent("com.welviren.action.CONNECT_TO_NTP");
        nextSyncIntent.setPackage(context.getPackageName());
        nextSyncIntent.putExtra("ntp_server", ntpServer);
        nextSyncIntent.putExtra("sync_interval", syncIntervalInMins);

        // Request code 0 with FLAG_UPDATE_CURRENT means a new schedule replaces the previous
        // pending sync instead of adding another.
        PendingIntent pendingNextSyncIntent = PendingIntent.getBroadcast(
                context, 0, nextSyncIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, nextSyncTime, pendingNextSyncIntent);
        }
    }

    /**
     * Method Name: sendNtpResponse
     * Description: Send NTP sync result back to Health Check
     * @param context Context
     * @param success Whether sync was successful
     * @param ntpServerHost NTP server host
     */
    public static void sendNtpResponse(Context context, boolean success, String ntpServerHost) {
        try {
            // Determine target package name based on company
            String companyPackage;
            String packageName = context.getPackageName();
            // The receiver package is chosen from this app's own package name, and the response is
            // sent to an explicit component in it.
            if (packageName != null && packageName.toLowerCase().contains("elnenex")) {
                companyPackage = "com.elnenex.device_manager";
            } else {
                companyPackage = "com.welviren.device_manager";
            }

            // Create response intent
            Intent responseIntent = new Intent("com.welviren.ACTION_NTP_RESULT");
            responseIntent.setComponent(new ComponentName(companyPackage,
                    companyPackage + ".MyBroadcastReceiver"));
            responseIntent.putExtra("success", success);
            responseIntent.putExtra("ntp_server", ntpServerHost);

            // Send response via Binder
            context.sendBroadcast(responseIntent);
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Method Name: isValidTimestamp
     * Description: Basic validation of an NTP timestamp
     * @param ntpTime NTP timestamp in milliseconds
     * @return true if the timestamp is positive
     */
    private static boolean isValidTimestamp(long ntpTime) {
        // Only rejects zero and negative values; any positive time is accepted.
        return ntpTime > 0L;
    }
}
