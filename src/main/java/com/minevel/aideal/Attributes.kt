package com.minevel.aideal

import com.minevel.common.MinevelLogger

/**
 * Use this to set any attributes of aiDeal campaign targeting, such as page type or price.
 * @property pageType [PageType]
 * @property pageTypes List< [PageType]>
 * @property loggedIn Boolean
 * @property itemPrice Float
 * @property cartPrice Float
 */
class Attributes private constructor(
    val pageType: PageType?,
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?
) {
    /**
     * Builder for generating an [Attributes] instance.
     */
    class Builder {
        /**
         * Every field stays null until its setter is called, so unset attributes reach Attributes
         * as null.
         */
        private var pageType: PageType? = null
        private var pageTypes: ArrayList<PageType>? = null
        private var loggedIn: Boolean? = null
        private var itemPrice: Float? = null
        private var cartPrice: Float? = null

        /**
         * Set the page type of where you would like to show the badge.
         * @param pageType [PageType]
         */
        fun pageType(pageType: PageType?): Builder {
            this.pageType = pageType
            checkIfPageTypeAndPageTypesSetSimultaneously()
            return this
        }

        /**
         * Set the page types of where you want to show the badge.
         * @param pageTypes List< [PageType]>
         */
        fun pageTypes(pageTypes: ArrayList<PageType>?): Builder {
            this.pageTypes = pageTypes
            checkIfPageTypeAndPageTypesSetSimultaneously()
            return this
        }

        /**
         * Only logs a warning; both values are still kept and passed to build. An empty pageTypes
         * list does not count as set.
         */
        private fun checkIfPageTypeAndPageTypesSetSimultaneously() {
            if (pageType != null && pageTypes?.isNotEmpty() == true) {
                MinevelLogger.Loggers.w("pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")
            }
        }

        /**
         * Set if the user is logged in
         * @param isLogIn Boolean
         */
        fun loggedIn(isLogIn: Boolean?): Builder {
            this.loggedIn = isLogIn
            return this
        }

        /**
         * Set the price of item on the page
         * @param price [Float]
         */
        fun itemPrice(price: Float?): Builder {
            this.itemPrice = price
            return this
        }

        /**
         * Set the price of the cart if user is on cart page.
         * @param price [Float]
         */
        fun cartPrice(price: Float?): Builder {
            this.cartPrice = price
            return this
        }

        /**
         * Build the instance of [Attributes]
         */
        fun build(): Attributes {
            // No validation happens here; price values, including negatives, pass through as
            // given.
            return Attributes(pageType, pageTypes, loggedIn, itemPrice, cartPrice)
        }
    }
}
