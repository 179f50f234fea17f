package com.brilevel.sleeptvtimer;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver whose only policy (res/xml/device_admin.xml) is force-lock, so the app
 * may call DevicePolicyManager.lockNow when the sleep timer ends.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
