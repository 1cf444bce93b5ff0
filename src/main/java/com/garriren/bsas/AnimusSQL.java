/*
 * Keeps each message as a row of the notifications table in animus.db and reads rows back as JSON
 * strings. Every public method opens the database, does one operation and closes it, so no
 * connection is held between calls. FIELDS holds the column order: insertNotification pairs its
 * arguments with it by index, and toJSON writes the keys in that order after the id.
 */
package com.garriren.bsas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the received messages in SQLite and hands them to page script as JSON text.
 */
public class AnimusSQL extends SQLiteOpenHelper {

    private static final String TABLE = "notifications";
    private static final String[] FIELDS = { "action", "title", "message", "content", "imageUrl" };

    public AnimusSQL(Context context) {
        super(context, "animus.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " action TEXT, title TEXT, message TEXT, content TEXT, imageUrl TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertNotification(String action, String title, String message, String content, String imageUrl) {
        String[] values = { action, title, message, content, imageUrl };
        ContentValues row = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            row.put(FIELDS[i], values[i]);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE, null, row);
        db.close();
    }

    /** All rows as a JSON array, newest first. */
    public String getAllNotifications() {
        JSONArray rows = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        // Ordering by the AUTOINCREMENT id puts the last inserted row first. SQLite does not reuse
        // ids after clearTable deletes the rows, so numbering continues from the highest id used.
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            rows.put(toJSON(cursor));
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    /** The row with that id as a JSON object, or {} when there is none. */
    public String getNotification(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, "id = ?", new String[]{ String.valueOf(id) }, null, null, null);
        String row = cursor.moveToFirst() ? toJSON(cursor).toString() : "{}";
        cursor.close();
        db.close();
        return row;
    }

    public void clearTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, null, null);
        db.close();
    }

    private JSONObject toJSON(Cursor cursor) {
        JSONObject row = new JSONObject();
        try {
            // The query selects every column (null projection), so getColumnIndex finds each name.
            // The index is looked up again for every row.
            row.put("id", cursor.getInt(cursor.getColumnIndex("id")));
            for (String field : FIELDS) {
                row.put(field, cursor.getString(cursor.getColumnIndex(field)));
            }
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so the public readers declare no checked
            // exception.
            throw new RuntimeException(e);
        }
        return row;
    }
}
