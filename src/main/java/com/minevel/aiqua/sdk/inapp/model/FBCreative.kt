/*
 * Converts two optional push objects between JSON and this model, keeping each one nullable.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.toMap
import org.json.JSONObject

data class FBCreative private constructor(
    /* Facebook camp */
    val fbPushPayload: Map<String, Any>?,
    internal val fbPushCard: FbPushCard?
) {
    companion object {
        fun parse(jsonObject: JSONObject): FBCreative {
            // optJSONObject returns null when the key is missing or not an object, which leaves
            // that field null.
            val fbPushPayload = jsonObject.optJSONObject("fb_push_payload")?.toMap()
            val fbPushCard = jsonObject.optJSONObject("fb_push_card")?.let{FbPushCard.parse(it)}

            return FBCreative(fbPushPayload, fbPushCard)
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        // org.json's put removes the key when the value is null, so absent fields are left out of
        // the output.
        json.put("fb_push_payload", fbPushPayload?.let { JSONObject(it) })
        json.put("fb_push_card", fbPushCard?.toJson())
        return json
    }


}
