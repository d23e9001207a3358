/*
 * Builds an immutable campaign record from JSON, passing the inApp object to InAppContent and
 * reading the other fields with defaults.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

data class Campaign private constructor(

    val rno: Int,

    val inApp: InAppContent,
    val notificationId: Long,
    val source: String,
    val type: String,
    val ttl: Long
) {

    companion object {
        fun parse(jsonObject: JSONObject): Campaign {
            val rno = jsonObject.optInt("rno", 0)
            // Unlike the other fields, inApp is required: getJSONObject throws JSONException when
            // it is absent or not an object, so parse fails.
            val inAppObj = jsonObject.getJSONObject("inApp")
            val inAppContent = InAppContent.fromJson(inAppObj)
            val notificationId = jsonObject.optLong("notificationId", -1)
            val source = jsonObject.optString("source", "")
            val type = jsonObject.optString("type", "")
            val ttl = jsonObject.optLong("ttl", 0)

            return Campaign(
                rno, inAppContent, notificationId, source, type, ttl
            )
        }
    }

}
