package com.alsatec.tools_privacyspacy.utils;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

/**
 * 获取前台应用帮助类
 */
public class ForegroundAppHelper {
    public static boolean enabled = false;

    public static String getForegroundPackage(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return getPackageFromUsageStats(context);
        }else {
            return getPackageFromActivityManager(context);
        }
    }
    public static String getTopPackage(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasUsageStatsAccess(context)) {
            return getPackageFromUsageStats(context);
        } else {
            return getPackageFromActivityManager(context);
        }
    }

    public static boolean hasUsageStatsAccess(Context context) {
        long ts = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, ts);
        if (queryUsageStats == null || queryUsageStats.isEmpty()) {
            return false;

        }
        return true;
    }

    public static String getPackageFromUsageStats(Context context) {
        long ts = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents.Event event = new UsageEvents.Event();
        UsageEvents usageEvents = usageStatsManager.queryEvents(ts-10000, ts);
        String topPackageName = null;

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topPackageName = event.getPackageName();
            }
        }

        return topPackageName;
    }

    public static String getPackageFromActivityManager(Context context){

        ComponentName componentInfo = null;
        String packageName=null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(am.getRunningTasks(1)!=null && am.getRunningTasks(1).get(0)!=null){
                componentInfo = am.getRunningTasks(1).get(0).topActivity;
                if(componentInfo!=null){
                    packageName=componentInfo.getPackageName();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return packageName;
    }

    public static boolean getNeedLockUi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("need_lock_ui", false);
    }

    public static void setNeedLockUi(Context context, boolean needLockUi) {
        SharedPreferences prefs = context.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("need_lock_ui", needLockUi);
        editor.commit();
    }

    public static boolean hasAppQuestion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("has_app_question", false);
    }

    public static void setHasAppQuestion(Context context, boolean hasQuestion) {
        SharedPreferences prefs = context.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_app_question", hasQuestion);
        editor.commit();
    }

    public static boolean isPasswordFingerLock(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("password_fingerlock", false);
    }

    public static void setPasswordFingerLock(Context context, boolean needPasswordFingerLock) {
        SharedPreferences prefs = context.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("password_fingerlock", needPasswordFingerLock);
        editor.commit();
    }

    public static boolean isLockNeeded(Context context, int lockType) {
        return lockType >= 3 ? isPasswordFingerLock(context) : getNeedLockUi(context);
    }


}
