package com.alsatec.privatesystem.applock.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by AppLockBootService only for its foreground handoff: the binder hands this service out,
 * so both can go foreground under one notification id and this one can leave it again.
 */
public class AppLockAccessibilityService extends Service {
    private final AccessibilityServiceBinder binder = new AccessibilityServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class AccessibilityServiceBinder extends Binder {
        public AppLockAccessibilityService getService() {
            return AppLockAccessibilityService.this;
        }
    }
}
