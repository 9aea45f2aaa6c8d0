package com.alsatec.privatesystem.applock.pattern;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alsatec.privatesystem.R;

/**
 * The app's password database. It keeps one password record and the security questions
 * (SecurityQuestionDao reads those). Every call opens the database again when it was closed.
 */
public class DataSource {
    private static DataSource instance;

    private final DatabaseHelper helper;

    private DataSource(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    public static synchronized DataSource getInstance(Context context) {
        if (instance == null) {
            instance = new DataSource(context);
        }
        return instance;
    }

    /**
     * Throws when the database can't be opened.
     */
    public void open() throws SQLException {
        helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * The stored record, or an empty one when none is stored.
     */
    public PasswordSettings loadPasswordSettings() {
        PasswordSettings settings = PasswordSettings.create();
        Cursor cursor = getDatabase().query("password", null, null, null, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                settings.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                settings.password = cursor.getString(cursor.getColumnIndex("password"));
                settings.questionId = cursor.getLong(cursor.getColumnIndex("question_id"));
                settings.question = cursor.getString(cursor.getColumnIndex("question"));
                settings.answer = cursor.getString(cursor.getColumnIndex("answer"));
                settings.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) != 0;
                settings.type = cursor.getInt(cursor.getColumnIndex("type"));
                settings.securityState = cursor.getInt(cursor.getColumnIndex("security_state"));
            }
        } finally {
            cursor.close();
        }
        return settings;
    }

    /**
     * Stores the record in place of the one stored before.
     */
    public void savePasswordSettings(PasswordSettings settings) {
        ContentValues values = new ContentValues();
        values.put("user_id", settings.userId);
        values.put("password", settings.password);
        values.put("question_id", settings.questionId);
        values.put("question", settings.question);
        values.put("answer", settings.answer);
        values.put("enabled", settings.enabled ? 1 : 0);
        values.put("type", settings.type);
        values.put("security_state", settings.securityState);
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.delete("password", null, null);
            db.insert("password", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updatePassword(PasswordSettings settings, String password) {
        settings.setPassword(password);
        savePasswordSettings(settings);
    }

    public void savePassword(String password) {
        updatePassword(loadPasswordSettings(), password);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            super(context, "lock_password.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE password (user_id INTEGER PRIMARY KEY, password TEXT, question_id INTEGER,"
                    + " question TEXT, answer TEXT, enabled INTEGER, type INTEGER, security_state INTEGER)");
            db.execSQL("CREATE TABLE questions (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
            for (String question : context.getResources().getStringArray(R.array.security_questions)) {
                ContentValues values = new ContentValues();
                values.put("content", question);
                db.insert("questions", null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the first schema: there is nothing older to upgrade.
        }
    }
}
