package com.minevel.common.json

import kotlin.reflect.full.createInstance

/**
 * Converts a field value to and from its JSON value (String, Number, Boolean, List, Map,
 * org.json JSONObject/JSONArray or null).
 */
interface ValueSerializer<T> {
    fun toJsonValue(value: T): Any?

    fun fromJsonValue(jsonValue: Any?): T?
}

/** The serializer named by this field's CustomSerializer annotation, if any. */
internal fun java.lang.reflect.Field.customSerializer(): ValueSerializer<*>? =
    getAnnotation(CustomSerializer::class.java)?.serializerClass?.let {
        // A Kotlin object is reused; any other serializer class is built per call and needs a
        // no-argument constructor.
        it.objectInstance ?: it.createInstance()
    }
