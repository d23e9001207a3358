package com.minevel.aideal

/**
 * Actions a host app logs through [com.minevel.AiDeal.log].
 */
enum class Action {
    /**
     * ItemActivity.addToCart logs this when the user adds the item.
     */
    DidAddToCart,
    DidRedeemCoupon
}
