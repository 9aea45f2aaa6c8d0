package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 配置的封装管理
 */
public class PreferenceCache {
    public static PreferenceCache instance = null;
    public static SharedPreferences prefs = null;

    private PreferenceCache(){}

    public static PreferenceCache getInstance(Context context, String filename){
        if(instance == null) {
            synchronized (PreferenceCache.class) {
                if (instance == null) {
                    instance = new PreferenceCache();
                    prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
                }
            }
        }

        return instance;
    }

    public void putLongValue(String key, long value){
        if(!TextUtils.isEmpty(key)){
            prefs.edit().putLong(key, value).apply();
        }
    }

    public long getLongValue(String key, long defValue){
        return TextUtils.isEmpty(key) ? 0 : prefs.getLong(key, defValue);
    }
}
