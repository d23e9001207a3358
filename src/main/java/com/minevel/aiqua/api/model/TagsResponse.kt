package com.minevel.aiqua.api.model

/**
 * Data class representing a response containing a list of tags along with related information.
 *
 * @property items The list of tags in the response.
 * @property message A message associated with the response.
 * @property scenarioId The identifier for the scenario related to the response.
 * @property modelId The identifier for the model used to generate the response.
 * @property recId The identifier for the recommendation.
 * @property expType The type of experiment (optional).
 */
data class TagsResponse(
    val items: List<Tag> = listOf(),
    val message: String = "",
    val scenarioId: String = "",
    val modelId: String = "",
    val recId: String = "",
    val expType: String = "normal"
)
