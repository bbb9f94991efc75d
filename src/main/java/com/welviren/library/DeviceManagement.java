/*
 * Runs remote power commands (screen on, lock as a simulated power off, and reboot) on a
 * background HandlerThread, using the Android power and device policy services. runCommand maps a
 * command string to a task, executeCommand starts the shared thread if needed and posts the task,
 * and each posted task stops the thread when it ends. The static handlerThread and handler fields
 * are changed only under the class lock. cpuWakeLock is shared by powerOn and powerOff, and both
 * call releaseCPUWakeLock before acquiring a new lock.
 */
package com.welviren.library;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

public class DeviceManagement {

    /**
     * Null when no command is in flight; it is set and cleared together with handler.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Holds the latest lock from powerOn or powerOff. powerOff's lock has no timeout; powerOn's
     * lock expires after 60 seconds.
     */
    private static PowerManager.WakeLock cpuWakeLock;

    // ------------------ Thread management ------------------

    public static synchronized void startHandlerThread() {
        // A thread that was quit or has died is replaced, so the handler is always bound to a
        // running Looper.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("DeviceManagementThread");
            handlerThread.start();
            // getLooper waits until the new thread has prepared its Looper, so the handler is
            // usable as soon as this returns.
            handler = new Handler(handlerThread.getLooper());
        }
    }

    // intra din UI thread nu facem join -> quitSafely() este non-blocant
    private static synchronized void stopHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
            // Clearing both fields makes the next startHandlerThread build a new thread instead of
            // posting to one that is quitting.
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Every command stops the thread when it ends. Starting and posting hold the same lock as
     * stopping, so a task is always posted to a live thread, and quitSafely still runs it.
     */
    private static synchronized void executeCommand(Context context, Runnable task) {
        startHandlerThread();
        handler.post(() -> {
            task.run();
            stopHandlerThread();
        });
    }

    // ------------------ Power control ------------------

    private static void powerOff(Context context) {
        try {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Keep the device from going to sleep before calling lockNow()
                releaseCPUWakeLock();
                // Uses the same tag as powerOn. The previous lock was released just above, so only
                // one lock is tracked in cpuWakeLock.
                cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Updater:CpuWakeLock");
                // Has no timeout, so it stays held until releaseCPUWakeLock runs, either directly
                // or at the start of the next power command.
                cpuWakeLock.acquire();
            }

            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager != null) {
                // Turns back on the keyguard that powerOn may have disabled, so the device locked
                // here asks to be unlocked again.
                setKeyguardDisabled(context, false);
                devicePolicyManager.lockNow();
                Log.d("DeviceManagement", "Device locked (simulated power off).");
            }
        }
        catch (Exception e) {
            Log.e("DeviceManagement", "Error when trying to power off");
        }
    }

    private static void powerOn(Context context) {
        Log.i("DeviceManagement", "Powering on device");

        // Release any previously held CPU wake lock before acquiring a new one
        releaseCPUWakeLock();

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Acts only when the screen is off. On an interactive device the method only logs and
            // drops the old lock.
            if (powerManager != null && !powerManager.isInteractive()) {
                cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Updater:CpuWakeLock");
                cpuWakeLock.acquire(60000L); // Timeout after 1 minute to avoid indefinite lock

                if (!powerManager.isInteractive()) {
                    // ScreenOnActivity turns the screen on, asks to dismiss the keyguard, and
                    // finishes itself after about a second.
                    Intent activityIntent = new Intent(context, ScreenOnActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(activityIntent);

                    // Check if this app is set as Device Owner before disabling the keyguard
                    if (devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                        try {
                            setKeyguardDisabled(context, true); // if device owner, disable the keyguard
                        } catch (Exception e) {
                            Log.e("DeviceManagement", "Unable to disable keyguard", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DeviceManagement", "Error turning screen on", e);
        }
    }

    public static void releaseCPUWakeLock() {
        // A timed-out lock is no longer held, so it stays referenced here and is overwritten by
        // the next acquire.
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
            cpuWakeLock = null;
        }
    }


    /**
     * Exceptions propagate to the caller; powerOff and powerOn both call this inside try blocks
     * that log them. The boxed Boolean is unboxed for the platform call.
     */
    private static void setKeyguardDisabled(Context context, Boolean disable) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setKeyguardDisabled(new ComponentName(context, MyDeviceAdminReceiver.class), disable);
    }



    private static void reboot(Context context) {
        try {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The admin component must be this app's active admin receiver for dpm.reboot to be
            // accepted; any exception it throws is logged by the catch below.
            ComponentName adminComponent = new ComponentName(context, MyDeviceAdminReceiver.class);

            if (dpm != null) {
                dpm.reboot(adminComponent);
                Log.d("DeviceManagement", "Device is rebooting.");
            } else {
                Log.e("DeviceManagement", "DevicePolicyManager is null. Unable to reboot.");
            }
        } catch (Exception e) {
            Log.e("DeviceManagement", "Unexpected error during reboot.", e);
        }
    }

    // ------------------ API public ------------------

    public static void runCommand(Context context, String command) {
        // Matching is exact and case-sensitive, and command must be non-null. Known commands are
        // queued on the worker thread, so this returns at once; unknown ones are only logged.
        switch (command) {
            case "POWER_ON":
                executeCommand(context, () -> powerOn(context));
                break;
            case "POWER_OFF":
                executeCommand(context, () -> powerOff(context));
                break;
            case "REBOOT":
                executeCommand(context, () -> reboot(context));
                break;
            default:
                Log.e("DeviceManagement", "Unknown command: " + command);
        }
    }
}
