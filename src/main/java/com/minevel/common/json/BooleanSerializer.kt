/*
 * Converts between JSON booleans and Kotlin Boolean, passing null through and rejecting any other
 * value.
 */
package com.minevel.common.json

import com.minevel.common.MinevelException

object BooleanSerializer : ValueSerializer<Boolean> {
    override fun fromJsonValue(jsonValue: Any?): Boolean? {
        // Null satisfies this check and is returned as null.
        if (jsonValue !is Boolean?) throw MinevelException("Expected boolean, was $jsonValue")
        return jsonValue
    }

    override fun toJsonValue(value: Boolean): Boolean = value
}
