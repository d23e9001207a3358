/*
 * Adds helpers to org.json objects and arrays, each synchronizing on its receiver while reading
 * out typed values, lists or a map.
 */
@file:JvmName("JsonExtensionsKt")

package com.minevel.common.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns backup when the key is missing or maps to a non-string, such as a number.
 */
fun JSONObject.optStringOr(name: String, backup: String?): String? = synchronized(this) {
    when (val value = opt(name)) {
        is String -> value
        else -> backup
    }
}

fun JSONArray.toLongList(): List<Long> = synchronized(this) {
    val result = mutableListOf<Long>()
    for (i in 0 until length()) {
        // Any number, Integer included, is taken as a long; a non-number throws ClassCastException.
        result.add((get(i) as Number).toLong())
    }
    result
}

fun JSONObject.optJSONObjectList(name: String): List<JSONObject> = synchronized(this) {
    val result = mutableListOf<JSONObject>()
    // A missing or non-array value yields an empty list; a non-object element makes getJSONObject
    // throw.
    optJSONArray(name)?.let { array ->
        for (i in 0 until array.length()) {
            result.add(array.getJSONObject(i))
        }
    }
    result
}

fun JSONObject.toMap(): Map<String, Any> = synchronized(this) {
    val result = mutableMapOf<String, Any>()
    for (key in keys()) {
        result[key] = get(key)
    }
    result
}
