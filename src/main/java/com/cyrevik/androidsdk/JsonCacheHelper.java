/*
 * Keeps JSON strings in a SQLite table used as a queue: insertJson appends rows, queryAll reads
 * every row with its id, and deleteRowsUpTo removes rows up to the last id a caller has handled.
 * AUTOINCREMENT keeps ids rising and never reuses them, so rows inserted after a read survive the
 * delete.
 */
package com.cyrevik.androidsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JsonCacheHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public JsonCacheHelper(Context context) {
        super(context, "capture", null, 3);
        // Opening the database here means that constructing the helper does disk I/O and runs
        // onCreate or onUpgrade.
        this.db = getWritableDatabase();
    }

    public int deleteRowsUpTo(int lastId) {
        int count = this.db.delete("json_table", "_id <= " + lastId, null);
        return count;
    }

    public Cursor queryAll() {
        Cursor cursor = this.db.query("json_table", new String[]{"_id", "data"}, null, null, null, null, null);
        return cursor;
    }

    public void insertJson(String json) {
        ContentValues values = new ContentValues();
        values.put("data", json);
        this.db.insert("json_table", null, values);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE json_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT);");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Moving to a new version drops every cached row rather than migrating it.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS json_table");
        onCreate(sqLiteDatabase);
    }
}
