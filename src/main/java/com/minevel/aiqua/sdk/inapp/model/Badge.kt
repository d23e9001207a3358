/*
 * Holds a badge's alignment and deep-link flag, read from JSON by parse; alignment can change
 * later, and toJson writes both back.
 */
package com.minevel.aiqua.sdk.inapp.model

import org.json.JSONObject

/**
 * Badge's model
 */
data class Badge private constructor(
    var align: String,
    val asDeepLink: Boolean,
) {
    companion object {
        fun parse(jsonObject: JSONObject): Badge {
            // A missing align falls back to topLeft, and a missing asDeepLink falls back to false.
            val align = jsonObject.optString("align", "topLeft")
            val asDeepLink = jsonObject.optBoolean("asDeepLink", false)
            return Badge(align, asDeepLink)
        }
    }

    fun updatePosition(align: String) {
        this.align = align
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("align", align)
        json.put("asDeepLink", asDeepLink)
        return json
    }


}
