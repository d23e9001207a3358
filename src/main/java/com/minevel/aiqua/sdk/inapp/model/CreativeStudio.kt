/*
 * Maps a JSON payload to two string fields and back, using the same keys both ways, so toJson
 * output parses back.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

data class CreativeStudio private constructor(
    /* Creative Studio camp */
    val interactionId: String,
    val version: String
) {
    companion object {
        fun parse(jsonObject: JSONObject): CreativeStudio {
            // Missing keys become empty strings rather than null.
            val interactionId = jsonObject.optString("giosgInteractionId", "")
            val version = jsonObject.optString("version", "")
            return CreativeStudio(interactionId, version)
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("giosgInteractionId", interactionId)
        json.put("version", version)
        return json
    }




}
