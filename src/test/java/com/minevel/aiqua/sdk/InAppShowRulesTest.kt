/*
 * Checks the rules InAppManager applies when deciding whether a stored campaign may show, and the
 * badge's drag behaviour. start initializes the SDK, waits until the launch's own campaign sync
 * has stored its empty list, then replays the activity lifecycle to the manager. Each test then
 * writes its own campaigns with updateCampaigns and calls triggerEvent, whose Boolean result tells
 * whether the campaign matched. Campaigns built by c are type 1 and triggered by the event "e"
 * plus their id. Display histories hold millisecond timestamps, while startTime and endTime are in
 * seconds.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.minevel.aiqua.sdk.InAppTestSupport.campaign
import com.minevel.aiqua.sdk.InAppTestSupport.container
import com.minevel.aiqua.sdk.InAppTestSupport.find
import com.minevel.aiqua.sdk.InAppTestSupport.inapp
import com.minevel.aiqua.sdk.InAppTestSupport.loggedEvents
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventDatabase
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.ui.BadgeLayout
import com.minevel.aiqua.sdk.inapp.ui.BadgePosition
import com.minevel.aiqua.sdk.model.LoggedEvent
import com.minevel.aiqua.sdk.repo.EndpointRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
class InAppShowRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: AiquaBackend
    private lateinit var manager: InAppManager
    private lateinit var activity: Activity
    /**
     * now is taken once, in milliseconds. minute and day are also in milliseconds.
     */
    private val now = System.currentTimeMillis()
    private val minute = 60_000L
    private val day = 86_400_000L

    @Before
    fun start() {
        backend = InAppTestSupport.startBackend()
        SdkTestEnv.initSdk()
        manager = InAppManager.getInstance(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // the launch's own user fetch (no campaigns) lands first, so it can't overwrite the test's
        assertTrue(SdkTestEnv.idleUntil { EndpointRepository(app).getCampaignIdentifier().isNotEmpty() })
        // Replays the lifecycle so the manager knows the already-started activity.
        manager.replayActivityLifecycle(activity)
    }

    @After
    fun stop() = backend.stop()

    private fun c(id: Long, vararg kv: Pair<String, Any>) =
        campaign(id, 1, event = "e$id", extra = JSONObject().apply { kv.forEach { put(it.first, it.second) } })

    /**
     * Builds a display history from millisecond timestamps.
     */
    private fun history(vararg t: Long) = JSONArray(t.toList())

    private fun matches(id: Long, params: JSONObject? = null) = manager.triggerEvent("e$id", params)

    /**
     * Returns the notificationIds of the stored campaigns, in stored order.
     */
    private fun storedIds() = JSONArray(EndpointRepository(app).getCampaignIdentifier()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("notificationId") } }

    @Test
    fun timeWindowOnceCapsAndIntervals() {
        val secs = now / 1000
        val or = JSONObject().put("eventName", "e9").put("operator", "or").put("conditions", JSONArray()
            .put(JSONObject().put("op", "=").put("param", "a").put("value", 1))
            .put(JSONObject().put("op", "=").put("param", "b").put("value", 1)))
        // Traced from the expectations below: 1 began 10 s ago, 2 starts in 100 s, 3 is showOnce
        // and already shown, 4 was closed permanently, and 5 has used its two showings. 6 last
        // showed 5 minutes ago against a 10-minute interval, while 7 showed 20 minutes ago.
        manager.updateCampaigns(inapp(
            c(1, "startTime" to secs - 10), c(2, "startTime" to secs + 100),
            c(3, "showOnce" to true, "shown" to true), c(4, "closePermanent" to true),
            c(5, "maxNumTimesToShow" to 2, "displayHistory" to history(now - day, now - day)),
            c(6, "msgInterval" to 10, "displayHistory" to history(now - 5 * minute)),
            c(7, "msgInterval" to 10, "displayHistory" to history(now - 20 * minute)),
            c(8, "frequency" to 2, "cycle" to 1, "displayHistory" to history(now - 2 * minute, now - minute)),
            c(10, "frequency" to 2, "cycle" to 1, "displayHistory" to history(now - 3 * day, now - 2 * day)),
            c(11, "frequency" to 3, "cycle" to 1, "displayHistory" to history(now - 2 * minute, now - minute)),
            c(9, "whenCond" to or)))
        // 8 shows a frequency of 2 per cycle 1 already met by two showings in the last two
        // minutes, so it fails. 10's showings were days ago, and 11 still has room for a third, so
        // both pass.
        mapOf(1L to true, 2L to false, 3L to false, 4L to false, 5L to false, 6L to false, 7L to true,
            8L to false, 10L to true, 11L to true).forEach { (id, expected) -> assertEquals("campaign $id", expected, matches(id)) }
        // In the "or" rule, b = 1 alone is enough. a = 2 matches neither condition. Null params
        // fail and log "inapp_param_missing".
        assertTrue(matches(9, JSONObject().put("b", 1)))
        assertEquals(false, matches(9, JSONObject().put("a", 2)))
        assertEquals(false, matches(9, null))
        assertTrue(loggedEvents().contains("inapp_param_missing"))
    }

    @Test
    fun preconditionReadsTheLoggedEvents() {
        // The precondition needs at least two "viewed" events in the last 30 minutes and excludes
        // nothing.
        val pre = JSONObject().put("timeRange", JSONObject().put("unit", "minute").put("value", 30))
            .put("includes", JSONObject().put("operator", "AND").put("events", JSONArray().put(JSONObject()
                .put("eventName", "viewed").put("count", 2).put("countOperator", ">=").put("operator", "AND").put("conditions", JSONArray()))))
            .put("excludes", JSONObject().put("operator", "AND").put("events", JSONArray()))
        manager.updateCampaigns(inapp(c(1, "preconditions" to pre)))
        val db = LoggedEventDatabase.getInstance(app)
        // The event 40 minutes ago falls outside the window, so only one counts and the campaign
        // fails. The third event at now makes two.
        db.insertEvent(LoggedEvent("viewed", now - 40 * minute, null as JSONObject?))
        db.insertEvent(LoggedEvent("viewed", now - minute, null as JSONObject?))
        assertEquals(false, matches(1))
        db.insertEvent(LoggedEvent("viewed", now, null as JSONObject?))
        assertTrue(matches(1))
    }

    @Test
    fun expiryAndHistoryMerge() {
        val secs = now / 1000
        // 2's endTime is one second in the past, so only 1 and 3 are stored.
        manager.updateCampaigns(inapp(c(1, "messageNo" to 1), c(2, "endTime" to secs - 1), c(3, "messageNo" to 5)))
        assertEquals(listOf(1L, 3L), storedIds())
        // Showing campaign 1 adds one entry to its display history.
        manager.showCampaign(activity, InAppContent.fromJson(JSONArray(EndpointRepository(app).getCampaignIdentifier()).getJSONObject(0)), true)
        manager.updateCampaigns(inapp(c(1, "messageNo" to 2), c(3, "messageNo" to 4)))
        assertEquals(listOf(1L), storedIds()) // stored 3 has the higher messageNo
        val merged = JSONArray(EndpointRepository(app).getCampaignIdentifier()).getJSONObject(0)
        assertEquals(1, merged.getJSONArray("displayHistory").length())
        // The merged campaign keeps the earlier display history and takes the new messageNo 2.
        assertEquals(2, merged.getInt("messageNo"))
    }

    /**
     * Simulates a drag: down at the origin, moves to half and then the full offset, and up, 10 ms
     * apart, followed by a looper drain.
     */
    private fun drag(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx / 2, dy / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, dx, dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, dx, dy, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun badgeDragsToTheOtherSideOrOntoTheDeleteTarget() {
        // The badge starts top-left with a 100 px margin.
        manager.showCampaign(activity, InAppContent.fromJson(c(1, "margin" to 100, "badge" to JSONObject().put("align", "topLeft")).getJSONObject("inApp")), true)
        shadowOf(Looper.getMainLooper()).idle()
        val layout = find(container(activity)!!, BadgeLayout::class.java)!!
        val badge = layout.findViewById<View>(com.syleza.qg.R.id.badgeView)!!
        val metrics = app.resources.displayMetrics
        // A drag across 80% of the screen width flips the badge to the right side. It rewrites
        // align to "topRight" and snaps to rightEdgeX within 0.5 px.
        drag(badge, metrics.widthPixels * 0.8f, 50f)
        assertEquals(BadgePosition.RIGHT, layout.direction)
        assertEquals("topRight", layout.campaign.badge?.align)
        assertEquals(layout.rightEdgeX, layout.draggableView.translationX, 0.5f)

        val density = metrics.density
        // The badge centre on screen is the layout translation plus the badge's offset plus 28 dp.
        val centerX = layout.draggableView.translationX + badge.left + 28 * density
        val centerY = layout.draggableView.translationY + badge.top + 28 * density
        // The centre is dragged to mid-width, 60 dp above the bottom, where dropping it removes
        // the campaign and logs it as closed.
        drag(badge, metrics.widthPixels / 2f - centerX, metrics.heightPixels - 60 * density - centerY)
        assertNull(container(activity))
        assertTrue(loggedEvents().contains("qg_inapp_closed"))
    }
}
