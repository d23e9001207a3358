/*
 * Holds a campaign's per-element display settings and variables.
 */
package com.minevel.aideal.model

import com.minevel.common.json.CustomSerializer

/**
 * Only campaignId, elementId and variables lack defaults; templateType falls back to STANDARD.
 */
data class CampaignConfig(
    val campaignControlPercent: Int = 0,
    val campaignId: Int,
    val elementId: Int,
    val customCss: String? = null,
    @CustomSerializer(TemplateTypeSerializer::class)
    val templateType: TemplateType = TemplateType.STANDARD,
    val variables: Variables
)
