/*
 * Drives each push feature end to end under Robolectric: the FCM service, payload handlers,
 * drawing, taps, silent and booster jobs, quick reply, drips and storage. Each test starts from
 * PushWork.install, which resets the SDK and clears `queued`. The CapturingJobScheduler shadow
 * diverts enqueued work into `queued`, and run() feeds it to NotificationJobIntentService.
 * Assertions read the notification posted under id 281739 and the events stored for sending, so
 * they check both what the user sees and what the backend would receive.
 */
package com.minevel.aiqua.sdk

import android.app.Notification
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.minevel.aiqua.api.push.PushServiceParams
import com.minevel.aiqua.sdk.PushWork.app
import com.minevel.aiqua.sdk.PushWork.events
import com.minevel.aiqua.sdk.PushWork.pushJson
import com.minevel.aiqua.sdk.PushWork.qg
import com.minevel.aiqua.sdk.PushWork.queued
import com.minevel.aiqua.sdk.PushWork.run
import com.minevel.aiqua.sdk.PushWork.shown
import com.minevel.aiqua.sdk.push.PushServiceManager
import com.minevel.aiqua.sdk.push.fcm.FcmContentProvider
import com.minevel.aiqua.sdk.push.fcm.FcmPushReceiver
import com.syleza.sdk.QG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AiquaBackend

/** One test per job of the push area, through the SDK's own entry points. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PushWork.CapturingJobScheduler::class])
class PushJobsTest {
    /**
     * Set only by tests that start a backend; tearDown stops it, and the ?. call skips it when it
     * is null.
     */
    private var backend: AiquaBackend? = null

    @Before
    fun setUp() = PushWork.install()

    @After
    fun tearDown() {
        backend?.stop()
    }

    /**
     * Reads only the notification posted under 281739, so it gives the title of the latest push
     * shown there.
     */
    private fun title() = shown()?.extras?.getString(Notification.EXTRA_TITLE)

    /** Taps a PendingIntent of the shown notification the way the system would deliver it. */
    private fun tap(pendingIntent: PendingIntent) {
        val intent = shadowOf(pendingIntent).savedIntent
        // Activity intents are delivered by creating NotificationInterceptionActivity; any other
        // intent goes straight to NotificationInterceptionProcessor.onReceive. Then run()
        // processes any work the tap enqueued.
        if (shadowOf(pendingIntent).isActivityIntent) {
            Robolectric.buildActivity(NotificationInterceptionActivity::class.java, intent).create()
        } else {
            NotificationInterceptionProcessor().onReceive(app, intent)
        }
        run()
    }

    /**
     * Throws if nothing is shown or if no action has this title.
     */
    private fun button(title: String) = shown()!!.actions.first { it.title == title }.actionIntent

    @Test
    fun fcmMessageIsShownAndTokensAreCollected() {
        Robolectric.setupContentProvider(FcmContentProvider::class.java)
        val message = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("from", "1234").putExtra("google.message_id", "m1").putExtra("message", pushJson(1))
        // The service handles the message off the test thread, so the test polls until work is
        // queued before calling run().
        Robolectric.buildService(FcmPushReceiver::class.java, message).create().startCommand(0, 1)
        assertTrue(SdkTestEnv.idleUntil { queued.isNotEmpty() })
        run()
        assertEquals("T1", title())
        assertEquals(1, events("notification_received").size)
        assertEquals(1, events("notification_displayed").size)

        PushServiceManager.configure(PushServiceParams.Builder().enableFcm("1234").build())
        PushServiceManager.initialize(app)
        // The token obtained by initialize is stored in the profile as gcmId; only the ":APA91b"
        // fragment is checked.
        assertTrue((PushWork.profile("gcmId") as String).contains(":APA91b"))
        val refresh = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh-token")
        Robolectric.buildService(FcmPushReceiver::class.java, refresh).create().startCommand(0, 2)
        // A NEW_TOKEN intent overwrites gcmId asynchronously, hence the polling.
        assertTrue(SdkTestEnv.idleUntil { PushWork.profile("gcmId") == "fresh-token" })
    }

    @Test
    fun payloadsHandedInAreRouted() {
        val tracker = EventTracker.getInstance(app)
        val qgApi = QG.getInstance(app)
        // isQgMessage and isMinevelPush only check a payload and queue nothing, which is why the
        // queue ends with 3 entries.
        assertTrue(tracker.isQgMessage(mapOf("message" to pushJson(2))))
        assertFalse(tracker.isQgMessage(mapOf("message" to "{}")))
        assertTrue(qgApi.isMinevelPush(pushJson(3)))
        assertTrue(tracker.handlePushMessage(mapOf("message" to pushJson(2))))
        // handleQgMessage takes the whole remote-message JSON, so the push JSON is quoted as the
        // string value of "message".
        assertTrue(tracker.handleQgMessage("""{"message":${org.json.JSONObject.quote(pushJson(4))}}"""))
        assertTrue(qgApi.handleRemoteMessagePayload(pushJson(3)))
        assertEquals(3, queued.size)
        run()
        assertEquals(3, events("notification_displayed").size)
    }

    @Test
    fun everyTypeIsDrawn() {
        listOf("i0", "i1", "i2").forEach { PushWork.image(it) }
        val items = """[{"image":"i0","deepLink":"app://0"},{"image":"i1"},{"image":"i2"}]"""
        // Expected action counts per type: one button for copyText, fetchEmail and fetchPhone,
        // three for carousel and slider; the unknown "mystery" type is still displayed, with none.
        val buttons = mapOf("basic" to 0, "banner" to 0, "copyText" to 1, "fetchEmail" to 1,
            "fetchPhone" to 1, "carousel" to 3, "slider" to 3, "mystery" to 0)
        buttons.entries.forEachIndexed { i, (type, count) ->
            queued += qg(pushJson(10L + i, type, ""","bigImageUrl":"i1","resize_image":false,"$type":$items"""))
            run()
            assertEquals(type, "T${10 + i}", title())
            assertEquals(type, count, shown()!!.actions?.size ?: 0)
            assertTrue(type, shown()!!.extras.containsKey(Notification.EXTRA_PICTURE))
        }
        assertEquals(buttons.size, events("notification_displayed").size)
        // Polled rather than asserted right after run(), so the test does not depend on when the
        // picture is attached.
        queued += qg(pushJson(30, "animation", ""","animation":{"images":["i0","i1"],"secondsToRun":1,"millisecondsToRefresh":100}"""))
        run()
        assertTrue(SdkTestEnv.idleUntil { title() == "T30" && shown()!!.extras.containsKey(Notification.EXTRA_PICTURE) })
    }

    @Test
    fun silentPushFetchesUserData() {
        backend = SdkTestEnv.startBackend()
        SdkTestEnv.initSdk()
        // A silent push carries an events list instead of a visible message; update_inapps should
        // end in a user-data request with inapp=1.
        val silent = mapOf("source" to "minevel", "type" to "silent", "events" to """[{"event":"update_inapps"}]""")
        assertTrue(EventTracker.getInstance(app).handlePushMessage(silent))
        // handlePushMessage scheduled job 73635610; the scheduler only keeps it, so the test
        // starts SilentPushEventJobService itself with the job's extras.
        val job = app.getSystemService(android.app.job.JobScheduler::class.java)!!.getPendingJob(73635610)!!
        val service = Robolectric.buildService(SilentPushEventJobService::class.java).create().get()
        // onStartJob returns true, so the job carries on asynchronously; its finish is polled
        // below.
        assertTrue(service.onStartJob(PushWork.params(73635610, job.extras)))
        assertTrue(SdkTestEnv.idleUntil { backend!!.requests().any { it.startsWith("GET /user?") && it.contains("inapp=1") } })
        assertTrue(SdkTestEnv.idleUntil { shadowOf(service).isJobFinished })
    }

    @Test
    fun notificationInteractions() {
        // One payload serves every case: deepLink for content taps, qgPayload for the copied text
        // and toast, and a poll action with id 7.
        val payload = ""","deepLink":"app://offer","qgPayload":{"qgTextToCopy":"CODE1","qgToast":"Copied"},""" +
            """"actions":[{"id":"7","text":"Vote","poll":true}]"""
        queued += qg(pushJson(20, extra = payload))
        run()
        // A poll action logs actionClicked with its id and starts no activity.
        tap(button("Vote"))
        assertEquals("7", events("actionClicked")[0].getJSONObject("parameters").getString("actionId"))
        assertNull(shadowOf(app).nextStartedActivity)
        queued += qg(pushJson(25, extra = payload))
        run()
        // A content tap removes the notification, logs one notification_clicked and opens the
        // deepLink.
        tap(shown()!!.contentIntent)
        assertNull(shown())
        assertEquals(1, events("notification_clicked").size)
        assertEquals("app://offer", shadowOf(app).nextStartedActivity.dataString)

        queued += qg(pushJson(21, "copyText", payload))
        run()
        tap(button("Copy"))
        assertEquals("CODE1", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        queued += qg(pushJson(22, "fetchEmail", payload))
        run()
        tap(button("Share e-mail"))
        // The fetchEmail button opens QuickReplyActivity instead of copying.
        assertEquals(QuickReplyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        listOf("i0", "i1").forEach { PushWork.image(it) }
        queued += qg(pushJson(23, "carousel", ""","carousel":[{"image":"i0"},{"image":"i1"}]"""))
        run()
        // "›" moves the carousel on: one notification_browsed, and the new content intent's
        // deepLink carries pos=1.
        tap(button("›"))
        assertEquals(1, events("notification_browsed").size)
        assertTrue(shadowOf(shown()!!.contentIntent).savedIntent.getStringExtra("deepLink")!!.contains("pos=1"))
        tap(shown()!!.contentIntent)
        assertEquals(1, events("qg_carousel_clicked").size)
        queued += qg(pushJson(24, "carousel", ""","carousel":[{"image":"i0"},{"image":"i1"}]"""))
        run()
        // "✕" removes the notification and logs qg_notification_dismissed.
        tap(button("✕"))
        assertNull(shown())
        assertEquals(1, events("qg_notification_dismissed").size)
    }

    @Test
    fun quickReplyCollectsEmailAndPhone() {
        // Opens QuickReplyActivity with a boolean extra choosing email or phone, enters the text
        // and taps send, which must already be visible and must finish the activity.
        fun reply(share: String, text: String): QuickReplyActivity {
            val intent = Intent(app, QuickReplyActivity::class.java).putExtra(share, true)
            val activity = Robolectric.buildActivity(QuickReplyActivity::class.java, intent).setup().get()
            val id = { name: String -> activity.resources.getIdentifier(name, "id", activity.packageName) }
            activity.findViewById<EditText>(id("edit_text"))!!.setText(text)
            val send = activity.findViewById<View>(id("send_btn_black"))!!
            assertEquals(View.VISIBLE, send.visibility)
            send.performClick()
            assertTrue(activity.isFinishing)
            return activity
        }
        reply("shareEmail", "ada@example.com")
        assertEquals("ada@example.com", PushWork.profile("qgEmail"))
        reply("sharePhoneNumber", "9876543210")
        // Read through Number, so the check holds whichever numeric type the profile stores.
        assertEquals(9876543210L, (PushWork.profile("qgPhoneNumber") as Number).toLong())
    }

    @Test
    fun dripPushIsShownWhenANotificationIsDismissed() {
        // The drip push is nested as a whole push object under qgDripPush.
        queued += qg(pushJson(30, extra = ""","qgDripPush":${pushJson(31)}"""))
        run()
        // Firing the deleteIntent, as a swipe-away would, shows drip push 31 in place of 30.
        tap(shown()!!.deleteIntent)
        assertEquals("T31", title())
        assertEquals(1, events("drip_notification_shown").size)
        // Events tracked after a drip is shown carry its notificationId and dripPush true.
        EventTracker.getInstance(app).trackSimpleEvent("purchase")
        val purchase = events("purchase")[0]
        assertEquals(31L, purchase.getLong("notificationId"))
        assertTrue(purchase.getBoolean("dripPush"))
    }

    @Test
    fun pushBoosterShowsCampaignsFromTheUserServer() {
        backend = SdkTestEnv.startBackend()
        val data = backend!!.data()
        // Booster on, with a fetch interval of 60 and at most 2 campaigns; the user data then
        // offers 40 and 41, the latter with time_to_live 1000.
        data.put("remoteConfig", org.json.JSONObject("""{"enablePushBooster":true,"pbFetchInterval":60,"pbMaxCampaigns":2}"""))
        data.getJSONObject("user").put("push_notifications", org.json.JSONObject(
            """{"campaigns":[{"message":${pushJson(40)}},{"message":${pushJson(41)},"time_to_live":1000}]}"""))
        SdkTestEnv.initSdk()
        val scheduler = app.getSystemService(android.app.job.JobScheduler::class.java)!!
        // initSdk must schedule booster job 73635609 from the remote config before the test can
        // start it.
        assertTrue(SdkTestEnv.idleUntil { scheduler.getPendingJob(73635609) != null })
        // Drops work queued during init, so only the booster's pushes are counted.
        queued.clear()
        val service = Robolectric.buildService(JobSchedulerService::class.java).create().get()
        service.onStartJob(PushWork.params(73635609))
        assertTrue(SdkTestEnv.idleUntil { queued.isNotEmpty() })
        run()
        assertEquals("T40", title())
        // Only 40 is shown and logged; 41, with time_to_live 1000, is not, while PushRulesTest
        // shows a campaign whose time_to_live is now plus 600 seconds.
        assertEquals(listOf(40L), events("aiq_pb_received").map { it.getJSONObject("parameters").getLong("notificationId") })
        assertTrue(SdkTestEnv.idleUntil { shadowOf(service).isJobFinished })
        // The job finishes without asking to be rescheduled.
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun storedNotifications() {
        val qgApi = QG.getInstance(app)
        // Storage must be on before the pushes arrive; with a maximum of 2, pushes 50–52 leave
        // only the newest two, 51 and 52.
        qgApi.enablePushNotificationStorage()
        qgApi.setMaxNumStoredNotifications(2)
        for (id in 50L..52L) {
            queued += qg(pushJson(id))
        }
        run()
        fun ids() = org.json.JSONArray(qgApi.storedNotificationString).let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("notificationId") } }
        assertEquals(listOf(51L, 52L), ids())
        // Index 0 is the oldest stored entry, 51.
        qgApi.deleteNotificationAtIndex(0)
        assertEquals(listOf(52L), ids())
        qgApi.deleteStoredNotifications()
        assertEquals(emptyList<Long>(), ids())
    }
}
