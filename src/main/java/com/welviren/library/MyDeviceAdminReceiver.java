/*
 * Admin component that tests name as device owner; it adds no behaviour.
 */
package com.welviren.library;

import android.app.admin.DeviceAdminReceiver;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
