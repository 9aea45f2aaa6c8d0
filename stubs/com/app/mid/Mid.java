/*
 * Stand-in for the device-id service com.app.mid.Mid (not served by any registry): an id made
 * once and kept in the app's preferences.
 */
package com.app.mid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Mid {

    public static synchronized String getMid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mid", Context.MODE_PRIVATE);
        String mid = prefs.getString("mid", null);
        if (mid == null) {
            mid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("mid", mid).commit();
        }
        return mid;
    }
}
