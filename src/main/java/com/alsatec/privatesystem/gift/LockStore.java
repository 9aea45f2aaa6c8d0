package com.alsatec.privatesystem.gift;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.alsatec.privatesystem.applock.data.AppLockContract;
import com.alsatec.privatesystem.applock.ui.WebActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes to the lock records (AppLockContract.CONTENT_URI), keyed by package name.
 */
public class LockStore {
    // One worker, so open counts of the same app are raised one after another.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Updates the app's row to the given state, or inserts one when there is none.
     */
    public static void upsertAppState(Context context, String packageName, int state) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("state", state);
        int count = resolver.update(AppLockContract.CONTENT_URI, values, "appname=?",
                new String[]{packageName});
        if (count == 0) {
            values.put("appname", packageName);
            resolver.insert(AppLockContract.CONTENT_URI, values);
        }
    }

    /**
     * Raises the app's open count (its priority) by one off the main thread; an app without a row
     * gets an unlocked one.
     */
    public static void incrementAppOpenCountAsync(final Context context, final String packageName) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(AppLockContract.CONTENT_URI, null, "appname=?",
                        new String[]{packageName}, null);
                int priority = -1;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        priority = cursor.getInt(cursor.getColumnIndex("priority"));
                    }
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                if (priority >= 0) {
                    values.put("priority", priority + 1);
                    resolver.update(AppLockContract.CONTENT_URI, values, "appname=?",
                            new String[]{packageName});
                } else {
                    values.put("appname", packageName);
                    values.put("state", 0);
                    values.put("priority", 1);
                    resolver.insert(AppLockContract.CONTENT_URI, values);
                }
                Log.d("LockStore", "incrementAppOpenCount " + packageName + ": " + (priority + 1));
            }
        });
    }

    public static void openWebPage(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
