/*
 * Models a group of precondition events joined by one AND or OR operator, and converts it to and
 * from JSON with the keys events and operator. Parsing reads the operator first, then each event,
 * and requires every event to carry that same operator, so one operator governs both how the group
 * combines its events and how each event combines its own conditions.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdditionalCondition(val events: List<PreconditionEvent>, val operator: Operator) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("events", JSONArray(events.map(PreconditionEvent::toJson)))
            put("operator", operator.label)
        }
    }

    companion object {
        @Throws(PreconditionException::class)
        fun fromJson(jsonObject: JSONObject): AdditionalCondition {
            // Any missing key or wrong JSON type surfaces as a PreconditionException; an empty
            // events array is accepted here and checked later by Precondition.
            return try {
                val operator = Operator.fromLabel(jsonObject.getString("operator"))
                val events = jsonObject.getJSONArray("events")
                val list = ArrayList<PreconditionEvent>()
                for (index in 0 until events.length()) {
                    val event = PreconditionEvent.fromJson(events.getJSONObject(index))
                    // A group labelled AND that holds an event labelled OR is rejected rather than
                    // mixed.
                    if (event.operator != operator) {
                        throw PreconditionException("Illegal precondition event operator: ${event.operator}")
                    }
                    list += event
                }
                AdditionalCondition(list, operator)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdditionalCondition) return false

        if (events != other.events) return false
        if (operator != other.operator) return false

        return true
    }

    override fun hashCode(): Int {
        var result = events.hashCode()
        result = 31 * result + operator.hashCode()
        return result
    }


    override fun toString(): String {
        return "AdditionalCondition(events=$events, operator=$operator)"
    }
}
