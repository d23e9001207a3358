/*
 * Drives MinevelFlutterPlugin through a LocalBinaryMessenger on the "minevel_flutter" channel, the
 * way the Flutter engine and the Dart side call it. Before each test SdkTestEnv.startBackend
 * clears the SDK's static state and starts the backend, an activity is built, and the plugin is
 * attached to the engine and then to that activity. send waits for the single reply to each call
 * while running the main looper. Tests then check reply codes, stored preferences and profile, and
 * what the backend received after flushing.
 */
package com.minevel.minevel_flutter

import android.app.Activity
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.PushWork
import com.minevel.aiqua.sdk.PushWork.pushJson
import com.minevel.aiqua.sdk.SdkTestEnv
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.minevel.common.ApplicationStateDetector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.LocalBinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.AiquaBackend

/** The plugin as the Flutter engine joins it: attached with a binding, called on "minevel_flutter". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PushWork.CapturingJobScheduler::class])
class MinevelFlutterPluginTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own messenger, binding and
     * plugin.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = LocalBinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    private val plugin = MinevelFlutterPlugin()
    private lateinit var backend: AiquaBackend
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        PushWork.install()
        backend = SdkTestEnv.startBackend()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToEngine(binding)
        // The lambda serves as the activity binding and answers only with this activity.
        plugin.onAttachedToActivity { activity }
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The reply for a call that succeeds with no value.
     */
    private val ok = "success" to null

    /** Sends a call as Dart would; the reply is (code, message), ("success", value) or ("notImplemented", null). */
    private fun send(method: String, args: Map<String, Any?>?): Pair<String, Any?> {
        // Every reply is collected, not only the first, so a handler answering twice fails the
        // size check.
        val replies = mutableListOf<Pair<String, Any?>>()
        messenger.invokeMethod("minevel_flutter", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += "success" to result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode to errorMessage }
            override fun notImplemented() { replies += "notImplemented" to null }
        })
        // The handler may answer through the main looper, so the wait keeps it running for up to
        // 20 s.
        assertTrue("$method got no reply", SdkTestEnv.idleUntil { replies.isNotEmpty() })
        assertEquals(1, replies.size)
        return replies[0]
    }

    /**
     * hashMapOf with no pairs sends an empty map, not null; only send with null reaches the
     * missing-arguments answer.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = send(method, hashMapOf(*args))

    private fun configure() {
        // Waits for the personalization request, the same sign of applied remote config that
        // SdkTestEnv.initSdk uses.
        assertEquals(ok, call("configure", "appId" to SdkTestEnv.APP_ID, "version" to "3.1.0"))
        assertTrue(SdkTestEnv.idleUntil { backend.requests().any { it.startsWith("GET /personalization") } })
    }

    /**
     * Reads the profile the SDK has stored locally, not what was uploaded.
     */
    private fun profile() = JSONObject(EndpointRepository(app).getProfileAsString())

    @Test
    fun lifecycleAndConfigure() {
        // onAttachedToActivity initialized in-app in the foreground
        assertEquals(ApplicationStateDetector.AppState.FOREGROUND, ApplicationStateDetector.getInstance().getState())
        configure()
        // configure stores the app id and marks the SDK subtype as flutter with the given version,
        // and the remote config points the dback endpoint at the backend.
        assertEquals(SdkTestEnv.APP_ID, BundleUtil.getStringPreference(app, "appId"))
        assertEquals("flutter", EndpointRepository(app).getSdkSubType())
        assertEquals("3.1.0", EndpointRepository(app).getSdkSubVersion())
        assertEquals(backend.baseUrl() + "/dback", EndpointRepository(app).getDbackEndpoint())

        // Without an attached activity configure answers ILLEGAL_ARGUMENT; after reattaching it
        // succeeds again and also stores the optional senderId.
        plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("ILLEGAL_ARGUMENT", call("configure", "appId" to SdkTestEnv.APP_ID, "version" to "3.1.0").first)
        plugin.onReattachedToActivityForConfigChanges { activity }
        assertEquals(ok, call("configure", "appId" to SdkTestEnv.APP_ID, "version" to "3.1.0", "senderId" to "1234"))
        assertEquals("1234", BundleUtil.getStringPreference(app, "senderId"))

        // Detaching from the engine removes the channel handler, after which a call is answered
        // notImplemented.
        plugin.onDetachedFromEngine(binding)
        assertFalse(messenger.hasHandler("minevel_flutter"))
        assertEquals("notImplemented", call("flush").first)
    }

    @Test
    fun profileEventsAndId() {
        configure()
        // Method name paired with its argument key; each setter is given "v-" plus its key as the
        // value.
        val setters = listOf("setName" to "name", "setEmail" to "email", "setUserId" to "userId",
            "setPhoneNumber" to "phoneNo", "setFirstName" to "firstName", "setLastName" to "lastName", "setCity" to "city")
        setters.forEach { (method, key) -> assertEquals(ok, call(method, key to "v-$key")) }
        assertEquals(ok, call("setYearOfBirth", "year" to 1990))
        assertEquals(ok, call("setMonthOfBirth", "month" to 7))
        assertEquals(ok, call("setDayOfBirth", "day" to 14))
        assertEquals(ok, call("setCustomKey", "key" to "plan", "value" to "gold"))
        assertEquals(ok, call("logEvent", "eventName" to "purchase", "parameters" to hashMapOf("sku" to "p1"),
            "vts" to 89.5, "vtsCurr" to "USD"))
        // Each poll sends a flush through the channel until the purchase event reaches the
        // backend.
        assertTrue(SdkTestEnv.idleUntil { call("flush") == ok && backend.events("purchase").isNotEmpty() })

        val sent = backend.profiles()
        // The uploaded keys differ from the argument keys: userId becomes user_id, firstName
        // first_name, lastName last_name, and the birth fields take snake case, while phoneNo,
        // city and the custom key plan keep their names.
        assertEquals(listOf("v-name", "v-email", "v-userId", "v-phoneNo", "v-firstName", "v-lastName", "v-city", 1990, 7, 14, "gold"),
            listOf("name", "email", "user_id", "phoneNo", "first_name", "last_name", "city",
                "year_of_birth", "month_of_birth", "day_of_birth", "plan").map { sent.opt(it) })
        val purchase = backend.events("purchase")[0]
        assertEquals("p1", purchase.getJSONObject("parameters").getString("sku"))

        val id = call("getMinevelId")
        // The channel returns the same id that EventTracker holds.
        assertEquals("success" to EventTracker.getInstance(app).getMinevelId(), id)
        assertEquals(ok, call("renewMinevelId"))
        // renewMinevelId replaces it, so the next read differs.
        assertNotEquals(id, call("getMinevelId"))
    }

    @Test
    fun attributionWindowsAndDataTracking() {
        // These calls come before configure; the seconds are stored as long preferences, read here
        // with -1 as the default for absent.
        assertEquals(ok, call("setAttributionWindow", "seconds" to 120))
        assertEquals(ok, call("setClickAttributionWindow", "seconds" to 600))
        assertEquals(120L, BundleUtil.getLongPreference(app, "attributionWindow", -1))
        assertEquals(600L, BundleUtil.getLongPreference(app, "clickAttributionWindow", -1))

        val config = """{"default":{"collectLocation":true,"collectAaid":false}}"""
        // The config is JSON text whose default entry sets the flags; it is stored parsed, and
        // getDataTrackingConfig returns the same text.
        assertEquals(ok, call("setDataTrackingConfig", "config" to config))
        val stored = EventTracker.getInstance(app).getDataTrackingConfig()
        assertEquals(true to false, stored.collectLocation to stored.collectAaid)
        assertEquals("success" to config, call("getDataTrackingConfig"))
    }

    @Test
    fun recommendationAndClick() {
        // Before remote config names the recommendation server, the call still gets its one answer.
        assertEquals(ok, call("getRecommendation", "scenarioId" to "popular"))
        configure()
        // The num parameter limits the answer to two items.
        val answer = call("getRecommendation", "scenarioId" to "popular", "parameters" to hashMapOf("num" to 2))
        assertEquals(2, JSONObject(answer.second as String).getJSONArray("items").length())
        assertEquals(ok, call("logRecommendationClicked", "scenarioId" to "popular", "modelId" to 101,
            "productId" to "p1", "recommendationId" to "rec-1"))
        // modelId is accepted both as an Int and as a Long above the Int range, and both arrive as
        // model_id numbers.
        assertEquals(ok, call("logRecommendationClicked", "scenarioId" to "popular", "modelId" to 5000000000L,
            "productId" to "p2", "recommendationId" to "rec-1"))
        assertTrue(SdkTestEnv.idleUntil { call("flush") == ok && backend.events("recommendation_clicked").size == 2 })
        assertEquals(listOf(101L, 5000000000L),
            backend.events("recommendation_clicked").map { it.getJSONObject("parameters").getLong("model_id") })
        // Two getRecommendation calls were made, yet a single recommendation_impression event
        // reaches the backend.
        assertEquals(1, backend.events("recommendation_impression").size)
    }

    @Test
    fun pushAndStoredNotifications() {
        // A push built by pushJson is recognized; an empty JSON object is not.
        assertEquals("success" to true, call("isMinevelPush", "messageString" to pushJson(1)))
        assertEquals("success" to false, call("isMinevelPush", "messageString" to "{}"))
        assertEquals(ok, call("enableStoredNotifications"))
        // With a limit of 2 and three pushes, the stored list after PushWork.run holds only ids 2
        // and 3, the oldest dropped.
        assertEquals(ok, call("setStoredNotificationsLimit", "limit" to 2))
        for (id in 1L..3L) {
            assertEquals(ok, call("handleRemoteMessage", "messageString" to pushJson(id)))
        }
        PushWork.run()
        // Reads the stored notifications through the channel as a JSON array and keeps their ids
        // in stored order.
        fun ids() = JSONArray(call("getStoredNotifications").second as String)
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("notificationId") } }
        assertEquals(listOf(2L, 3L), ids())
        // Index 0 is the first in that order, id 2, leaving only 3.
        assertEquals(ok, call("deleteStoredNotification", "index" to 0))
        assertEquals(listOf(3L), ids())
        assertEquals(ok, call("deleteAllStoredNotifications"))
        assertEquals(emptyList<Long>(), ids())
        assertEquals(ok, call("hideInAppCampaigns"))
    }

    @Test
    fun argumentChecks() {
        // A null argument map is rejected even for flush, which succeeds with an empty map.
        assertEquals("ILLEGAL_ARGUMENT", send("flush", null).first)
        // setUniversalLinkDomains is answered NOT_SUPPORTED, unlike setGender, which gets
        // notImplemented.
        assertEquals("NOT_SUPPORTED", call("setUniversalLinkDomains").first)
        assertEquals("notImplemented", call("setGender", "gender" to 1).first)
        // Each call breaks one rule: a missing appId, an empty name, a missing email, a number
        // where a string is due, a zero year, a month as text, a negative day, a custom value
        // without its key, a zero or fractional window, a currency without vts, a modelId as text,
        // a config that is absent, not JSON or without default, and a negative limit or index.
        val bad = listOf(
            call("configure", "version" to "1"), call("setName", "name" to ""), call("setEmail"),
            call("setUserId", "userId" to 5), call("setYearOfBirth", "year" to 0), call("setMonthOfBirth", "month" to "7"),
            call("setDayOfBirth", "day" to -1), call("setCustomKey", "value" to 1),
            call("setAttributionWindow", "seconds" to 0), call("setClickAttributionWindow", "seconds" to 1.5),
            call("logEvent", "eventName" to "e", "vtsCurr" to "USD"),
            call("logRecommendationClicked", "scenarioId" to "s", "productId" to "p", "recommendationId" to "r", "modelId" to "1"),
            call("setDataTrackingConfig"), call("setDataTrackingConfig", "config" to "{"),
            call("setDataTrackingConfig", "config" to """{"other":{}}"""),
            call("setStoredNotificationsLimit", "limit" to -1), call("deleteStoredNotification", "index" to -1))
        bad.forEach { assertEquals("ILLEGAL_ARGUMENT", it.first) }
        // The rejected calls left no profile field and no attribution window behind.
        assertEquals(0, profile().length())
        assertEquals(-1L, BundleUtil.getLongPreference(app, "attributionWindow", -1))
        // A required value missing throws in the handler, which the engine answers as "error".
        assertEquals("error", call("logEvent", "parameters" to null).first)
        assertEquals("error", call("getRecommendation").first)
    }
}
