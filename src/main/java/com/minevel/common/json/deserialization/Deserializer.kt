package com.minevel.common.json.deserialization

import com.minevel.common.MinevelException
import java.io.Reader
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared across threads; every access goes through classInfo, which locks it.
 */
private val classInfoCache = ClassInfoCache()

/**
 * Parses one JSON object from [json] and builds [targetClass] from it through its constructor.
 * Throws JSONException for malformed JSON and MinevelException for a missing required value or a
 * value of the wrong type.
 */
fun <T : Any> deserialize(json: Reader, targetClass: KClass<T>): T =
    classInfo(targetClass).createInstance(JSONObject(json.readText()))

inline fun <reified T : Any> deserialize(json: Reader): T = deserialize(json, T::class)

private fun <T : Any> classInfo(cls: KClass<T>): ClassInfo<T> =
    synchronized(classInfoCache) { classInfoCache.get(cls) }

/**
 * Converts a parsed JSON value to [type]: numbers (also from numeric strings), Boolean, String,
 * List/ArrayList, Map with string keys and classes built through their constructor (or through
 * [targetClass], from DeserializeInterface, for the objects of this value). For Any the
 * parsed value is kept as is (JSONObject, JSONArray, String, Number or Boolean).
 */
internal fun jsonToValue(json: Any?, type: KType, targetClass: KClass<*>?): Any? {
    if (json == null || json == JSONObject.NULL) {
        if (!type.isMarkedNullable) throw MinevelException("Received null for non-null type $type")
        return null
    }
    // A type parameter or other non-class classifier is treated as Any, which keeps the raw value.
    val cls = type.classifier as? KClass<*> ?: Any::class
    // Numeric strings count as numbers: "12.9" gives 12 for an Int, since toInt truncates.
    val number = json as? Number ?: (json as? String)?.toDoubleOrNull()
    return when {
        cls == Any::class -> json
        cls == String::class -> json as? String
        cls == Boolean::class ->
            json as? Boolean ?: (json as? String)?.lowercase()?.toBooleanStrictOrNull()
        cls == Int::class -> number?.toInt()
        cls == Long::class -> number?.toLong()
        cls == Double::class -> number?.toDouble()
        cls == Float::class -> number?.toFloat()
        // Any type an ArrayList fits, such as List, Collection or Iterable, gets an ArrayList; a
        // Set does not fit and fails.
        cls.java.isAssignableFrom(ArrayList::class.java) -> (json as? JSONArray)?.let { array ->
            val elementType = type.arguments.firstOrNull()?.type ?: typeOf<Any?>()
            (0 until array.length()).mapTo(ArrayList()) {
                jsonToValue(array.get(it), elementType, targetClass)
            }
        }
        cls.java.isAssignableFrom(LinkedHashMap::class.java) -> (json as? JSONObject)?.let { obj ->
            val valueType = type.arguments.getOrNull(1)?.type ?: typeOf<Any?>()
            obj.keys().asSequence().associateWithTo(LinkedHashMap()) {
                jsonToValue(obj.get(it), valueType, targetClass)
            }
        }
        else -> (json as? JSONObject)?.let { classInfo(targetClass ?: cls).createInstance(it) }
    } ?: throw MinevelException("Expected ${cls.simpleName}, was $json")
}
