package com.minevel.aiqua.api.model

/**
 * Represents a product item containing relevant information and metadata.
 *
 * @property id The unique identifier for the product.
 * @property availability The availability status of the product.
 * @property price The current price of the product.
 * @property originalPrice The original price of the product before any discounts.
 * @property title The title or name of the product.
 * @property description A brief description of the product.
 * @property image The URL of the product image.
 * @property url The URL for more information about the product.
 * @property category The category or classification of the product.
 * @property currency The currency in which the price is denoted.
 * @property score The relevance score or rating associated with the product (optional).
 * @property position The position or index of the product in a list or display (optional).
 * @property rawJson Raw JSON representation of the product (optional).
 */
data class Product(
    val id: String? = "",
    val availability: String? = "",
    val price: String? = "",
    val originalPrice: String? = "",
    val title: String? = "",
    val description: String? = "",
    val image: String? = "",
    val url: String? = "",
    val category: String? = "",
    val currency: String? = "",
    val score: Float? = 0f,
    val position: Int? = 0,
    val rawJson: String? = ""
)
