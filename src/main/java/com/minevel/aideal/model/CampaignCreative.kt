/*
 * Pairs a creative's CSS text with its Views; both have defaults.
 */
package com.minevel.aideal.model

data class CampaignCreative(
    val css: String = "",
    val views: Views = Views(),
)
