/*
 * Declares the asynchronous lookups a recommendation backend provides, one per request type:
 * popular tags, tags for a product, tag or user, and products for a set of tags. Each takes the
 * scenario id and a typed request and reports through nullable success and error callbacks, and
 * RecommendationScenarioImpl picks the method by the request's runtime type.
 */
package com.minevel.aiqua.recommendation

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
import org.json.JSONException
import org.json.JSONObject

internal interface RecommendationSource {

    fun getPopularTags(
        scenarioId: String,
        request: PopularTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    )

    fun getTagsForProduct(
        scenarioId: String,
        request: ProductToTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    )

    fun getTagsForTag(
        scenarioId: String,
        request: TagToTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    )

    fun getProductsForTags(
        scenarioId: String,
        request: TagsToProductsRequest,
        onSuccess: ((ProductsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    )

    fun getTagsForUser(
        scenarioId: String,
        request: UserToTagsRequest,
        onSuccess: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    )

    /**
     * Unlike the typed lookups, every argument may be null, the result handed to the callback may
     * be null, and failure can surface as a thrown JSONException.
     */
    @Throws(JSONException::class)
    fun getRecommendation(scenarioId: String?, productId: String?, queryParameters: JSONObject?, response: (JSONObject?) -> Unit)
}
