/*
 * Checks how RecommendationClient turns request builders into URLs and reads the replies. The
 * RestClient used here records each GET URL and answers at once with the current reply. Because
 * that answer is synchronous, a helper can read the parsed result right after the call returns.
 * Errors from every call go into one shared list, so tests check them by position. The last test
 * instead goes through the SDK's scenario object after a reset.
 */
package com.minevel.aiqua.api

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.recommendation.RecommendationClient
import com.minevel.aiqua.recommendation.RecommendationClient.RecommendationException
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkTestEnv
import com.minevel.common.rest.RestClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The request builders' query parameters and paging, and how answers are read, against a recording RestClient. */
@RunWith(RobolectricTestRunner::class)
class RequestBuilderTest {
    /**
     * Every GET URL in call order. Tests compare the whole list.
     */
    private val urls = mutableListOf<String>()
    /**
     * The JSON that every GET answers with. Tests set it before making the call.
     */
    private var reply = JSONObject()
    private val rest = object : RestClient {
        override fun get(url: String, headers: Map<String, String>?, onResponse: (JSONObject?) -> Unit,
                         onError: (Throwable) -> Unit, connectTimeout: Int?, readTimeout: Int?) {
            urls.add(url)
            // The answer is given inside get itself, so the callbacks have already run when the
            // client method returns.
            onResponse(reply)
        }

        override fun post(url: String, headers: Map<String, String>?, body: JSONObject?, onResponse: (JSONObject?) -> Unit,
                          onError: (Throwable) -> Unit, connectTimeout: Int?, readTimeout: Int?) = throw UnsupportedOperationException()
    }
    /**
     * Base URL, app id and user id. The 42 shows up as uid=42 in the raw recommendation query.
     */
    private val client = RecommendationClient("http://reco.test", "app1", 42, rest)
    private val errors = mutableListOf<Throwable>()

    /**
     * Returns null when the call went to onError, because answer is then never set.
     */
    private fun products(builder: TagsToProductsRequest.Builder): ProductsResponse? {
        var answer: ProductsResponse? = null
        client.getProductsForTags("s1", builder.build() as TagsToProductsRequest, { answer = it }, { errors.add(it) })
        return answer
    }

    @Test
    fun productPagesCarryTagsPageAndSeed() {
        reply = JSONObject("""{"items":[{"id":"p1","price":"1.50","score":0.5,"position":1}],"totalItem":25}""")
        val builder = TagsToProductsRequest.Builder(arrayListOf("a", "b"))
        assertTrue(products(builder)!!.hasNextPage) // (0 + 1) * 10 < 25
        // nextPage raises page_num by one. Once a seed is set, it stays on every later request
        // built by the same builder.
        builder.nextPage()
        builder.seed(7)
        assertTrue(products(builder)!!.hasNextPage) // 20 < 25
        builder.nextPage()
        val last = products(builder)!!
        assertFalse(last.hasNextPage) // 30 >= 25
        // The price stays the string "1.50" as it was sent.
        assertEquals("1.50", last.items.single().price)
        // Tags are joined with a comma and sent encoded as %2C, and num_items defaults to 10.
        assertEquals(listOf(
            "http://reco.test/api/v1.0/app1/scenarios/s1/products?num_items=10&tags=a%2Cb&page_num=0",
            "http://reco.test/api/v1.0/app1/scenarios/s1/products?num_items=10&tags=a%2Cb&page_num=1&seed=7",
            "http://reco.test/api/v1.0/app1/scenarios/s1/products?num_items=10&tags=a%2Cb&page_num=2&seed=7"), urls)
    }

    @Test
    fun badInputAndUnreadableAnswersGoToOnError() {
        // An empty product id and an empty scenario id are both refused before any request is
        // made, as the empty URL list below shows.
        client.getTagsForProduct("s1", ProductToTagsRequest.Builder("").build() as ProductToTagsRequest, {}, { errors.add(it) })
        client.getPopularTags("", PopularTagsRequest.Builder().build() as PopularTagsRequest, {}, { errors.add(it) })
        assertTrue(urls.isEmpty())
        // items given as a string instead of an array cannot be decoded, yet the request is still
        // sent.
        reply = JSONObject("""{"items":"none"}""")
        client.getPopularTags("s1", PopularTagsRequest.Builder().apply { numOfReturn = 3 }.build() as PopularTagsRequest,
            {}, { errors.add(it) })
        assertEquals("http://reco.test/api/v1.0/app1/scenarios/s1/tags?num_items=3", urls.single())
        // assertSame shows the client reuses shared error instances rather than creating a new
        // exception each time.
        assertSame(RecommendationException.InvalidInputException.invalidInput, errors[0])
        assertSame(RecommendationException.InvalidInputException.invalidInput, errors[1])
        assertSame(RecommendationException.ResponseDecodingException.decodingError, errors[2])
    }

    @Test
    fun tagNameAndProductIdAreOnePathSegment() {
        reply = JSONObject("""{"items":[]}""")
        // The space, slash and hash are percent-encoded, so each value stays a single segment
        // under t/ or p/.
        client.getTagsForTag("s1", TagToTagsRequest.Builder("rain gear/boots").build() as TagToTagsRequest, {}, { errors.add(it) })
        client.getTagsForProduct("s1", ProductToTagsRequest.Builder("sku#12").build() as ProductToTagsRequest, {}, { errors.add(it) })
        // An empty tag name is refused and adds no URL.
        client.getTagsForTag("s1", TagToTagsRequest.Builder("").build() as TagToTagsRequest, {}, { errors.add(it) })
        assertEquals(listOf("http://reco.test/api/v1.0/app1/scenarios/s1/t/rain%20gear%2Fboots/tags?num_items=10",
            "http://reco.test/api/v1.0/app1/scenarios/s1/p/sku%2312/tags?num_items=10"), urls)
        assertSame(RecommendationException.InvalidInputException.invalidInput, errors.single())
    }

    @Test
    fun rawQueryRenamesNumAndSkipsNulls() {
        var answer: JSONObject? = null
        // num is sent as num_items at the end of the query, the JSONObject.NULL entry is dropped,
        // and uid and product_id come first. This path has /app/ before the app id.
        client.getRecommendation("s1", "p9", JSONObject().put("num", 4).put("filter", "{}").put("gone", JSONObject.NULL)) { answer = it }
        assertEquals("http://reco.test/api/v1.0/app/app1/scenarios/s1/recommendation?uid=42&product_id=p9&filter=%7B%7D&num_items=4", urls.single())
        // The reply object is handed over as it is, not copied.
        assertSame(reply, answer)
    }

    @Test
    fun scenarioBeforeRemoteConfigReportsAnError() {
        // After the reset no remote config is loaded, so getTags reports an IllegalStateException
        // through onError.
        SdkTestEnv.reset()
        val scenario = EventTracker.getInstance(RuntimeEnvironment.getApplication()).getRecommendationScenario("s1")
        scenario.getTags(PopularTagsRequest.Builder().build(), {}, { errors.add(it) })
        assertTrue(errors.single() is IllegalStateException)
    }
}
