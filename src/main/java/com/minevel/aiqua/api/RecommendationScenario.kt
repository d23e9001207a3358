package com.minevel.aiqua.api

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.Request

/**
 * The recommendation scenario interface.
 */
interface RecommendationScenario {

    /**
     * @return scenario ID
     */
    val scenarioId: String

    /**
     * Get products based on the request.
     *
     * @param request The request to get products.
     * @param onSuccess The callback when get products successfully.
     * @param onError The callback when get products failed.
     */
    fun getProducts(request: Request, onSuccess: (ProductsResponse) -> Unit, onError: (e: Throwable) -> Unit)

    /**
     * Get tags based on the request.
     *
     * @param request The request to get tags.
     * @param onSuccess The callback when get tags successfully.
     * @param onError The callback when get tags failed.
     */
    fun getTags(request: Request, onSuccess: (TagsResponse) -> Unit, onError: (e: Throwable) -> Unit)
}
