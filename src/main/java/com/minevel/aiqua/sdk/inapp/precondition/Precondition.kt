/*
 * Holds one precondition: a time range plus an excludes group and an includes group of events,
 * serialised under the keys timeRange, excludes and includes. fromJson builds each part through
 * that part's own parser, so a validation error from any part propagates as a
 * PreconditionException, and JSON shape errors are wrapped into one.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONException
import org.json.JSONObject

class Precondition(
    val timeRange: TimeRange,
    val excludes: AdditionalCondition,
    val includes: AdditionalCondition
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("timeRange", timeRange.toJson())
            put("excludes", excludes.toJson())
            put("includes", includes.toJson())
        }
    }

    companion object {
        fun fromJson(jsonObject: JSONObject): Precondition {
            return try {
                val timeRange = TimeRange.fromJson(jsonObject.getJSONObject("timeRange"))
                val excludes = AdditionalCondition.fromJson(jsonObject.getJSONObject("excludes"))
                val includes = AdditionalCondition.fromJson(jsonObject.getJSONObject("includes"))
                // Either group may be empty, but not both: with two empty groups
                // PreconditionChecker.matches would return true for any event history, so such a
                // precondition is refused.
                if (excludes.events.isEmpty() && includes.events.isEmpty()) {
                    throw PreconditionException("Excludes and includes events are empty")
                }
                Precondition(timeRange, excludes, includes)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }

    /**
     * Equality and hashCode both cover all three parts, so they stay consistent with each other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Precondition) return false

        if (timeRange != other.timeRange) return false
        if (excludes != other.excludes) return false
        if (includes != other.includes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timeRange.hashCode()
        result = 31 * result + excludes.hashCode()
        result = 31 * result + includes.hashCode()
        return result
    }


    override fun toString(): String {
        return "Precondition(timeRange=$timeRange, excludes=$excludes, includes=$includes)"
    }
}
