package com.alsatec.privatesystem.gift;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.alsatec.privatesystem.applock.data.AppLockContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lock-record writes used by the lock screen and the lock service. */
@RunWith(RobolectricTestRunner.class)
public class LockStoreTest {

    private static String row(Application app, String pkg) {
        Cursor c = app.getContentResolver().query(AppLockContract.CONTENT_URI, null, "appname=?", new String[]{pkg}, null);
        String row = c.getCount() + (c.moveToFirst() ? ":" + c.getInt(c.getColumnIndex("state"))
                + ":" + c.getInt(c.getColumnIndex("priority")) : "");
        c.close();
        return row;
    }

    private static void waitFor(Application app, String pkg, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !row(app, pkg).equals(expected); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, row(app, pkg));
    }

    @Test
    public void upsertAndOpenCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Open count: a new app gets an unlocked row with count 1, then counts up; its state stays.
        LockStore.incrementAppOpenCountAsync(app, "com.example.camera");
        waitFor(app, "com.example.camera", "1:0:1");
        LockStore.upsertAppState(app, "com.example.camera", 1);
        LockStore.incrementAppOpenCountAsync(app, "com.example.camera");
        LockStore.incrementAppOpenCountAsync(app, "com.example.camera");
        waitFor(app, "com.example.camera", "1:1:3");
        LockStore.upsertAppState(app, "com.example.mail", 1);
        LockStore.upsertAppState(app, "com.example.mail", 0);
        assertEquals("1:0:0", row(app, "com.example.mail"));

        ComponentName main = new ComponentName("com.example.camera", "com.example.camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.sync", "com.example.sync.Worker"));
        assertTrue(AppLockList.getInstance(app).isLaunchableApp("com.example.camera"));
        assertFalse(AppLockList.getInstance(app).isLaunchableApp("com.example.sync"));
    }
}
