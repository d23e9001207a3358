/*
 * Pairs a campaign and an element with an event name. Name lists the interaction events with the
 * string each one carries in event.
 */
package com.minevel.aideal.model

internal data class CampaignInteractionEvent(
    val campaignId: Int,
    val elementId: Int,
    val eventName: String
) {
    enum class Name(val event: String) {
        SHOW_OFFER_VIEW("show_offerview"),
        SHOW_PRESENT_VIEW("show_presentview"),
        CLICK_FILTER("click_filter"),
        CLICK_CLOSE("click_close"),
        CLICK_BADGE("click_badge"),
        TIME_OUT("timeout")
    }
}
