/*
 * Stores a BadgePositionOverride in JSON as its string form. Reading passes the value's toString
 * to fromString, so a null JSON value arrives there as the text "null".
 */
package com.minevel.aideal.model

import com.minevel.aideal.BadgePositionOverride
import com.minevel.common.json.ValueSerializer

internal object BadgePositionOverrideSerializer : ValueSerializer<BadgePositionOverride> {

    override fun fromJsonValue(jsonValue: Any?): BadgePositionOverride {
        return BadgePositionOverride.fromString(jsonValue.toString())
    }

    override fun toJsonValue(value: BadgePositionOverride): Any {
        return value.toString()
    }
}
