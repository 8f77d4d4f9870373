/*
 * Creates the SQLite database that holds the event table, where the event_uuid column rejects
 * duplicate values. Any change of schema version, up or down, drops the table and recreates it
 * empty, so stored events never survive a version change.
 */
package com.solrolor.reports;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EventDbHelper extends SQLiteOpenHelper {
    public EventDbHelper(Context context) {
        // Schema version 9: opening with a higher or lower stored version runs onUpgrade or
        // onDowngrade.
        super(context, "EventReader.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY,text TEXT, event_datetime TIMESTAMP, event_uuid TEXT UNIQUE )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS event");
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("Winter_DB", "Upgrade DB " + String.valueOf(oldVersion) + " to " + String.valueOf(newVersion));
        db.execSQL("DROP TABLE IF EXISTS event");
        onCreate(db);
    }
}
