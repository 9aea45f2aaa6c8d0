package com.alsatec.privatesystem.gift;

import android.content.Context;

/**
 * Whether app lock is on: AppLockActivity stores enable_app_lock in AppLockPrefs when protection
 * is enabled.
 */
public class LockStatus {

    public static boolean isLockActive(Context context) {
        return context.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE)
                .getBoolean("enable_app_lock", false);
    }
}
