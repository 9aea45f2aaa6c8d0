package com.alsatec.privatesystem.applock.data;

import android.net.Uri;

/**
 * The lock records served by AppLockProvider: table lockapp (_id, appname, state, priority).
 */
public final class AppLockContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.alsatec.privatesystem.provider/lockapp");
}
