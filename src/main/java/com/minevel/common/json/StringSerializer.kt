/*
 * Converts between JSON strings and Kotlin String, passing null through and rejecting any other
 * value.
 */
package com.minevel.common.json

import com.minevel.common.MinevelException

object StringSerializer : ValueSerializer<String> {
    override fun fromJsonValue(jsonValue: Any?): String? {
        // Null satisfies this check and is returned as null.
        if (jsonValue !is String?) throw MinevelException("Expected string, was: $jsonValue")
        return jsonValue
    }

    override fun toJsonValue(value: String): String = value
}
