package com.minevel.aiqua.api.model

/**
 * Class representing a response containing a list of products along with pagination details.
 *
 * @property items The list of products in the response.
 * @property message A message associated with the response.
 * @property scenarioId The identifier for the scenario related to the response.
 * @property modelId The identifier for the model used to generate the response.
 * @property recId The identifier for the recommendation.
 * @property expType The type of experiment (optional).
 * @property totalItem The total number of products available.
 * @property perPage The number of products per page.
 * @property pageNum The current page number.
 * @property hasNextPage Flag indicating whether there are more pages to fetch.
 */
class ProductsResponse(
    val items: List<Product> = listOf(),
    val message: String = "",
    val scenarioId: String = "",
    val modelId: String = "",
    val recId: String = "",
    val expType: String = "normal",
    val totalItem: Int = 0,
    val perPage: Int = 0,
    val pageNum: Int = 0,
) {
    /**
     * Not a constructor parameter, so it is left out of construction and starts false for every
     * instance; whoever builds the response must set it afterwards, or callers will always see no
     * further page.
     */
    var hasNextPage = false
}
