package com.alsatec.tools_privacyspacy.utils;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {

    public static List<AppCompatActivity> activities = new ArrayList<AppCompatActivity>();

    public static void addActivity(AppCompatActivity activity){
            String activityName = activity.getClass().getName();
            Log.d("ActivityCollector", "addActivity: compatActivity="+activityName);
        if ("com.alsatec.privatesystem.applock.ui.UnlockActivity".equals(activityName) || "com.alsatec.privatesystem.theme.LockThemeActivity".equals(activityName)) {
            activities.add(activity);
        }
    }

    public static void removeActivity(AppCompatActivity activity){
        String activityName = activity.getClass().getName();
        Log.d("ActivityCollector", "removeActivity: compatActivity="+activityName);
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    public static void finishLockActivities() {
        try{
            for (AppCompatActivity activity : activities) {
                String activityName = activity.getClass().getName();
                Log.d("ActivityCollector", "removeSpecificActivity: compatActivity=" + activityName);

                if ("com.alsatec.privatesystem.applock.ui.UnlockActivity".equals(activityName) || "com.alsatec.privatesystem.theme.LockThemeActivity".equals(activityName)) {
                    activity.finish();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
