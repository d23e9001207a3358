/*
 * Checks the rules that decide whether a push is shown or stored: blackout windows, expiry,
 * duplicates, network speed, a retried picture download, stored-notification expiry, drip
 * cancellation and booster limits. Each push goes through push(), which cancels notification
 * 281739 first, so a null result means the push was blocked. The stored events show what was
 * received and why a push was blocked.
 */
package com.minevel.aiqua.sdk

import android.app.Notification
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.minevel.aiqua.sdk.PushWork.app
import com.minevel.aiqua.sdk.PushWork.events
import com.minevel.aiqua.sdk.PushWork.pushJson
import com.minevel.aiqua.sdk.PushWork.qg
import com.minevel.aiqua.sdk.PushWork.queued
import com.minevel.aiqua.sdk.PushWork.run
import com.minevel.aiqua.sdk.PushWork.shown
import com.minevel.aiqua.sdk.notification.BlackoutWindow
import com.minevel.aiqua.sdk.notification.NotificationState
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/** The rules the push jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PushWork.CapturingJobScheduler::class])
class PushRulesTest {
    @Before
    fun setUp() = PushWork.install()

    /** Pushes the payload through NotificationJobIntentService; the id it is shown under, or null. */
    private fun push(id: Long, extra: String = ""): Long? {
        // Without this, a blocked push would still find the previous notification and return its
        // id.
        NotificationJobIntentService.cancelNotification(app, 281739)
        queued += qg(pushJson(id, extra = extra))
        run()
        // Titles are "T<id>", so stripping the "T" gives the id back.
        return shown()?.extras?.getString(Notification.EXTRA_TITLE)?.removePrefix("T")?.toLong()
    }

    /**
     * HHMM to milliseconds since midnight: 2315 becomes (23*60+15)*60000 = 83,700,000.
     */
    private fun utc(hhmm: Int) = ((hhmm / 100) * 60 + hhmm % 100) * 60_000L

    @Test
    fun blackoutWindowsWrapAcrossMidnight() {
        val night = BlackoutWindow.fromJson(JSONObject("""{"start":"2200","end":"0600"}"""))
        // 2200–0600 wraps midnight: 2315 and 0130 fall inside and so does 0600 itself, while 1200
        // and 2159 fall outside.
        assertTrue(night.contains(utc(2315)) && night.contains(utc(130)) && night.contains(utc(600)))
        assertFalse(night.contains(utc(1200)) || night.contains(utc(2159)))
        // Equal start and end make an empty window, not a whole day.
        assertFalse(BlackoutWindow.fromJson(JSONObject("""{"start":"0900","end":"0900"}""")).contains(utc(900)))
        // A window with a one-digit start and no end is INVALID.
        assertEquals(NotificationState.INVALID, BundleUtil.checkBlackout(JSONObject("""{"blackout":{"start":"9"}}"""), 0))

        // A whole-day window blocks push 1, yet it is logged as received with in_blackout_window
        // true, plus one aiq_notification_blocked.
        assertNull(push(1, ""","blackout":{"start":"0000","end":"2359"}"""))
        assertTrue(events("notification_received")[0].getJSONObject("parameters").getBoolean("in_blackout_window"))
        assertEquals(1, events("aiq_notification_blocked").size)
        assertEquals(2L, push(2, ""","blackout":{"start":"0000","end":"0000"}"""))
    }

    @Test
    fun expiredPushesAreBlocked() {
        // expiration_time is in seconds since the epoch.
        val now = System.currentTimeMillis() / 1000
        assertNull(push(3, ""","expiration_time":${now - 10}"""))
        assertTrue(events("notification_received")[0].getJSONObject("parameters").getBoolean("expired"))
        assertEquals(4L, push(4, ""","expiration_time":${now + 600}"""))
    }

    @Test
    fun duplicateIdAndRnoPairsAreDropped() {
        assertEquals(5L, push(5, ""","rno":1"""))
        // The same id with the same rno is dropped before its receipt is logged; a new rno shows
        // it again, so two receipts are counted.
        assertNull(push(5, ""","rno":1"""))
        assertEquals(5L, push(5, ""","rno":2"""))
        assertEquals(2, events("notification_received").size)
    }

    @Test
    fun slowerNetworksThanRequestedShowTextOnlyOrNothing() {
        PushWork.image("pic")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // A UMTS mobile connection, which the results treat as 3g: a 4G request is blocked unless
        // showTextOnly is set, in which case it shows without the picture; 3g and 2g requests show
        // normally.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED))
        val picture = ""","bigImageUrl":"pic","resize_image":false"""
        assertNull(push(6, """$picture,"networkType":"4G""""))
        assertEquals(7L, push(7, """$picture,"networkType":"4g","showTextOnly":true"""))
        assertFalse(shown()!!.extras.containsKey(Notification.EXTRA_PICTURE))
        assertEquals(8L, push(8, """$picture,"networkType":"3g""""))
        assertTrue(shown()!!.extras.containsKey(Notification.EXTRA_PICTURE))
        assertEquals(9L, push(9, """$picture,"networkType":"2g""""))
    }

    @Test
    fun pictureDownloadAsksAgainAfterAFailedAttempt() {
        val png = java.io.File("src/main/res/drawable/inapp_close_button.png").readBytes()
        var calls = 0
        val host = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        host.createContext("/") { ex ->
            if (calls++ == 0) ex.sendResponseHeaders(503, -1) else ex.sendResponseHeaders(200, png.size.toLong())
            // `calls` was already incremented, so more than 1 means this request got a 200.
            ex.responseBody.use { if (calls > 1) it.write(png) }
        }
        host.start()
        try {
            assertEquals(31L, push(31, ""","bigImageUrl":"http://127.0.0.1:${host.address.port}/p.png","resize_image":false"""))
            // Exactly one failure and one successful retry.
            assertEquals(2, calls)
            assertTrue(shown()!!.extras.containsKey(Notification.EXTRA_PICTURE))
        } finally {
            host.stop(0)
        }
    }

    @Test
    fun storedNotificationsDropExpiredOnes() {
        val now = System.currentTimeMillis() / 1000
        // Only 10 and 13, with an expiry in the future, remain stored in order; 11 has expired and
        // 12 carries no expiry.
        push(10, ""","expiry":${now + 600}""")
        push(11, ""","expiry":${now - 5}""")
        push(12)
        push(13, ""","expiry":${now + 600}""")
        val stored = JSONArray(NotificationStorage.getStoredNotificationString(app))
        assertEquals(listOf(10L, 13L), (0 until stored.length()).map { stored.getJSONObject(it).getLong("notificationId") })
    }

    @Test
    fun aClickCancelsThePendingDripPush() {
        push(14, ""","qgDripPush":${pushJson(15)}""")
        // Tracking a click on 14 cancels its drip, so the delete below shows no 15 and later
        // events lack dripPush.
        EventTracker.getInstance(app).trackEventWithParams("notification_clicked", JSONObject().put("notificationId", 14))
        // The delete intent the notification would send on swipe, through enqueueWork and thus
        // into `queued`.
        NotificationJobIntentService.enqueueWork(app, android.content.Intent(app, NotificationJobIntentService::class.java)
            .setAction("notification_deleted").putExtra("androidNotificationId", 281739))
        run()
        assertEquals(0, events("drip_notification_shown").size)
        EventTracker.getInstance(app).trackSimpleEvent("purchase")
        assertFalse(events("purchase")[0].has("dripPush"))
    }

    @Test
    fun pushBoosterKeepsToItsLimitBlackoutAndTimeToLive() {
        // Enabling the booster schedules job 73635609; RemoteConfig(false, …) below cancels it.
        PushBooster.applyRemoteConfig(app, RemoteConfig(true, 60, 2))
        assertNotNull(app.getSystemService(android.app.job.JobScheduler::class.java)!!.getPendingJob(73635609))
        val campaigns = """[{"message":${pushJson(20)},"blackout":{"start":"0000","end":"2359"}},
            {"message":${pushJson(21)},"time_to_live":${System.currentTimeMillis() / 1000 + 600}},
            {"message":${pushJson(22)}}]"""
        // Of three campaigns only 21 is queued: 20 falls in a whole-day blackout, and 22, which
        // has no time_to_live, is not queued either.
        PushBooster.handlePushCampaigns(app, JSONObject("""{"push_notifications":{"campaigns":$campaigns}}"""))
        assertEquals(1, queued.size)
        run()
        assertEquals(listOf(21L), events("aiq_pb_received").map { it.getJSONObject("parameters").getLong("notificationId") })
        PushBooster.applyRemoteConfig(app, RemoteConfig(false, 60, 2))
        assertNull(app.getSystemService(android.app.job.JobScheduler::class.java)!!.getPendingJob(73635609))
    }
}
