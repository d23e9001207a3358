/*
 * Holds the API key and the campaign configs keyed by elementId as a string.
 */
package com.minevel.aideal.model

internal data class Configs(
    val apikey: String,
    val campaignObjectsByElementId: Map<String, CampaignConfig>
)
