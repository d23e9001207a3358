/*
 * Describes one event requirement: an event name, parameter conditions joined by operator, and a
 * count compared through countOperator against how many matching logged events occurred. fromJson
 * validates fields in a fixed order (operator, name, count, count operator, conditions), so the
 * first bad field decides the error, and toJson writes the same five keys back.
 */
package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.Condition
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PreconditionEvent(
    val conditions: List<Condition>,
    val count: Int,
    val countOperator: CountOperator,
    val eventName: String,
    val operator: Operator
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("conditions", JSONArray(conditions.map { it.toJson() }))
            put("count", count)
            put("countOperator", countOperator.symbol)
            put("eventName", eventName)
            put("operator", operator.label)
        }
    }

    companion object {
        @Throws(PreconditionException::class)
        fun fromJson(jsonObject: JSONObject): PreconditionEvent {
            return try {
                val operator = Operator.fromLabel(jsonObject.getString("operator"))
                val eventName = jsonObject.getString("eventName")
                // getString turns a JSON null into the text null, so that text is refused along
                // with an empty name.
                if (eventName.isNullOrEmpty() || eventName == "null") {
                    throw PreconditionException("Illegal event name")
                }
                val count = jsonObject.getInt("count")
                // Count must be at least 1, so LESS_THAN with count 1 holds only when no matching
                // event was logged, and EQUAL can never ask for zero occurrences.
                if (count <= 0) {
                    throw PreconditionException("Illegal count: $count")
                }
                val countOperator = CountOperator.fromSymbol(jsonObject.getString("countOperator"))
                val conditions = jsonObject.getJSONArray("conditions")
                val list = ArrayList<Condition>()
                for (index in 0 until conditions.length()) {
                    val condition = conditions.getJSONObject(index)
                    // Each element must be a JSON object; anything else raises a JSONException,
                    // which is wrapped below.
                    list += Condition(condition)
                }
                PreconditionEvent(list, count, countOperator, eventName, operator)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }

    /**
     * Equality and hashCode cover the same five fields; comparing the conditions lists also relies
     * on Condition's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreconditionEvent) return false

        if (conditions != other.conditions) return false
        if (count != other.count) return false
        if (countOperator != other.countOperator) return false
        if (eventName != other.eventName) return false
        if (operator != other.operator) return false

        return true
    }

    override fun hashCode(): Int {
        var result = conditions.hashCode()
        result = 31 * result + count.hashCode()
        result = 31 * result + countOperator.hashCode()
        result = 31 * result + eventName.hashCode()
        result = 31 * result + operator.hashCode()
        return result
    }


    override fun toString(): String {
        return "PreconditionEvent(conditions=$conditions, count=$count, countOperator=$countOperator, eventName=$eventName, operator=$operator)"
    }
}
