/*
 * Represents a look-back window of a positive number of minutes or hours, at most 24 hours, stored
 * under the JSON keys unit and value. fromJson enforces those bounds, and durationMillis converts
 * the stored amount to milliseconds.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONException
import org.json.JSONObject

class TimeRange(private val unit: TimeUnit, val value: Int) {

    val durationMillis: Long
        get() {
            // Hours become minutes first: for example, 2 hours gives 120 minutes, and then 60 *
            // 120 * 1000 = 7,200,000 milliseconds.
            val minutes: Int = when (unit) {
                TimeUnit.MINUTE -> value
                TimeUnit.HOUR -> value * 60
            }
            // The leading Long keeps the product in Long arithmetic; the largest allowed range,
            // 1,440 minutes, yields 86,400,000.
            return 60.toLong() * minutes * 1000
        }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("unit", unit.label)
            put("value", value)
        }
    }

    companion object {
        @Throws(PreconditionException::class)
        fun fromJson(jsonObject: JSONObject): TimeRange {
            return try {
                val unit = TimeUnit.fromLabel(jsonObject.getString("unit"))
                val value = jsonObject.getInt("value")
                if (value <= 0) {
                    throw PreconditionException("Illegal time range value: $value")
                }
                // Exactly 1,440 minutes or 24 hours is still accepted; 1,441 minutes or 25 hours
                // throws.
                if ((unit == TimeUnit.MINUTE && value > 60 * 24) || (unit == TimeUnit.HOUR && value > 24)) {
                    throw PreconditionException("Time range should be less than 24 hours")
                }
                TimeRange(unit, value)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeRange) return false

        if (unit != other.unit) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = unit.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }


    override fun toString(): String {
        return "TimeRange(unit=$unit, value=$value)"
    }
}
