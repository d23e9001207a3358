/*
 * Models the event trigger of an in-app message as an event name, an operator and a list of
 * Condition objects. fromJson reads missing strings as empty and builds one Condition from each
 * object in "conditions". toJson writes the same three keys back, so InAppContent's clone round
 * trip keeps this value.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.Condition
import com.minevel.common.json.optJSONObjectList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
data class WhenCondition private constructor(
    val eventName: String,
    val operator: String,
    val conditions: List<Condition>,
) {

    @Throws(JSONException::class)
    fun toJson() = JSONObject().apply {
        put("eventName", eventName)
        put("operator", operator)
        // Each Condition is serialized with its own toJson, keeping list order.
        put("conditions", JSONArray(conditions.map(Condition::toJson)))
    }

    companion object {
        fun fromJson(jsonObject: JSONObject) = WhenCondition(
            eventName = jsonObject.optString("eventName", ""),
            operator = jsonObject.optString("operator", ""),
            conditions = jsonObject.optJSONObjectList("conditions").map(::Condition)
        )
    }
}
