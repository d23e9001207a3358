/*
 * Drives the recommendation API end to end against a local backend. It covers raw scenario
 * recommendations, the impression and click events they upload, and the tag and product queries
 * made through a scenario object. Each test first initializes the SDK and waits for the
 * personalization request, which marks the end of initRecommendation. The recommend helper blocks
 * by idling until its callback fills in the answer. The uploaded helper reads events back from the
 * backend, calling stopDataCollection on every poll until one with the wanted name arrives.
 */
package com.minevel.aiqua.recommendation

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkTestEnv
import com.syleza.sdk.QG
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AiquaBackend

@RunWith(RobolectricTestRunner::class)
class RecommendationJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: AiquaBackend

    @Before
    fun setUp() {
        // Each test gets a fresh backend, which tearDown stops.
        backend = SdkTestEnv.startBackend()
    }

    @After
    fun tearDown() = backend.stop()

    /** Initializes the SDK and waits for initRecommendation, which starts AIQP after the client. */
    private fun initSdk() = SdkTestEnv.initSdk().also {
        // The personalization GET is the marker that AIQP has started after the client.
        SdkTestEnv.idleUntil { backend.requests().any { it.startsWith("GET /personalization") } }
    }

    private fun uploaded(eventName: String): List<JSONObject> {
        SdkTestEnv.idleUntil {
            // stopDataCollection is called on every poll, and the loop repeats until the backend
            // holds at least one event with this name. Only each event's "parameters" object is
            // returned.
            EventTracker.getInstance(app).stopDataCollection()
            backend.events(eventName).isNotEmpty()
        }
        return backend.events(eventName).map { it.getJSONObject("parameters") }
    }

    private fun recommend(scenarioId: String, filter: JSONObject): JSONObject {
        var answer: JSONObject? = null
        // The callback can run after this call returns, so the answer is read only once idleUntil
        // has seen it set. The second argument is passed as null.
        QG.getInstance(app).getRecommendationWithScenarioId(scenarioId, null, filter) { answer = it }
        assertTrue(SdkTestEnv.idleUntil { answer != null })
        return answer!!
    }

    @Test
    fun rawRecommendationTracksImpressionAndClick() {
        initSdk()
        val answer = recommend("popular", JSONObject().put("num", 2))
        // The "num" filter value 2 becomes num_items=2 in the query, and uid is the SDK's
        // minevelId.
        assertTrue(backend.requests().any { it.endsWith("/app/example-app/scenarios/popular/recommendation?uid=" +
                QG.getInstance(app).minevelId + "&num_items=2") })
        assertEquals(listOf("p1", "p2"), (0..1).map { answer.getJSONArray("items").getJSONObject(it).getString("id") })
        val impression = uploaded("recommendation_impression").single()
        // model_id is uploaded as the string "101", and recommendation_id must equal the answer's
        // recId.
        assertEquals("101", impression.getString("model_id"))
        assertEquals(answer.getString("recId"), impression.getString("recommendation_id"))
        // The click takes the scenario id, the model id as a number, the product id and the recId
        // from the answer.
        QG.getInstance(app).logRecommendationClicked("popular", 101, "p1", answer.getString("recId"))
        assertEquals("p1", uploaded("recommendation_clicked").single().getString("product_id"))
    }

    @Test
    fun impressionNeedsItemsOrAnEmptyNoRecAnswer() {
        initSdk()
        // The toys filter yields zero items. The last assertion shows that this empty answer
        // uploads no impression.
        val empty = recommend("popular", JSONObject().put("filter", """{"category":"toys"}"""))
        assertEquals(0, empty.getJSONArray("items").length())
        val holdout = recommend("holdout", JSONObject())
        assertEquals("no_rec", holdout.getString("expType"))
        // Only the holdout answer, which is empty with expType "no_rec", produces an impression.
        // So an empty answer counts only when it is a no-rec answer.
        assertEquals(listOf("holdout"), uploaded("recommendation_impression").map { it.getString("scenario_id") })
    }

    @Test
    fun scenarioAnswersTagsAndProducts() {
        val scenario = initSdk().getRecommendationScenario("popular")
        val answers = mutableMapOf<String, Any>()
        // Any failure callback fails the test by throwing.
        val failed: (Throwable) -> Unit = { throw AssertionError(it) }
        scenario.getTags(PopularTagsRequest.Builder().build(), { answers["popular"] = it }, failed)
        scenario.getTags(ProductToTagsRequest.Builder("p2").build(), { answers["product"] = it }, failed)
        scenario.getTags(TagToTagsRequest.Builder("rain").build(), { answers["tag"] = it }, failed)
        scenario.getTags(UserToTagsRequest.Builder("user-42").build(), { answers["user"] = it }, failed)
        // numOfReturn = 2 limits the product page to two items.
        val products = TagsToProductsRequest.Builder(arrayListOf("running", "outdoor")).apply { numOfReturn = 2 }
        scenario.getProducts(products.build(), { answers["products"] = it }, failed)
        // All five calls answer asynchronously, so the test waits until the map holds five
        // entries.
        assertTrue(SdkTestEnv.idleUntil { answers.size == 5 })

        // This helper casts the stored answer to TagsResponse and keeps only the tag names, in
        // order.
        val tags = { key: String -> (answers[key] as TagsResponse).items.map { it.tagName } }
        assertEquals(listOf("running", "outdoor", "road", "rain"), tags("popular"))
        assertEquals(listOf("running", "road"), tags("product"))
        assertEquals(listOf("outdoor"), tags("tag"))
        assertEquals("popular", (answers["user"] as TagsResponse).scenarioId)
        val page = answers["products"] as ProductsResponse
        assertEquals(listOf("p1", "p2"), page.items.map { it.id })
        assertEquals("89.00", page.items[0].price)
        assertEquals(0.9f, page.items[0].score!!, 0f)
        // totalItem is 4 while only 2 items came back, which is consistent with hasNextPage being
        // true.
        assertEquals(4, page.totalItem)
        assertTrue(page.hasNextPage)
        // The user-to-tags request sends user_id before uid in the query string.
        assertTrue(backend.requests().any { it.contains("/user/tags?user_id=user-42&uid=") })
    }
}
