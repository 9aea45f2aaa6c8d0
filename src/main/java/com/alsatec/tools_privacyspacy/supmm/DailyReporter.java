package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DailyReporter {
    public Context context;
    private final PreferenceCache prefs;

    public DailyReporter(Context context) {
        this.context = context;
        prefs = PreferenceCache.getInstance(context, ConstantStrings.prefsName);
    }

    public void checkAndReport() {
        long LastReportTime = getLong(ConstantStrings.lastReportKey);
        long currentTime = System.currentTimeMillis();
        if (HttpReporter.isNetworkConnected(this.context)) {
            if (LastReportTime < 0 || (currentTime - LastReportTime) >= 1000 * 60 * 60 * 24) {
                putLong(ConstantStrings.lastReportKey,
                        currentTime);
               TaskListParser.saveTaskList(this.context, buildParams());
            }
        }
    }

    private long getLong(String key) {
        return prefs.getLongValue(key, -1);
    }

    private void putLong(String key, long value) {
        prefs.putLongValue(key, value);
    }

    private String buildParams() {
        Map<String, String> params = new HashMap<>();
        params.put(String.valueOf(new char[]{}), ConstantStrings.paramKey);
        return HttpReporter.postForm(context, ConstantStrings.getServerUrl(), params);
    }
}
