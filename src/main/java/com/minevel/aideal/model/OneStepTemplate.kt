/*
 * Defines the one-step campaign flow: READY moves to FIRST_OFFER on cart, and FIRST_OFFER and
 * OFFER both go to OFFER on cart or cart form.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class OneStepTemplate : CampaignStateTemplate() {

  override fun setupStateSet(): Set<CampaignState> {
    return mutableSetOf(
      CampaignState.DEFAULT,
      CampaignState.READY.apply {
        whenCart = CampaignState.FIRST_OFFER
      },
      CampaignState.FIRST_OFFER.apply {
        whenCart = CampaignState.OFFER
        whenCartForm = CampaignState.OFFER
      },
      CampaignState.OFFER.apply {
        whenCart = CampaignState.OFFER
        whenCartForm = CampaignState.OFFER
      },
      CampaignState.DISABLED
    )
  }
}
