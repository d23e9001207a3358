/*
 * Builds request URLs for a remote recommendation service, sends them through the injected
 * RestClient, and hands the replies to caller callbacks. Each request method follows the same
 * path: check the inputs, assemble a path string, test it with java.net.URL, add query parameters
 * through an Android Uri builder, then issue a GET. Tag and product replies are decoded into
 * TagsResponse or ProductsResponse. Bad input and decoding failures are reported through onError
 * as the shared RecommendationException instances, while transport errors are passed on unchanged.
 * getRecommendation works differently: it merges caller-supplied JSON query parameters and always
 * answers through one callback with either the raw JSONObject or null.
 */
package com.minevel.aiqua.recommendation

import android.net.Uri
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.rest.RestClient
import org.json.JSONObject
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URL

/**
 * baseUrl is the prefix of every request path and appId is its first variable path segment. uid is
 * sent only as the "uid" query parameter, in getTagsForUser and getRecommendation.
 */
class RecommendationClient(
    private val baseUrl: String,
    private val appId: String,
    private val uid: Long,
    private val restClient: RestClient
) : RecommendationSource {

    /**
     * Joins the tags with commas and no trailing separator, so ["a","b","c"] gives "a,b,c" and an
     * empty list gives "". Commas inside a tag are not escaped here.
     */
    private fun joinTags(tags: ArrayList<String>): String {
        return StringBuilder().apply {
            tags.forEachIndexed { index, tag ->
                append(tag)
                if(index != tags.lastIndex) {
                    append(",")
                }
            }
        }.toString()
    }

    @Synchronized
    override fun getPopularTags(
        scenarioId: String,
        request: PopularTagsRequest,
        onResponse: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {

        // scenarioId is interpolated into the path, so an empty one would leave an empty segment.
        // The check fails before any network call, and onError runs synchronously on the calling
        // thread.
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        // scenarioId and appId go into the path without encoding, unlike the product and tag
        // values in the methods below.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/tags"

        try {
            // The URL object is built only to see whether it throws, and the result is discarded.
            // For example, a baseUrl without a known protocol fails here and is reported as
            // invalid input.
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        // buildUpon keeps the path and adds an encoded query, so numOfReturn 10 yields
        // "…/tags?num_items=10".
        val urlBuilder = Uri.parse(url).buildUpon().apply {
            appendQueryParameter("num_items", request.numOfReturn.toString())
        }

        val uri = urlBuilder.toString()
        Loggers.d("Popular tags recommendation URL: $uri")
        restClient.get(
            url = uri,
            headers = null,
            onResponse = { response ->
                val recommendations: TagsResponse
                try {
                    // The response is turned into text and read back through the common
                    // deserialize extension. Any exception, whatever its cause, becomes the single
                    // decodingError instance, and the original message is only logged.
                    recommendations = StringReader(response.toString()).deserialize(TagsResponse::class)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodingException.decodingError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                    // This leaves only the callback lambda, so onResponse is never called after a
                    // decoding failure.
                    return@get
                }
                onResponse?.invoke(recommendations)
            },
            onError = { error ->
                onError?.invoke(error)
                Loggers.e("Recommendation request error: ${error.message}")
            }
        )

    }

    @Synchronized
    override fun getTagsForProduct(
        scenarioId: String,
        request: ProductToTagsRequest,
        onResponse: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {

        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        // productId becomes its own path segment, so an empty value is rejected in the same way as
        // an empty scenarioId.
        if (request.productId.isEmpty()) {
            Loggers.e("ProductId is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        // Uri.encode escapes reserved characters, so a productId such as "a/b" stays in one
        // segment as "a%2Fb".
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/p/${Uri.encode(request.productId)}/tags"

        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        val urlBuilder = Uri.parse(url).buildUpon().apply {
            appendQueryParameter("num_items", request.numOfReturn.toString())
        }

        val uri = urlBuilder.toString()
        Loggers.d("Product to tags recommendation URL: $uri")
        restClient.get(
            url = uri,
            headers = null,
            onResponse = { response ->
                val recommendations: TagsResponse
                try {
                    recommendations = StringReader(response.toString()).deserialize(TagsResponse::class)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodingException.decodingError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                    return@get
                }
                onResponse?.invoke(recommendations)
            },
            onError = { error ->
                onError?.invoke(error)
                Loggers.e("Recommendation request error: ${error.message}")
            }
        )

    }

    @Synchronized
    override fun getTagsForTag(
        scenarioId: String,
        request: TagToTagsRequest,
        onResponse: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {

        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        // An empty tag name would leave an empty path segment, so it is rejected as invalid input.
        if (request.tagName.isEmpty()) {
            Loggers.e("TagName is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        // The tag name is encoded in the same way, so spaces or slashes in it cannot split the
        // path.
        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/t/${Uri.encode(request.tagName)}/tags"

        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        val urlBuilder = Uri.parse(url).buildUpon().apply {
            appendQueryParameter("num_items", request.numOfReturn.toString())
        }

        val uri = urlBuilder.toString()
        Loggers.d("Tag to tags recommendation URL: $uri")
        restClient.get(
            url = uri,
            headers = null,
            onResponse = { response ->
                val recommendations: TagsResponse
                try {
                    recommendations = StringReader(response.toString()).deserialize(TagsResponse::class)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodingException.decodingError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                    return@get
                }
                onResponse?.invoke(recommendations)
            },
            onError = { error ->
                onError?.invoke(error)
                Loggers.e("Recommendation request error: ${error.message}")
            }
        )

    }

    /**
     * Returns one page of products matching the tags. The paging inputs travel as query
     * parameters, and hasNextPage is computed on this side from the reply's totalItem.
     */
    override fun getProductsForTags(
        scenarioId: String,
        request: TagsToProductsRequest,
        onResponse: ((ProductsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/products"

        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        val urlBuilder = Uri.parse(url).buildUpon().apply {
            appendQueryParameter("num_items", request.numOfReturn.toString())
            // The joined list is percent-encoded by appendQueryParameter. An empty tag list still
            // sends "tags" with an empty value.
            appendQueryParameter("tags", joinTags(request.tags))
            appendQueryParameter("page_num", request.requestedPage.toString())
            // A negative seed means no seed is sent, so -1 omits the parameter while 0 is sent as
            // "seed=0".
            if(request.seed >= 0) {
                appendQueryParameter("seed", request.seed.toString())
            }
        }

        val uri = urlBuilder.toString()
        Loggers.d("Tag to products recommendation URL: $uri")
        restClient.get(
            url = uri,
            headers = null,
            onResponse = { response ->
                val recommendations: ProductsResponse
                try {
                    recommendations = StringReader(response.toString()).deserialize(ProductsResponse::class)
                    // Pages are counted from zero. With 20 items per page and totalItem 45, page 0
                    // gives 20 < 45 (true), page 1 gives 40 < 45 (true), and page 2 gives 60 < 45
                    // (false). Because this line is inside the try, a failure here is also
                    // reported as decodingError.
                    recommendations.hasNextPage = (request.requestedPage + 1) * request.numOfReturn < recommendations.totalItem
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodingException.decodingError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                    return@get
                }
                onResponse?.invoke(recommendations)
            },
            onError = { error ->
                onError?.invoke(error)
                Loggers.e("Recommendation request error: ${error.message}")
            }
        )
    }

    @Synchronized
    override fun getTagsForUser(
        scenarioId: String,
        request: UserToTagsRequest,
        onResponse: ((TagsResponse) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {

        if (scenarioId.isEmpty()) {
            Loggers.e("ScenarioId is empty")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        val url = "$baseUrl/api/v1.0/$appId/scenarios/$scenarioId/user/tags"

        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "URL: $url is invalid")
            onError?.invoke(RecommendationException.InvalidInputException.invalidInput)
            return
        }

        val urlBuilder = Uri.parse(url).buildUpon().apply {
            // The caller's userId and this client's uid are both sent, under different parameter
            // names.
            appendQueryParameter("user_id", request.userId)
            appendQueryParameter("uid", uid.toString())
            appendQueryParameter("num_items", request.numOfReturn.toString())
        }

        val uri = urlBuilder.toString()
        Loggers.d("User to tags recommendation URL: $uri")
        restClient.get(
            url = uri,
            headers = null,
            onResponse = { response ->
                val recommendations: TagsResponse
                try {
                    // The raw reply body is logged at debug level before it is decoded.
                    Loggers.d(response.toString())
                    recommendations = StringReader(response.toString()).deserialize(TagsResponse::class)
                } catch (e: Exception) {
                    onError?.invoke(RecommendationException.ResponseDecodingException.decodingError)
                    Loggers.e("Recommendation response decoding error: ${e.message}")
                    return@get
                }
                onResponse?.invoke(recommendations)
            },
            onError = { error ->
                onError?.invoke(error)
                Loggers.e("Recommendation request error: ${error.message}")
            }
        )

    }

    /**
     * Both subclasses have private constructors and expose one shared instance each, so callers
     * can tell failures apart by type or by identity. Neither instance carries a message or a
     * cause.
     */
    sealed class RecommendationException: Exception() {
        class InvalidInputException private constructor(): RecommendationException() {
            companion object {
                @JvmStatic
                val invalidInput = InvalidInputException()
            }
        }

        class ResponseDecodingException private constructor(): RecommendationException() {
            companion object {
                @JvmStatic
                val decodingError = ResponseDecodingException()
            }
        }
    }

    /**
     * Copies each key of the JSON object onto the builder as text, skipping keys whose value is
     * JSONObject.NULL; {"a":1,"b":null} adds only "a=1". Nested objects or arrays are added as
     * their JSON text. A null object leaves the builder unchanged, and the same builder is
     * returned.
     */
    fun omitNullParameters(queryParameters: JSONObject?, uriBuilder: Uri.Builder) : Uri.Builder {
        queryParameters?.let {
            val keys = it.keys()
            keys.forEach { key ->
                try {
                    val value = it.get(key)
                    if (value != JSONObject.NULL) {
                        uriBuilder.appendQueryParameter(key, value.toString())
                    }
                } catch (e: Exception) {
                    // A failure on one key is logged and that key is skipped, so the remaining
                    // keys are still appended.
                    Loggers.e(e, "Error constructing query parameter for $key")
                }
            }
        }

        return uriBuilder
    }

    /**
     * Unlike the other methods, this one never decodes the reply. The caller receives the
     * JSONObject as delivered by RestClient, or null on any kind of failure.
     */
    @Synchronized
    override fun getRecommendation(
        scenarioId: String?,
        productId: String?,
        queryParameters: JSONObject?,
        response: (JSONObject?) -> Unit
    ) {

        // First check and validate input scenarioId
        if (scenarioId.isNullOrEmpty()) {
            // A null or empty scenarioId is answered with a null response
            Loggers.e("invalid scenarioId")
            response(null)
            return
        }

        // This path has an extra "app" segment before appId, which the tag and product endpoints
        // do not have.
        val url = "$baseUrl/api/v1.0/app/$appId/scenarios/$scenarioId/recommendation"

        try {
            URL(url)
        } catch (e: MalformedURLException) {
            Loggers.e(e, "Error fetching recommendation")
            response(null)
            return
        }

        // Create uri builder with the input scenarioId
        val uriBuilder = Uri.parse(url).buildUpon()
            .appendQueryParameter("uid", uid.toString())

        // Additional parameters
        productId?.let {
            // A null productId omits the parameter, but an empty string is still sent as
            // "product_id=".
            uriBuilder.appendQueryParameter("product_id", it)
        }

        // Rename the "num" key to "num_items"
        if (queryParameters != null && queryParameters.has("num")) {
            // This changes the caller's JSONObject in place. optInt falls back to 0 when "num"
            // cannot be read as a number, and an existing "num_items" is overwritten.
            queryParameters.put("num_items", queryParameters.optInt("num", 0))
            queryParameters.remove("num")
        }

        // Append the remaining non-null query parameters
        omitNullParameters(queryParameters, uriBuilder)

        // Convert the uri builder into String
        val uri = uriBuilder.toString()

        // Any "uid" or "product_id" keys in queryParameters are appended after the ones added
        // above rather than replacing them, so such a URL can carry the same key twice.
        Loggers.d("Recommendation URL: $uri")

        // Fetch and get the recommendation
        restClient.get(
            url = uri,
            headers = null,
            onResponse = {
                // Set the output response from the client
                response(it)
            },
            onError = {
                // On failure the error is not passed to the caller;
                // a null response is returned and the error is logged
                response(null)
                Loggers.e("Recommendation: Invalid scenarioId or query params")
            }
        )

    }
}
