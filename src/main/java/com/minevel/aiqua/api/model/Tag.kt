package com.minevel.aiqua.api.model

/**
 * Represents a tag with relevant information and raw JSON representation.
 *
 * @property id The unique identifier for the tag.
 * @property tagName The name of the tag.
 * @property alg The algorithm associated with the tag.
 * @property rawJson The raw JSON representation of the tag.
 */
data class Tag(
    val id: String = "",
    val tagName: String = "",
    val alg: String = "",
    val rawJson: String = ""
)
