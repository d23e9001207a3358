/*
 * Chainable wrapper around one JSONObject; putting a null value removes that name, and build
 * returns the live object, not a copy.
 */
package com.minevel.common

import org.json.JSONException
import org.json.JSONObject

class JSONObjectBuilder internal constructor() {
    private val jsonObject: JSONObject
    fun put(name: String, value: Any?): JSONObjectBuilder {
        return try {
            jsonObject.put(name, value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun build(): JSONObject {
        return jsonObject
    }

    init {
        jsonObject = JSONObject()
    }
}
