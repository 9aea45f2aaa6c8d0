package com.alsatec.privatesystem.gift;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Tells which packages the launcher can start.
 */
public class AppLockList {
    private static AppLockList instance;
    private Context context;

    private AppLockList(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLockList getInstance(Context context) {
        if (instance == null) {
            instance = new AppLockList(context);
        }
        return instance;
    }

    public boolean isLaunchableApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }
}
