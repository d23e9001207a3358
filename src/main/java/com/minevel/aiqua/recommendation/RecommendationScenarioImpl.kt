package com.minevel.aiqua.recommendation

import com.minevel.aiqua.api.RecommendationScenario
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.Request
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest

/**
 * Sends each request to the source method for its concrete type, always with this scenario's id.
 */
internal class RecommendationScenarioImpl(
    override val scenarioId: String,
    private val recommendationService: RecommendationSource?
) : RecommendationScenario {

    private val notReady: Throwable
        get() = IllegalStateException("Recommendation is not available while the SDK is initializing or the recommendation url is invalid")

    override fun getProducts(
        request: Request,
        onSuccess: (ProductsResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The source is null until the remote config names a recommendation url.
        val recommendationService = recommendationService ?: return onError(notReady)
        // Only TagsToProductsRequest can produce products. With a source, any other Request
        // throws IllegalArgumentException right here, before onSuccess or onError can run.
        when (request) {
            is TagsToProductsRequest -> recommendationService.getProductsForTags(
                scenarioId,
                request,
                onSuccess,
                onError
            )

            else -> throw IllegalArgumentException("Request type is not supported")
        }
    }

    override fun getTags(
        request: Request,
        onSuccess: (TagsResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Four request types map to tag lookups. With a source, any other type throws
        // IllegalArgumentException right away, and neither callback is called.
        val recommendationService = recommendationService ?: return onError(notReady)
        when (request) {
            is PopularTagsRequest -> recommendationService.getPopularTags(
                scenarioId,
                request,
                onSuccess,
                onError
            )

            is UserToTagsRequest -> recommendationService.getTagsForUser(
                scenarioId,
                request,
                onSuccess,
                onError
            )

            is ProductToTagsRequest -> recommendationService.getTagsForProduct(
                scenarioId,
                request,
                onSuccess,
                onError
            )

            is TagToTagsRequest -> recommendationService.getTagsForTag(
                scenarioId,
                request,
                onSuccess,
                onError
            )

            else -> throw IllegalArgumentException("Request type is not supported")
        }
    }
}
