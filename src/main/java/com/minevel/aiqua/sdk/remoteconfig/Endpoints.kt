/*
 * Holds five optional endpoint strings and builds them from a JSON object string.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.json.optStringOr
import org.json.JSONObject

data class Endpoints(
    val dback: String? = null,
    val user: String? = null,
    val personalization: String? = null,
    val recommendation: String? = null,
    val cstudio: String? = null
) {
    companion object {
        /**
         * JSONObject throws if rawJson is not a JSON object, so callers must catch. Each key is
         * read on its own with a null default, so a missing key leaves only that field unset.
         */
        fun parse(rawJson: String): Endpoints {
            val json = JSONObject(rawJson)
            val dback = json.optStringOr("dback", null)
            val user = json.optStringOr("user", null)
            val personalization = json.optStringOr("personalization", null)
            val recommendation = json.optStringOr("recommendation", null)
            val cstudio = json.optStringOr("cstudio", null)
            return Endpoints(dback, user, personalization, recommendation, cstudio)
        }
    }
}
