package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

public class AppInfoUtils {


    public static String getVersionName(Context context, String packageName) {
        String versionName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                versionName = info.versionName;
            }
        } catch (Exception e) {
            //nothing to do
        }
        return versionName;
    }

    public static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            //nothing to do
        }
        return versionCode;
    }


    public static String  getMetaData(Context context, String metaDataKey) {
        String metaData = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = appInfo.metaData.get(metaDataKey) + "";
        } catch (Exception e) {
            //nothing to do
        }
        return metaData;
    }


    public static int getDisplayHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }


}
