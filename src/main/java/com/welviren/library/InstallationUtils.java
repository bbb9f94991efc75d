/*
 * Static helpers that query installed packages and device-owner status, compare dotted version
 * strings, and persist the vendor and polling credentials in a Properties file in internal
 * storage. Both save methods load the existing file, change only their own keys and write every
 * key back. The vendor and credential entries therefore survive each other's writes. Lookup
 * failures become sentinel values rather than exceptions: false, -1, an empty string, or
 * "default".
 */
package com.welviren.library;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class InstallationUtils {
    private InstallationUtils() {}
    /**
     * A package that PackageManager cannot find throws NameNotFoundException, which is caught and
     * reported as not installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean packageIsInstalled;
        try {
            packageIsInstalled = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException e) {
            packageIsInstalled = false;
        }
        return packageIsInstalled;
    }
    /**
     * Returns -1 when the package is not installed; from API 28 it reads getLongVersionCode, on
     * older releases the deprecated int field.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0); // Throws a NameNotFoundException if not installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package is missing, and callers treat that as no installed
     * version; from API 33 the PackageInfoFlags overload is used.
     */
    public static String getAppVersionName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String version = "";
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                version = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName;
            } else {
                version = packageManager.getPackageInfo(packageName, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Asks DevicePolicyManager whether this app's own package is the device owner, which is the
     * condition for silent installs.
     */
    public static boolean isDeviceOwner(final Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }
    /**
     * Compares numeric parts left to right, and missing trailing parts count as 0. Current {1,4,9}
     * against new {1,5} returns true at index 1. Current {2,0} against new {1,9,9} returns false
     * at index 0. Equal versions, such as "1.2" against "1.2.0", return false. A non-numeric part
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static Boolean isNewVersion(String[] currentVersionParts,String[] newVersionParts){

        Boolean isNewVersion = false;

        for (int i = 0; i < Math.max(currentVersionParts.length, newVersionParts.length); i++) {
            int currentPart = i < currentVersionParts.length ? Integer.parseInt(currentVersionParts[i]) : 0;
            int newPart = i < newVersionParts.length ? Integer.parseInt(newVersionParts[i]) : 0;
            if (currentPart < newPart) {
                isNewVersion = true;
                break;
            } else if (currentPart > newPart) {
                isNewVersion = false;
                break;
            }
        }
        return isNewVersion;
    }

    public static void saveVendor(Context context, String vendor) {
        try {
            File configFile = new File(context.getFilesDir(), Globals.CONFIG_FILE_NAME);


            Properties props = new Properties();
            // Loading first keeps any other keys, such as the polling credentials, in the file.
            if (configFile.exists()) try (FileInputStream in = new FileInputStream(configFile)) { props.load(in); }
            props.setProperty("vendor", vendor);


            // store rewrites the whole file with the given header comment; any IOException is
            // silently dropped, leaving the vendor unsaved.
            try (FileOutputStream out = new FileOutputStream(configFile)) { props.store(out, "Config Settings"); }
        } catch (IOException ignored) {

        }
    }
    public static String retrieveVendor(Context context) {

        Properties props = new Properties();
        // Stays "default" when the file is missing or unreadable, or when it has no vendor key.
        String value = "default";
        try {
            File configFile = new File(context.getFilesDir(),  Globals.CONFIG_FILE_NAME);
            try (FileInputStream in = new FileInputStream(configFile)) { props.load(in); }
            value = props.getProperty("vendor", "default");

        } catch (IOException ignored) {

        }
        return value;
    }

    public static void  savePollingData(Context context, String rpi_serial, String uuid, String auth_hash) {
      try {
        File configFile = new File(context.getFilesDir(), Globals.CONFIG_FILE_NAME);
        Properties props = new Properties();
        // Same read-modify-write as saveVendor, so a saved vendor is kept; failures are only
        // printed.
        if (configFile.exists()) try (FileInputStream in = new FileInputStream(configFile)) { props.load(in); }
        props.setProperty("rpi_serial", rpi_serial);
        props.setProperty("uuid", uuid);
        props.setProperty("auth_hash", auth_hash);
        try (FileOutputStream out = new FileOutputStream(configFile)) { props.store(out, "Config Settings"); }
      } catch (IOException e) {
       e.printStackTrace();
      }
    }
}
