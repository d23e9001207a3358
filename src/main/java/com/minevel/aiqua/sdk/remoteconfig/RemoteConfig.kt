/*
 * Parses the remote configuration JSON, falling back to defaults for missing or unconvertible
 * values. The nested "endpoints" object goes to Endpoints.parse.
 */
package com.minevel.aiqua.sdk.remoteconfig

import org.json.JSONObject

data class RemoteConfig(
    val enablePushBooster: Boolean = false,
    val pbFetchInterval: Long = 0,
    val pbMaxCampaigns: Int = 1,
    val endpoints: Endpoints? = null
) {
    companion object {
        fun parse(rawJson: String): RemoteConfig {
            val json = JSONObject(rawJson)
            val enablePushBooster = json.optBoolean("enablePushBooster", false)
            val pbFetchInterval = json.optLong("pbFetchInterval", 0)
            // optInt also converts numeric strings, so "5" gives 5. A missing key gives 1.
            val pbMaxCampaigns = json.optInt("pbMaxCampaigns", 1)
            val endpointsJson = json.optJSONObject("endpoints")
            // A missing or non-object "endpoints" value leaves endpoints null.
            val endpoints = endpointsJson?.let { Endpoints.parse(it.toString()) }
            return RemoteConfig(enablePushBooster, pbFetchInterval, pbMaxCampaigns, endpoints)
        }
    }
}
