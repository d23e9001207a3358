/*
 * Keeps serialized JSON events with their timestamps in a SQLite table, through one shared
 * instance per process. open() must run first to fetch the writable database. Until then the
 * database field is null, and the methods with a try block fall into their catch and return an
 * empty array, 0 or -1 instead of throwing. loadEvents calls queryAllEvents and passes the cursor
 * to readEvents, which closes it.
 */
package com.minevel.aiqua.sdk.db.event_string

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.minevel.common.MinevelLogger.Loggers
import org.json.JSONObject

class EventStringDatabase private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: EventStringDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): EventStringDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check stops two threads from each creating one. The context passed in
            // the first call is the one kept.
            return instance ?: synchronized(this) {
                instance ?: EventStringDatabase(context).also { instance = it }
            }
        }
    }

    private var database: SQLiteDatabase? = null
    private val helper = EventStringDbHelper(context)

    /**
     * Any error while reading, such as a missing column, discards the rows already read and
     * returns an empty array. use closes the cursor on every path.
     */
    private fun readEvents(cursor: Cursor): Array<String> {
        cursor.use { c ->
            return try {
                val events = arrayListOf<String>()
                while (c.moveToNext()) {
                    val eventIndex = c.getColumnIndexOrThrow("event_string")
                    val eventString: String = c.getString(eventIndex)
                    events.add(eventString)
                }
                events.toTypedArray()
            } catch (t: Throwable) {
                Loggers.d(t, "get event from cursor failed")
                arrayOf()
            }
        }
    }

    @SuppressLint("Recycle")
    private fun queryAllEvents(): Cursor? {
        return try {
            // Rows come back oldest first, at most 101 per call.
            database!!.query(
                "minevel_event_string",
                null,
                null,
                null,
                null,
                null,
                "timestamp ASC",
                "101" // read at most 101 events
            )
        } catch (t: Throwable) {
            Loggers.d(t, "get all events failed")
            null
        }
    }

    /**
     * Removes every row whose text equals the argument, so duplicates are deleted together.
     * Returns the number of rows removed.
     */
    fun deleteEvent(eventString: String): Int {
        return try {
            // SQL: "DELETE FROM table_name WHERE where_clause"
            database!!.delete(
                "minevel_event_string",
                "event_string == ?",
                arrayOf(eventString)
            )
        } catch (t: Throwable) {
            Loggers.d(t, "delete events failed")
            0
        }
    }

    fun count(): Int {
        // This method has no try block, so any failure, including one from a database that has not
        // been opened, reaches the caller.
        return DatabaseUtils.queryNumEntries(database, "minevel_event_string").toInt()
    }

    fun insertEvent(event: JSONObject, timestamp: Long): Long {
        val values = ContentValues().apply {
            put("event_string", event.toString())
            put("timestamp", timestamp)
        }
        return try {
            // Returns the new row id, or -1 if the insert fails.
            database!!.insert(
                "minevel_event_string",
                null,
                values
            )
        } catch (t: Throwable) {
            Loggers.d(t, "create event failed")
            -1
        }
    }

    fun deleteAll(): Int {
        return try {
            database!!.delete("minevel_event_string", null, null)
        } catch (t: Throwable) {
            Loggers.d(t, "delete all events failed")
            0
        }
    }

    fun loadEvents(): Array<String> {
        val cursor = queryAllEvents()
        return if (cursor == null) {
            arrayOf()
        } else {
            readEvents(cursor)
        }
    }

    fun open(): EventStringDatabase {
        // Opens or creates the database file, running the helper's onCreate or onUpgrade as
        // needed. An error here is not caught.
        database = helper.writableDatabase
        return this
    }
}
