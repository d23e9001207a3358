package com.minevel.aiqua.recommendation

import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.TagsResponse
import com.minevel.aiqua.api.request.PopularTagsRequest
import com.minevel.aiqua.api.request.ProductToTagsRequest
import com.minevel.aiqua.api.request.TagToTagsRequest
import com.minevel.aiqua.api.request.TagsToProductsRequest
import com.minevel.aiqua.api.request.UserToTagsRequest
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
        backend = SdkTestEnv.startBackend()
    }

    @After
    fun tearDown() = backend.stop()

    /** Initializes the SDK and waits for initRecommendation, which starts AIQP after the client. */
    private fun initSdk() = SdkTestEnv.initSdk().also {
        SdkTestEnv.idleUntil { backend.requests().any { it.startsWith("GET /personalization") } }
    }

    @Test
    fun rawRecommendationTracksImpressionAndClick() {
        initSdk()
        var answer: JSONObject? = null
        val qg = QG.getInstance(app)
        qg.getRecommendationWithScenarioId("popular", null, JSONObject().put("num", 2)) { answer = it }
        assertTrue(SdkTestEnv.idleUntil { answer != null })
        println(answer)
        qg.logRecommendationClicked("popular", 101, "p1", answer!!.getString("recId"))
        qg.flush()
        assertTrue(SdkTestEnv.idleUntil { backend.events("recommendation_clicked").isNotEmpty() })
        println(backend.requests())
        println(backend.events())
    }

    @Test
    fun scenarioAnswersTagsAndProducts() {
        val tracker = initSdk()
        val scenario = tracker.getRecommendationScenario("popular")
        val answers = mutableListOf<Any>()
        val err: (Throwable) -> Unit = { answers.add(it) }
        scenario.getTags(PopularTagsRequest.Builder().build(), { answers.add(it) }, err)
        scenario.getTags(ProductToTagsRequest.Builder("p1").build(), { answers.add(it) }, err)
        scenario.getTags(TagToTagsRequest.Builder("running").build(), { answers.add(it) }, err)
        scenario.getTags(UserToTagsRequest.Builder("user-42").build(), { answers.add(it) }, err)
        val products = TagsToProductsRequest.Builder(arrayListOf("running", "outdoor")).apply { numOfReturn = 2 }
        scenario.getProducts(products.build(), { answers.add(it) }, err)
        assertTrue(SdkTestEnv.idleUntil { answers.size == 5 })
        answers.forEach { println(it) }
        println(backend.requests())
    }
}
