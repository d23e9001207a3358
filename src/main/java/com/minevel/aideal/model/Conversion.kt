/*
 * Describes a conversion: an id plus optional order details. It can only be built through Builder,
 * because the constructor is private. Each Builder setter stores its value and returns the builder
 * for chaining. build passes the current values to the constructor, so anything never set stays
 * null.
 */
package com.minevel.aideal.model

import java.util.ArrayList

class Conversion private constructor(
    val id: String,
    val name: String? = null,
    val couponCodes: ArrayList<String>? = null,
    val totalQuantity: Int? = null,
    val totalPrice: Double? = null,
    val items: ArrayList<ConversionItem>? = null,
    val currency: String? = null,
) {
    /**
     * As a data class, it compares only the constructor id, so two builders with the same id are
     * equal even if their other fields differ.
     */
    data class Builder(private val id: String) {
        private var name: String? = null
        private var couponCodes: ArrayList<String>? = null
        private var totalQuantity: Int? = null
        private var totalPrice: Double? = null
        private var items: ArrayList<ConversionItem>? = null
        private var currency: String? = null

        fun name(name: String?) = apply { this.name = name }
        fun couponCodes(codes: ArrayList<String>?) =
            apply { couponCodes = codes }

        fun totalQuantity(quantity: Int?) =
            apply { totalQuantity = quantity }

        fun totalPrice(price: Double?) =
            apply { totalPrice = price }

        fun items(items: ArrayList<ConversionItem>?) =
            apply { this.items = items }

        /**
         * Stores the lowercase code from Currency.toString, so JPY becomes "jpy".
         */
        fun currency(currency: Currency) = apply { this.currency = currency.toString() }

        fun build() = Conversion(
            id = id,
            name = name,
            couponCodes = couponCodes,
            totalQuantity = totalQuantity,
            totalPrice = totalPrice,
            items = items,
            currency = currency
        )
    }
}
