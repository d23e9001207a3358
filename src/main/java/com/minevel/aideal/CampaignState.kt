/*
 * Implements a campaign state machine in which each state object holds four transition targets,
 * and changeState picks one of them from the page types seen. The callers' page list goes through
 * the when in changeState, which returns the next singleton state to use. Strings map to states
 * through toString and valueOf, which are inverse on the lowercased object names. Any string that
 * matches no state becomes UNKNOWN.
 */
package com.minevel.aideal

import java.util.ArrayList

/**
 * States of Aideal Campaign
 */
sealed class CampaignState {
    /**
     * Name of this state in lowercase
     */
    val name
        get() = toString()

    /**
     * Transition targets read by changeState; they are vars on shared singleton objects, so
     * reassigning one changes the transition for every caller.
     */
    abstract var whenCart: CampaignState
    abstract var whenCartForm: CampaignState
    abstract var whenConversion: CampaignState
    abstract var whenElse: CampaignState

    override fun toString() = javaClass.simpleName.lowercase()

    /**
     * Checks run in order CART, CART_FORM, CONVERSION, so for FIRST_OFFER the list [CART,
     * CONVERSION] gives FIRST_PRESENT rather than DISABLED; an empty list takes whenElse.
     */
    fun changeState(pageTypes: ArrayList<PageType>): CampaignState = when {
        pageTypes.contains(PageType.CART) -> whenCart
        pageTypes.contains(PageType.CART_FORM) -> whenCartForm
        pageTypes.contains(PageType.CONVERSION) -> whenConversion
        else -> whenElse
    }

    /**
     * valueOf matches case-sensitively against toString, so "first_offer" gives FIRST_OFFER while
     * "FIRST_OFFER" gives UNKNOWN.
     */
    companion object {
        /**
         * Converts the state string to a state object
         *
         * @param stateString string of state
         * @return matching [CampaignState], or [UNKNOWN] if none matches
         */
        fun valueOf(stateString: String): CampaignState =
            CampaignState::class.sealedSubclasses
                .find { it.objectInstance?.toString() == stateString }
                ?.objectInstance
                ?: UNKNOWN
    }

    /**
     * Stays DEFAULT on cart and other pages; only a cart form or conversion page disables it.
     */
    object DEFAULT : CampaignState() {
        override var whenCart: CampaignState = DEFAULT
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DEFAULT
    }

    /**
     * Any list without cart, cart form or conversion pages moves READY to FIRST_OFFER.
     */
    object READY : CampaignState() {
        override var whenCart: CampaignState = READY
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = FIRST_OFFER
    }

    /**
     * Trace: a list with only ITEM gives OFFER, then a later CART gives FIRST_PRESENT.
     */
    object FIRST_OFFER : CampaignState() {
        override var whenCart: CampaignState = FIRST_PRESENT
        override var whenCartForm: CampaignState = FIRST_PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = OFFER
    }

    /**
     * Next state of [FIRST_OFFER]
     */
    object OFFER : CampaignState() {
        // cart or cart form page switches to the present states
        override var whenCart: CampaignState = FIRST_PRESENT
        override var whenCartForm: CampaignState = FIRST_PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = OFFER
    }

    /**
     * Holds for exactly one change: anything except a conversion page leads to PRESENT.
     */
    object FIRST_PRESENT : CampaignState() {
        override var whenCart: CampaignState = PRESENT
        override var whenCartForm: CampaignState = PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = PRESENT
    }

    /**
     * Next state of [FIRST_PRESENT]
     */
    object PRESENT : CampaignState() {
        override var whenCart: CampaignState = PRESENT
        override var whenCartForm: CampaignState = PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = PRESENT
    }

    /**
     * Stays disabled on every page type
     */
    object DISABLED : CampaignState() {
        override var whenCart: CampaignState = DISABLED
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DISABLED
    }

    /**
     * Reached through valueOf on an unmatched string, and goes to DISABLED on any page list.
     */
    object UNKNOWN : CampaignState() {
        override var whenCart: CampaignState = DISABLED
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DISABLED
    }
}
