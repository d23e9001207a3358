/*
 * Defines the event string table with an index on timestamp, which backs the oldest-first query.
 * The version is 1, and any version change, up or down, drops the table and recreates it empty, so
 * stored events are lost.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventStringDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    "minevel_event_string",
    null,
    1
) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
    CREATE TABLE minevel_event_string (
        _id INTEGER PRIMARY KEY,
        event_string TEXT NOT NULL,
        timestamp INTEGER NOT NULL
    )
""")
        db.execSQL("""
    CREATE INDEX IF NOT EXISTS idx_timestamp
    ON minevel_event_string (timestamp)
""")
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS minevel_event_string")
        onCreate(db)
    }
}
