package com.alsatec.privatesystem.applock.pattern;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The security questions in the password database: the presets it is created with and the ones
 * the user adds.
 */
public class SecurityQuestionDao {
    private final Context context;
    private SQLiteDatabase database;

    public SecurityQuestionDao(Context context) {
        this.context = context;
    }

    public void open() {
        database = DataSource.getInstance(context).getDatabase();
    }

    public ArrayList<SecurityQuestion> getAll() {
        ArrayList<SecurityQuestion> questions = new ArrayList<SecurityQuestion>();
        Cursor cursor = database.query("questions", new String[]{"_id", "content"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                questions.add(new SecurityQuestion(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return questions;
    }

    /**
     * Returns the new question's id, or -1 when it could not be stored.
     */
    public long insert(SecurityQuestion question) {
        ContentValues values = new ContentValues();
        values.put("content", question.getContent());
        return database.insert("questions", null, values);
    }

    public SecurityQuestion getQuestion(long id) {
        SecurityQuestion question = null;
        Cursor cursor = database.query("questions", new String[]{"_id", "content"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                question = new SecurityQuestion(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return question;
    }
}
