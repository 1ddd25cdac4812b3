/*
 * The device-admin receiver whose force-lock policy (xml/dev_admin) lets the detector lock the
 * screen through DevicePolicyManager.lockNow.
 */
package com.talvovex.knockz;

import android.app.admin.DeviceAdminReceiver;

public class DevAdminRec extends DeviceAdminReceiver {
}
