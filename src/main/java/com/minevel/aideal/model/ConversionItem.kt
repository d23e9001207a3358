/*
 * Describes one purchased item and can only be created through Builder, because the constructor is
 * private. Each setter returns the builder for chaining. build passes the current values, leaving
 * any unset ones null.
 */
package com.minevel.aideal.model

class ConversionItem private constructor(
    val id: String? = null,
    val name: String? = null,
    val url: String? = null,
    val price: Double? = null,
    val quantity: Int? = null
) {
    /**
     * The id is required here, even though the built item types it as nullable.
     */
    data class Builder(private val id: String) {

        private var name: String? = null
        private var url: String? = null
        private var price: Double? = null
        private var quantity: Int? = null

        fun name(name: String?) = apply { this.name = name }
        fun url(url: String?) = apply { this.url = url }
        fun price(price: Double?) = apply { this.price = price }
        fun quantity(quantity: Int?) = apply { this.quantity = quantity }

        fun build() = ConversionItem(
            id = id,
            name = name,
            url = url,
            price = price,
            quantity = quantity,
        )
    }
}
