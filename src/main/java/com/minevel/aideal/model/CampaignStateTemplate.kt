package com.minevel.aideal.model

import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import java.util.ArrayList

internal abstract class CampaignStateTemplate {

    private val stateFlowSet: Set<CampaignState>
        get() = setupStateSet()

    /**
     * The template's transitions are set up first; then each pass moves on from the last state,
     * until the state reached is one of the template's.
     */
    fun getNewState(currentState: CampaignState, pageTypes: ArrayList<PageType>): CampaignState {
        val stateSet = stateFlowSet
        var newState = currentState

        do {
            newState = newState.changeState(pageTypes)
        } while (!stateSet.contains(newState))

        return newState
    }

    /**
     * Subclasses return the states their flow allows. It is called again on each read of
     * stateFlowSet.
     */
    abstract fun setupStateSet(): Set<CampaignState>
}
