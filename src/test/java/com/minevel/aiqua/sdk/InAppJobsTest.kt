/*
 * Runs the in-app campaign jobs under Robolectric against a local backend seeded with three
 * campaigns. launch initializes the SDK, starts an activity and waits for the campaign sync. show
 * hands a payload to fetchAndShowInApp and waits until the campaign is logged as displayed,
 * received or failed, or until the expected view appears. The bridge and call helpers reach the
 * WebView JavaScript interfaces by reflection and drain the main looper after each call. Tests
 * check which view each campaign type gets, what interactions log, moving between activities,
 * hiding and resetting, and the exit push on first stop.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.minevel.aiqua.sdk.InAppTestSupport.campaign
import com.minevel.aiqua.sdk.InAppTestSupport.container
import com.minevel.aiqua.sdk.InAppTestSupport.find
import com.minevel.aiqua.sdk.InAppTestSupport.imageUrl
import com.minevel.aiqua.sdk.InAppTestSupport.loggedEvents
import com.minevel.aiqua.sdk.InAppTestSupport.loggedParams
import com.minevel.aiqua.sdk.inapp.InAppWebBridge
import com.minevel.aiqua.sdk.inapp.ui.BadgeLayout
import com.minevel.aiqua.sdk.inapp.ui.CreativeStudioView
import com.minevel.aiqua.sdk.inapp.ui.InAppLayout
import com.minevel.aiqua.sdk.inapp.ui.InAppWebLayout
import com.minevel.aiqua.sdk.inapp.ui.MessageView
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.syleza.sdk.QG
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AiquaBackend

@RunWith(RobolectricTestRunner::class)
class InAppJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: AiquaBackend

    @Before
    fun start() {
        // The rule matches cart_viewed only when its price parameter is greater than 10.
        val rule = JSONObject().put("eventName", "cart_viewed").put("operator", "and")
            .put("conditions", JSONArray().put(JSONObject().put("op", ">").put("param", "price").put("value", 10)))
        // 102's endTime is expected to count as expired, since the first test finds only one
        // stored campaign.
        backend = InAppTestSupport.startBackend(
            campaign(101, 1, extra = JSONObject().put("whenCond", rule)),
            campaign(102, 1, extra = JSONObject().put("endTime", 1700000001L)),
            campaign(103, 4))
    }

    @After
    fun stop() = backend.stop()

    /**
     * Runs every task pending on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): Pair<EventTracker, Activity> {
        val tracker = SdkTestEnv.initSdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Campaign 101 appearing in storage marks that the user sync has landed.
        assertTrue(SdkTestEnv.idleUntil { EndpointRepository(app).getCampaignIdentifier().contains("101") })
        return tracker to activity
    }

    /** fetchAndShowInApp and wait for the view of [type] (null: no view) on [activity]. */
    private fun show(tracker: EventTracker, activity: Activity, json: JSONObject, type: Class<out android.view.View>?): Any? {
        tracker.fetchAndShowInApp(activity, json.getJSONObject("inApp"))
        val id = json.getLong("notificationId")
        // The wait ends when a displayed, control-group or failed event logs this notificationId,
        // or when a view of the requested type appears. With a null type, only the logged events
        // can end it.
        assertTrue(SdkTestEnv.idleUntil { loggedParams("qg_inapp_displayed").plus(loggedParams("aiq_cg_received")).plus(loggedParams("qg_inapp_failed")).any { it.optLong("notificationId") == id } || type != null && container(activity)?.let { find(it, type) } != null })
        // Returns the found view, or null when no type was asked for or no view is present.
        return type?.let { t -> container(activity)?.let { find(it, t) } }
    }

    private fun bridge(webView: WebView, name: String): Any = shadowOf(webView).getJavascriptInterface(name)

    private fun call(target: Any, method: String, vararg args: Any) {
        // Takes the first declared method with this name, so overloads are not told apart. The
        // looper is drained afterwards so work the method posts has run.
        target.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(target, *args)
        idle()
    }

    @Test
    fun syncFromUserServerThenShowOnMatchingEvent() {
        val (tracker, activity) = launch()
        val stored = JSONArray(EndpointRepository(app).getCampaignIdentifier())
        assertEquals(1, stored.length()) // expired 102 dropped, inbox 103 kept out
        assertTrue(loggedEvents().contains("qg_inapp_received"))
        // The campaign image is cached under the "qginapp" folder during sync.
        assertNotNull(MediaCache.readCachedImage(app, imageUrl("icon101"), "qginapp"))

        // A price of 5 fails the "> 10" rule, so nothing is shown. A price of 20 passes.
        tracker.trackEventWithParams("cart_viewed", JSONObject().put("price", 5))
        idle()
        assertNull(container(activity))
        tracker.trackEventWithParams("cart_viewed", JSONObject().put("price", 20))
        assertTrue(SdkTestEnv.idleUntil { container(activity) != null })
        assertNotNull(find(container(activity)!!, BadgeLayout::class.java))
        assertTrue(loggedEvents().contains("qg_inapp_displayed"))
    }

    @Test
    fun fetchAndShowGivesEachTypeItsView() {
        val (tracker, activity) = launch()
        // Type 1 gets a badge, 3 a web layout, 5 an HTML layout and 6 a Creative Studio view.
        assertNotNull(show(tracker, activity, campaign(201, 1), BadgeLayout::class.java))
        assertNotNull(show(tracker, activity, campaign(203, 3), InAppWebLayout::class.java))
        assertNotNull(show(tracker, activity, campaign(205, 5, extra = JSONObject().put("htmlCreative", "<a>x</a>")), InAppLayout::class.java))
        assertNotNull(show(tracker, activity, campaign(206, 6, extra = JSONObject().put("creativeStudio",
            JSONObject().put("giosgInteractionId", "cs-1").put("version", "3"))), CreativeStudioView::class.java))
        // Type 0 shows no view and is logged only as a control-group receipt.
        show(tracker, activity, campaign(200, 0), null)
        assertTrue(loggedParams("aiq_cg_received").any { it.optLong("notificationId") == 200L })
        // 206 is not in the displayed list. In the bridge test, a Creative Studio campaign logs
        // its display only when its content sends "start".
        assertEquals(listOf(201L, 203L, 205L), loggedParams("qg_inapp_displayed").map { it.optLong("notificationId") })
    }

    @Test
    fun floatingInteractionsAreTracked() {
        val (tracker, activity) = launch()
        // The campaign starts expanded, has a close button, and carries a nested payload.
        val extra = JSONObject().put("expanded", true).put("badgeCloseButton", true)
            .put("qgPayload", JSONObject().put("coupon", "X1").put("item", JSONObject().put("sku", 7)))
        show(tracker, activity, campaign(301, 1, extra = extra), BadgeLayout::class.java)
        // Starting expanded logs exactly one toggle, with state "open".
        assertEquals("open", loggedParams("qg_inapp_toggled").single().getString("state"))
        find(container(activity)!!, MessageView::class.java)!!.performClick()
        idle()
        assertEquals(301L, loggedParams("qg_inapp_clicked").single().getLong("notificationId"))
        // The click opens the campaign's deep link as a new activity.
        assertEquals("exampleapp://sale/301", shadowOf(app).nextStartedActivity.dataString)
        container(activity)!!.findViewById<android.view.View>(com.syleza.qg.R.id.badgeCloseButton)!!.performClick()
        idle()
        assertNull(container(activity))
        assertTrue(loggedEvents().contains("qg_inapp_closed"))
    }

    @Test
    fun htmlBridgeAndCreativeStudioBridgesTrack() {
        val (tracker, activity) = launch()
        val html = show(tracker, activity, campaign(501, 5, extra = JSONObject().put("htmlCreative", "<a aiq-deeplink='x://y'>go</a>").put("expanded", true)), InAppLayout::class.java) as InAppLayout
        val htmlWeb = find(html, WebView::class.java)!!
        // Finishing the page load is what expands the HTML campaign and logs the open toggle.
        shadowOf(htmlWeb).webViewClient.onPageFinished(htmlWeb, "")
        idle()
        assertTrue(html.expanded)
        assertEquals("open", loggedParams("qg_inapp_toggled").single().getString("state"))
        // sendData takes a deep link, an event name and two flags. It logs both the named event
        // and a click.
        call(bridge(htmlWeb, "aiqMobileSdk"), "sendData", "x://y", "promo_tapped", false, false)
        assertTrue(loggedEvents().containsAll(listOf("promo_tapped", "qg_inapp_clicked")))

        val cs = show(tracker, activity, campaign(601, 6, extra = JSONObject().put("creativeStudio",
            JSONObject().put("giosgInteractionId", "cs-1").put("version", "3"))), CreativeStudioView::class.java) as CreativeStudioView
        val csWeb = find(cs, WebView::class.java)!!
        val android = bridge(csWeb, "Android")
        // Builds a Creative Studio message with this interaction id and a type prefixed with
        // "interactiondesigner:".
        fun giosg(type: String, extra: String = "") = call(android, "onGiosgInteractionEvent", "{\"interactionId\":\"cs-1\",\"type\":\"interactiondesigner:$type\"$extra}")
        giosg("start")
        assertTrue(loggedParams("qg_inapp_displayed").any { it.optLong("notificationId") == 601L })
        // A click with a redirect action logs qg_inapp_clicked, and "formdata" logs one lead-gen
        // event of type "creativeStudio".
        giosg("click", ",\"urlActions\":[{\"type\":\"redirect\",\"targetUrl\":\"https://shop.example/x\"}]")
        giosg("formdata")
        assertTrue(loggedParams("qg_inapp_clicked").any { it.optLong("notificationId") == 601L })
        assertEquals("creativeStudio", loggedParams("qg_inapp_lead_gen").single().getString("leadType"))

        // "p1" identifies the request. The answer comes back through evaluated JavaScript that
        // calls MinevelSdk.resolve with that id.
        call(bridge(csWeb, "MinevelSdk"), "getRecommendationByScenario", "p1", "{\"scenarioId\":\"popular\"}")
        assertTrue(SdkTestEnv.idleUntil { shadowOf(csWeb).lastEvaluatedJavascript?.contains("MinevelSdk.resolve(\"p1\"") == true })
        // The "exit" message removes the campaign container.
        giosg("exit")
        assertNull(container(activity))

        QG.getInstance(app).flush()
        // After a flush, the upload contains the lead-gen notification id.
        assertTrue(SdkTestEnv.idleUntil { backend.uploads().toString().contains("qg_lead_gen_notification_id") })
        // Without a Creative Studio endpoint, the show fails with reason
        // "missing_cstudio_endpoint" and no view appears.
        EndpointRepository(app).setCreativeStudioEndpoint(null)
        show(tracker, activity, campaign(602, 6, extra = JSONObject().put("creativeStudio",
            JSONObject().put("giosgInteractionId", "cs-2").put("version", "3"))), null)
        assertEquals("missing_cstudio_endpoint", loggedParams("qg_inapp_failed").single().getString("reason"))
    }

    @Test
    fun creativeStudioHostWithoutSchemeKeepsItsOwnLinksInside() {
        val (tracker, activity) = launch()
        // An endpoint given as a bare host, with no scheme.
        EndpointRepository(app).setCreativeStudioEndpoint("cstudio.example")
        val cs = show(tracker, activity, campaign(603, 6, extra = JSONObject().put("creativeStudio",
            JSONObject().put("giosgInteractionId", "cs-3").put("version", "3"))), CreativeStudioView::class.java) as CreativeStudioView
        val web = find(cs, WebView::class.java)!!
        // A link on that host is intercepted, and no activity is started, so it is handled inside
        // the WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://cstudio.example/next"))
        assertNull(shadowOf(app).nextStartedActivity)
        // The WebView is destroyed and the looper drained before the test ends.
        web.destroy()
        idle()
    }

    @Test
    fun openCampaignMovesToNextActivityAndCanBeHidden() {
        val (tracker, first) = launch()
        // An expanded badge with a 40 px margin is shown on the first activity.
        show(tracker, first, campaign(701, 1, extra = JSONObject().put("expanded", true).put("margin", 40)), BadgeLayout::class.java)
        // Starting a second activity moves the open campaign there. It keeps its expanded state
        // and is not logged as displayed a second time.
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        idle()
        assertNull(container(first))
        val moved = find(container(second)!!, BadgeLayout::class.java)!!
        assertTrue(moved.getExpanded())
        assertEquals(1, loggedParams("qg_inapp_displayed").size)

        tracker.hideInAppCampaigns()
        assertNull(container(second))
        tracker.showInAppCampaigns(second) // as written: marks the activity hidden
        tracker.trackEventWithParams("cart_viewed", JSONObject().put("price", 20))
        idle()
        assertNull(container(second))
        // After resetSdk, a matching event no longer triggers any campaign.
        tracker.resetSdk()
        assertFalse(InAppManager.getInstance(app).triggerEvent("cart_viewed", JSONObject().put("price", 20)))
    }

    @Test
    fun firstStopSendsTheExitPushOnce() {
        launch()
        EndpointRepository(app).setFirstExitPush("{\"notificationId\":8001,\"title\":\"Come back\",\"message\":\"Your cart is waiting\",\"type\":\"basic\"}")
        // Stopping this new activity is the first stop. It schedules exactly one job and clears
        // the first-launch flag.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertEquals(1, jobs.allPendingJobs.size)
        assertFalse(EndpointRepository(app).getFirstAppLaunch())
    }
}
