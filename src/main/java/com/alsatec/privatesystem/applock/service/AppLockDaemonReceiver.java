package com.alsatec.privatesystem.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On BOOT_COMPLETED starts AppLockBootService inside this package with isfromboot set, so that
 * with lock_time 0 every unlocked app is locked again.
 */
public class AppLockDaemonReceiver extends BroadcastReceiver {
    public AppLockDaemonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent service = new Intent("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE");
            service.setPackage(context.getPackageName());
            service.putExtra("isfromboot", true);
            context.startService(service);
        }
    }
}
