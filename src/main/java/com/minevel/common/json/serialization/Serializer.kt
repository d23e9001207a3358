/*
 * Turns an object into JSON text by recursion: writeValue chooses the form from the runtime type
 * of each value, writeObject and writeArray emit the braces, brackets and commas and call
 * writeValue again for each member, and properties reads a plain object's public properties
 * through Kotlin reflection. The only state is the StringBuilder that serialize creates, and every
 * helper appends to it in turn, so output order is call order.
 */
package com.minevel.common.json.serialization

import com.minevel.common.json.JsonExclude
import com.minevel.common.json.JsonName
import com.minevel.common.json.ValueSerializer
import com.minevel.common.json.customSerializer
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the public properties of [obj] as a JSON object, under their JsonName if given and
 * through their CustomSerializer if given, leaving out JsonExclude fields. Nested objects, lists,
 * arrays and maps are written recursively; NaN and infinite numbers, which JSON cannot hold,
 * become null.
 */
fun serialize(obj: Any): String = buildString { writeValue(obj) }

/**
 * The order of the branches matters: Double and Float are caught before the general Number branch,
 * so NaN or an infinity gives null while 1.5f gives 1.5. JSONObject and JSONArray are written as
 * their own JSON text. Map keys go through toString, so mapOf(1 to "a") gives {"1":"a"}.
 */
private fun StringBuilder.writeValue(value: Any?) {
    when (value) {
        null -> append("null")
        is String, is Char -> append(JSONObject.quote(value.toString()))
        is Double, is Float ->
            append(if ((value as Number).toDouble().isFinite()) value.toString() else "null")
        is Number, is Boolean, is JSONObject, is JSONArray -> append(value.toString())
        is Map<*, *> -> writeObject(value.map { it.key.toString() to it.value })
        is Iterable<*> -> writeArray(value)
        is Array<*> -> writeArray(value.asIterable())
        else -> writeObject(properties(value))
    }
}

/**
 * Only public properties are written, each read through its getter. A serializer is applied only
 * to a non-null value, so null stays null, and its result goes back through writeValue, so it may
 * return a Map, List or org.json value. The cast lets toJsonValue take the value as Any?.
 */
@Suppress("UNCHECKED_CAST")
private fun properties(obj: Any): List<Pair<String, Any?>> =
    obj::class.memberProperties
        .filter { it.visibility == KVisibility.PUBLIC }
        .mapNotNull { property ->
            val field = property.javaField
            if (field?.isAnnotationPresent(JsonExclude::class.java) == true) return@mapNotNull null
            val value = property.getter.call(obj)
            val serializer = field?.customSerializer() as ValueSerializer<Any?>?
            (field?.getAnnotation(JsonName::class.java)?.name ?: property.name) to
                if (value != null && serializer != null) serializer.toJsonValue(value) else value
        }

/**
 * A comma goes before every entry but the first: [a to 1, b to null] gives {"a":1,"b":null}.
 * JSONObject.quote escapes quotes and control characters in each name.
 */
private fun StringBuilder.writeObject(entries: List<Pair<String, Any?>>) {
    append('{')
    entries.forEachIndexed { index, (name, value) ->
        if (index > 0) append(',')
        append(JSONObject.quote(name)).append(':')
        writeValue(value)
    }
    append('}')
}

/**
 * Same comma rule as writeObject: listOf(1, "x") gives [1,"x"], an empty list gives [].
 */
private fun StringBuilder.writeArray(values: Iterable<*>) {
    append('[')
    values.forEachIndexed { index, value ->
        if (index > 0) append(',')
        writeValue(value)
    }
    append(']')
}
