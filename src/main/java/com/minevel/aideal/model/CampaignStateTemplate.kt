package com.minevel.aideal.model

import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import java.util.ArrayList

internal abstract class CampaignStateTemplate {

    private val stateFlowSet: Set<CampaignState>
        get() = setupStateSet()

    /**
     * Each pass calls changeState on currentState, and the loop ends only once stateFlowSet
     * contains currentState.
     */
    fun getNewState(currentState: CampaignState, pageTypes: ArrayList<PageType>): CampaignState {
        var newState: CampaignState

        do {
            newState = currentState.changeState(pageTypes)
        } while (!stateFlowSet.contains(currentState))

        return newState
    }

    /**
     * Subclasses return the states their flow allows. It is called again on each read of
     * stateFlowSet.
     */
    abstract fun setupStateSet(): Set<CampaignState>
}
