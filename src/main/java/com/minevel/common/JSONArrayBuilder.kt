/*
 * Wraps one JSONArray behind chainable put overloads, turning org.json's checked JSONException
 * into an unchecked RuntimeException so calls can be chained without try blocks. build returns
 * that same array, not a copy, so later puts still change it.
 */
package com.minevel.common

import org.json.JSONArray
import org.json.JSONException

class JSONArrayBuilder internal constructor() {
    private val jsonArray: JSONArray = JSONArray()
    /**
     * JSONArray rejects NaN and infinite doubles with JSONException, which surfaces here as
     * RuntimeException.
     */
    fun put(value: Double): JSONArrayBuilder {
        return try {
            jsonArray.put(value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun put(value: Int): JSONArrayBuilder {
        return try {
            jsonArray.put(value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    /**
     * An index past the end pads the gap with nulls, e.g. put(3, 1.0) on an empty array gives
     * [null, null, null, 1.0]; a negative index throws.
     */
    fun put(index: Int, value: Double): JSONArrayBuilder {
        return try {
            jsonArray.put(index, value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun put(index: Int, value: Int): JSONArrayBuilder {
        return try {
            jsonArray.put(index, value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun put(index: Int, value: Long): JSONArrayBuilder {
        return try {
            jsonArray.put(index, value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun put(index: Int, value: Any?): JSONArrayBuilder {
        return try {
            jsonArray.put(index, value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun put(value: Long): JSONArrayBuilder {
        return try {
            jsonArray.put(value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun put(value: Any?): JSONArrayBuilder {
        return try {
            jsonArray.put(value)
            this
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    fun build(): JSONArray {
        return jsonArray
    }
}
