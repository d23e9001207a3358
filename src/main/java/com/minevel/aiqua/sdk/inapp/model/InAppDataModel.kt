/*
 * Parses the top-level in-app payload: each object in the "campaigns" array becomes a Campaign
 * through Campaign.parse, in array order, and versionNo defaults to 0 when absent.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.optJSONObjectList
import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
data class InAppDataModel private constructor(
    val campaigns: List<Campaign>,
    val versionNo: Long,
) {

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(jsonObject: JSONObject) = InAppDataModel(
            campaigns = jsonObject.optJSONObjectList("campaigns").map(Campaign.Companion::parse),
            versionNo = jsonObject.optLong("versionNo", 0L),
        )
    }
}
