package com.minevel.aiqua.sdk.model

import org.json.JSONException
import org.json.JSONObject

/** An event as kept in the logged-event store, read back for in-app preconditions. */
class LoggedEvent(val name: String, val timestamp: Long, val parameters: JSONObject?) {

    constructor(name: String, timestamp: Long, parameters: String?) : this(name, timestamp, parse(parameters))

    private companion object {
        // Null or malformed JSON gives null parameters instead of throwing.
        fun parse(json: String?): JSONObject? = try {
            json?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }
    }
}
