/*
 * Carries one campaign's attributes for an element; only elementId and campaignId are required,
 * and every other field has a default.
 */
package com.minevel.aideal.model

/**
 * cronTime is set to epoch milliseconds at construction and is kept by copy; only isControl and
 * receivedSid can be reassigned.
 */
data class CampaignAttributes(
    val elementId: Int,
    val campaignId: Int,
    val couponCode: String? = null,
    var isControl: Boolean? = null,
    var receivedSid: String? = null,
    val policyId: Int? = null,
    val cronTime: Long = System.currentTimeMillis(),
    val configurationType: String? = null,
    val scoreThreshold: Double? = null,
    val phase: String? = null,
    val incentiveType: String? = null,
    val incentiveId: Int? = null,
    val segmentId: Int? = null,
    val isInformationCampaign: Boolean = false,
    val campaignArmId: Int? = null,
    val campaignArmMeta: Any? = null,
    val modelName: String? = null,
    val triggers: List<String> = emptyList()
)
