package com.alsatec.privatesystem.applock.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Lock records: one row per app, state above 0 meaning locked (3 unlocked for now), priority the
 * app's open count. lockapp is the whole table, lockapp/<id> one row.
 */
public class AppLockProvider extends ContentProvider {
    private static final int LOCKAPP = 1;
    private static final int LOCKAPP_ID = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("com.alsatec.privatesystem.provider", "lockapp", LOCKAPP);
        matcher.addURI("com.alsatec.privatesystem.provider", "lockapp/#", LOCKAPP_ID);
    }

    private SQLiteOpenHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "applock.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE lockapp (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " appname TEXT, state INTEGER DEFAULT 0, priority INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return dbHelper.getReadableDatabase().query("lockapp", projection, whereOf(uri, selection),
                argsOf(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return matcher.match(uri) == LOCKAPP_ID ? "vnd.android.cursor.item/lockapp"
                : "vnd.android.cursor.dir/lockapp";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != LOCKAPP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = dbHelper.getWritableDatabase().insert("lockapp", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(AppLockContract.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete("lockapp", whereOf(uri, selection),
                argsOf(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update("lockapp", values, whereOf(uri, selection),
                argsOf(uri, selectionArgs));
    }

    /**
     * lockapp/<id> narrows the selection to that row.
     */
    private String whereOf(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == LOCKAPP) {
            return selection;
        }
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private String[] argsOf(Uri uri, String[] selectionArgs) {
        if (matcher.match(uri) != LOCKAPP_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
