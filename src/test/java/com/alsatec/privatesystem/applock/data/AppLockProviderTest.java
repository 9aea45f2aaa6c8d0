package com.alsatec.privatesystem.applock.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The lock records behind AppLockContract.CONTENT_URI, reached through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class AppLockProviderTest {

    private static String rows(ContentResolver resolver, Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, "_id");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(c.getColumnIndex("appname"))).append(':')
                    .append(c.getInt(c.getColumnIndex("state"))).append(':')
                    .append(c.getInt(c.getColumnIndex("priority"))).append(' ');
        }
        c.close();
        return out.toString().trim();
    }

    @Test
    public void insertUpdateAndQuery() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("appname", "com.example.mail");
        values.put("state", 1);
        Uri mail = resolver.insert(AppLockContract.CONTENT_URI, values);
        assertEquals("content://com.alsatec.privatesystem.provider/lockapp/" + ContentUris.parseId(mail), mail.toString());
        values = new ContentValues();
        values.put("appname", "com.example.camera");
        values.put("priority", 4);
        Uri camera = resolver.insert(AppLockContract.CONTENT_URI, values);

        assertEquals("com.example.mail:1:0 com.example.camera:0:4", rows(resolver, AppLockContract.CONTENT_URI, null));
        assertEquals("com.example.camera:0:4", rows(resolver, AppLockContract.CONTENT_URI, "appname=?", "com.example.camera"));
        assertEquals("com.example.mail:1:0", rows(resolver, mail, null));

        // By id: only that row; by selection: the rows it names.
        values = new ContentValues();
        values.put("state", 3);
        assertEquals(1, resolver.update(mail, values, null, null));
        assertEquals("com.example.mail:3:0 com.example.camera:0:4", rows(resolver, AppLockContract.CONTENT_URI, null));
        values.put("state", 1);
        assertEquals(2, resolver.update(AppLockContract.CONTENT_URI, values, "state<>?", new String[]{"1"}));
        assertEquals(0, resolver.update(camera, values, "appname=?", new String[]{"com.example.mail"}));
        assertEquals("com.example.mail:1:0 com.example.camera:1:4", rows(resolver, AppLockContract.CONTENT_URI, null));
    }
}
