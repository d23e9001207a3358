/*
 * Defines the standard campaign flow: on cart READY stays READY, while FIRST_OFFER and OFFER move
 * to FIRST_PRESENT on cart or cart form; the other states get no transitions here.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class StandardTemplate : CampaignStateTemplate() {

  override fun setupStateSet(): Set<CampaignState> {
    return mutableSetOf(
      CampaignState.DEFAULT,
      CampaignState.READY.apply {
        whenCart = CampaignState.READY
      },
      CampaignState.FIRST_OFFER.apply {
        whenCart = CampaignState.FIRST_PRESENT
        whenCartForm = CampaignState.FIRST_PRESENT
      },
      CampaignState.OFFER.apply {
        whenCart = CampaignState.FIRST_PRESENT
        whenCartForm = CampaignState.FIRST_PRESENT
      },
      CampaignState.FIRST_PRESENT,
      CampaignState.PRESENT,
      CampaignState.DISABLED
    )
  }
}
