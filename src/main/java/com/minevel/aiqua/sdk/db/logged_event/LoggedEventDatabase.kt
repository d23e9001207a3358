/*
 * Records named events with timestamps and optional parameter text in a SQLite table, through one
 * shared instance per process, and limits the table by age and by row count. open() must run
 * before any other call. Until then the database field is null, and each method's catch returns an
 * empty array, 0 or -1. All deletes go through deleteWhere, and all reads go through readEvents,
 * which closes the cursor.
 */
package com.minevel.aiqua.sdk.db.logged_event

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.common.MinevelLogger.Loggers

class LoggedEventDatabase private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: LoggedEventDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): LoggedEventDatabase {
            // Double-checked locking, as in the event string database; the context passed in the
            // first call is the one kept.
            return instance ?: synchronized(this) {
                instance ?: LoggedEventDatabase(context).also { instance = it }
            }
        }
    }

    private var database: SQLiteDatabase? = null
    private val helper = LoggedEventDbHelper(context)

    private fun deleteWhere(whereClause: String?, whereArgs: Array<String>?): Int {
        return try {
            database!!.delete("minevel_logged_event", whereClause, whereArgs)
        } catch (t: Throwable) {
            Loggers.d(t, "delete events failed")
            0 // delete failed
        }
    }

    /**
     * Returns rows newest first, limited to maxItems, or null if the query throws.
     */
    private fun queryLatest(maxItems: Int): Cursor? {
        return try {
            database!!.query(
                "minevel_logged_event",
                null,
                null,
                null,
                null,
                null,
                "timestamp DESC",
                maxItems.toString()
            )
        } catch (t: Throwable) {
            Loggers.d(t, "get all events failed")
            null
        }
    }

    /**
     * Any error while reading discards the rows already read and returns an empty array. The
     * cursor is closed on every path.
     */
    private fun readEvents(cursor: Cursor): Array<LoggedEvent> {
        cursor.use { c ->
            return try {
                val events = ArrayList<LoggedEvent>()
                while (c.moveToNext()) {
                    val name: String = c.getString(c.getColumnIndexOrThrow("name"))
                    val timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"))
                    val params = c.getString(c.getColumnIndexOrThrow("parameters"))
                    events.add(LoggedEvent(name, timestamp, params))
                }
                events.toTypedArray()
            } catch (t: Throwable) {
                Loggers.d(t, "get events from cursor failed")
                arrayOf()
            }
        }
    }

    fun insertEvent(loggedEvent: LoggedEvent): Long {
        val values = ContentValues().apply {
            put("name", loggedEvent.name)
            put("timestamp", loggedEvent.timestamp)
            // A null parameters value is stored as SQL NULL, which the column allows.
            put("parameters", loggedEvent.parameters?.toString())
        }
        return try {
            database!!.insert(
                "minevel_logged_event",
                null,
                values
            )
        } catch (t: Throwable) {
            Loggers.d(t, "create event failed")
            -1
        }
    }

    /**
     * The timestamp bound is inclusive. The query has no ORDER BY, so row order is not guaranteed.
     */
    fun getEventsSince(timestamp: Long): Array<LoggedEvent> {
        try {
            val cursor = database!!.query(
                "minevel_logged_event",
                null,
                "timestamp >= ?",
                arrayOf(timestamp.toString()),
                null,
                null,
                null,
                null
            )
            cursor ?: return arrayOf()
            return readEvents(cursor)
        } catch (t: Throwable) {
            Loggers.d(t, "get events before timestamp failed")
            return arrayOf()
        }
    }

    fun deleteAll(): Int {
        return deleteWhere(
            null,
            null
        )
    }

    fun deleteExpired(): Int {
        // 86400 * 1000 is 86,400,000 ms, so rows older than 24 hours before now are removed.
        val before = System.currentTimeMillis() - 86400 * 1000
        return deleteWhere(
            "timestamp < ?",
            arrayOf(before.toString())
        )
    }

    fun trimOverflow(): Int {
        // Fetches one row more than the 200 kept, to tell whether the table has overflowed; a
        // failed query returns 0.
        val cursor: Cursor = queryLatest(201) ?: return 0
        cursor.use {
            if (it.count <= 200) {
                return 0
            }
            // The last row is the 201st newest, with timestamp t. Deleting rows where timestamp <
            // t + 1 removes it and every older row, plus any of the 200 newest that share t.
            // Example: 250 rows with distinct timestamps lose the 50 oldest, leaving 200.
            it.moveToLast()
            try {
                val timestamp = it.getLong(it.getColumnIndexOrThrow("timestamp")) + 1
                return deleteWhere(
                    "timestamp < ?",
                    arrayOf(timestamp.toString())
                )
            } catch (t: Throwable) {
                Loggers.d(t, "delete overflowed events failed")
                return 0
            }
        }
    }

    fun open(): LoggedEventDatabase {
        database = helper.writableDatabase
        return this
    }
}
