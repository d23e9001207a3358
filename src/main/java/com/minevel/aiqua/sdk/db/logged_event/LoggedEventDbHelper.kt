/*
 * Defines the logged event table in its own database file, with an index on timestamp that serves
 * the ordered, range and age queries. The version is 1, and any version change, up or down, drops
 * the table and recreates it empty, so all logged events are lost.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LoggedEventDbHelper(context: Context) : SQLiteOpenHelper(
    context,
    "minevel_logged_event.db",
    null,
    1
) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
    CREATE TABLE minevel_logged_event (
        _id INTEGER PRIMARY KEY,
        name TEXT NOT NULL,
        timestamp INTEGER NOT NULL,
        parameters TEXT
    )
""")
        db.execSQL("""
    CREATE INDEX IF NOT EXISTS idx_timestamp
    ON minevel_logged_event (timestamp)
""")
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS minevel_logged_event")
        onCreate(db)
    }
}
