package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class StandardTemplate : CampaignStateTemplate() {

  override fun setupStateSet(): Set<CampaignState> {
    return mutableSetOf(
      CampaignState.DEFAULT,
      CampaignState.READY.apply {
        // Sets transitions on the shared enum constants, which persist after this call. Here READY
        // stays in READY on a cart event.
        setWhenCart(CampaignState.READY)
      },
      CampaignState.FIRST_OFFER.apply {
        // Both offer states lead to FIRST_PRESENT on either a cart or a cart-form event.
        setWhenCart(CampaignState.FIRST_PRESENT)
        setWhenCartForm(CampaignState.FIRST_PRESENT)
      },
      CampaignState.OFFER.apply {
        setWhenCart(CampaignState.FIRST_PRESENT)
        setWhenCartForm(CampaignState.FIRST_PRESENT)
      },
      CampaignState.FIRST_PRESENT,
      CampaignState.PRESENT,
      CampaignState.DISABLED
    )
  }
}
