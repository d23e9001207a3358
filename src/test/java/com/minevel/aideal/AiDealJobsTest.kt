/*
 * Drives AiDeal end to end under Robolectric against one AiDealServer for the whole class, which
 * keeps every request the SDK makes as a JSON record with an "event" name and "data". Because
 * records pile up across tests, each test first notes the record count in from and reads only
 * later records. configure rebuilds the singleton by clearing its INSTANCE field, while the SDK's
 * cache storage persists across it. waitFor polls by idling the main looper, so posted UI work
 * runs, and sleeping, so background requests can finish.
 */
package com.minevel.aideal

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.minevel.AiDeal
import com.minevel.aideal.console.ConsoleActivity
import com.minevel.aideal.model.Conversion
import com.minevel.aideal.model.Currency
import com.minevel.aideal.view.CampaignLayout
import com.minevel.aideal.view.Modal
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.aideal.AiDealServer

/** The jobs of AiDeal as a host app drives them through AiDeal.getInstance(), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiDealJobsTest {
    companion object {
        lateinit var server: AiDealServer

        /**
         * One server for all tests, started before the first and closed after the last.
         */
        @BeforeClass @JvmStatic fun startServer() { server = AiDealServer.start() }
        @AfterClass @JvmStatic fun stopServer() { server.close() }

        /** Starts a fresh AiDeal (as in a new process) configured against the stand-in. */
        fun configure(meta: Bundle = Bundle()): AiDeal {
            val app = RuntimeEnvironment.getApplication()
            // The meta-data is set before configure so that configure can read it;
            // sessionAndPrivacyControls passes apr_data_collection this way.
            server.setHostMetaData(app, meta)
            // Clearing the private static INSTANCE makes the next getInstance build a new object;
            // the cache storage is left alone.
            AiDeal::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            return AiDeal.getInstance().also { it.configure(app, "demo") }
        }

        fun waitFor(what: String, condition: () -> Boolean) {
            // Fifteen seconds at most; on timeout check throws IllegalStateException naming what
            // was awaited.
            val end = System.currentTimeMillis() + 15_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        /** Records of [event] after the first [from] records. */
        fun recorded(event: String, from: Int = 0): List<JSONObject> {
            // records() gives JSON array text; with from = 3 and five records only indices 3 and 4
            // are examined.
            val all = JSONArray(server.records())
            return (from until all.length()).map { all.getJSONObject(it) }.filter { it.getString("event") == event }
        }

        fun recordCount() = JSONArray(server.records()).length()

        /**
         * A new Attributes on each read: an item page priced 1200, which the init record reports
         * as page_types ["item"] and item_price 1200.
         */
        val item: Attributes get() = Attributes.Builder().pageType(PageType.ITEM).itemPrice(1200f).build()
    }

    /**
     * Read through getInstance each time, so after configure it is the new instance's storage.
     */
    private val cache get() = AiDeal.getInstance().getCacheStorage()
    private lateinit var aiDeal: AiDeal
    private var from = 0

    @Before fun setUp() {
        // Counted before configure, so records sent during configure belong to this test.
        from = recordCount()
        aiDeal = configure()
    }

    private fun layoutOf(activity: Activity): CampaignLayout? {
        // Only direct children of the content view are searched for the CampaignLayout.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CampaignLayout>().firstOrNull()
    }

    private fun itemPageWithCampaign(): Pair<Activity, CampaignLayout> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        aiDeal.startLogging(activity, item)
        // The layout appears only once the campaign has been fetched, so this waits rather than
        // checking once.
        waitFor("campaign") { layoutOf(activity) != null }
        return activity to layoutOf(activity)!!
    }

    private fun <T : View> CampaignLayout.child(type: Class<T>): T =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance(type).first()

    @Test fun configureInstallsCrashHandlerThatReportsSdkTracesAndChains() {
        val app = RuntimeEnvironment.getApplication()
        var passedOn = 0
        // Set before configure, so the SDK handler that configure installs has a previous handler
        // to pass to.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> passedOn++ }
        configure()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        assertTrue(handler is RollbarExceptionHandler)

        val sdkCrash = IllegalStateException("boom").apply {
            stackTrace = arrayOf(StackTraceElement("com.minevel.aideal.CampaignPlayer", "start", "CampaignPlayer.kt", 1))
        }
        // This trace names an SDK class, so it is reported.
        handler.uncaughtException(Thread.currentThread(), sdkCrash)
        // A host crash: its trace names only the host's code (this test's own frames are in the SDK's package).
        val hostCrash = IllegalStateException("host only").apply {
            stackTrace = arrayOf(StackTraceElement("com.example.app.MainActivity", "onCreate", "MainActivity.kt", 1))
        }
        handler.uncaughtException(Thread.currentThread(), hostCrash)
        // Both crashes reach the previous handler, whoever owns the trace.
        assertEquals(2, passedOn)
        waitFor("crash report") { recorded("item", from).isNotEmpty() }
        // Gives a late report of the host crash time to arrive, so the count of one proves it was
        // not sent.
        Thread.sleep(300)
        val items = recorded("item", from)
        assertEquals(1, items.size)
        // The report sits at data.data.body in the record; its message body holds the exception
        // text and the client identifier is the app's package name.
        val body = items[0].getJSONObject("data").getJSONObject("data").getJSONObject("body")
        assertTrue(body.getJSONObject("message").getString("body").contains("boom"))
        assertEquals(app.packageName, body.getJSONObject("client").getString("identifier"))
    }

    @Test fun nativePageFetchesConfigConnectsAndShowsCampaign() {
        val (activity, layout) = itemPageWithCampaign()
        val init = recorded("init", from).single().getJSONObject("data")
        assertEquals(JSONArray(listOf("item")), init.getJSONArray("page_types"))
        assertEquals(1200, init.getInt("item_price"))
        // elementId 101 is what the server's campaign carries; the same campaign's coupon and "10%
        // off" text are checked below.
        assertEquals(101, recorded("campaign_receive", from).single().getJSONObject("data").getInt("elementId"))
        assertTrue(cache.getString("aiDealConfig")!!.contains("timesale_ver5_app"))
        assertTrue(cache.getString("aiDealCampaign")!!.contains("zc-offer"))
        val ids = recorded("init", from).single().getString("sid")
        // The sid sent with init is the one cached as aiDealSid.
        assertEquals(ids, cache.getString("aiDealSid"))
        assertEquals(CampaignState.FIRST_OFFER, cache.getState())
        assertTrue(recorded("save_campaign", from).single().getJSONObject("data").getString("couponCode") == "AIDEAL10")
        assertTrue(shadowOf(layout.child(Modal::class.java)).lastLoadDataWithBaseURL.data.contains("10% off"))

        aiDeal.stopLogging(activity)
        // stopLogging marks no current page with -1.
        assertEquals(-1, cache.getInt("aiDealCurrentPage"))
        // A second visit is the same visitor: the server keeps uuid and usid.
        aiDeal.startLogging(Robolectric.buildActivity(Activity::class.java).setup().get(), item)
        waitFor("second init") { recorded("init", from).size == 2 }
        // The second init sends the cached uuid, so the server sees the same visitor.
        assertEquals(cache.getString("aiDealUuid"), recorded("init", from)[1].getJSONObject("data").getString("uuid"))
    }

    @Test fun webViewPageEmitAndConversionAreBridged() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // JavaScript and DOM storage are on so the page can use the AiDealMobileSDK bridge.
        val webView = WebView(activity).apply { settings.javaScriptEnabled = true; settings.domStorageEnabled = true }
        activity.setContentView(webView)
        aiDeal.startLogging(activity, webView)
        val bridge = shadowOf(webView).getJavascriptInterface("AiDealMobileSDK") as WebViewBridge
        // The SDK replies by loading a URL that wraps a Base64 script in atob('...'); this idles
        // the looper, takes the last loaded URL and decodes the part between atob(' and '). Until
        // a reply for the awaited id has loaded, the startsWith checks fail and waitFor polls
        // again.
        fun dispatched(): String = shadowOf(Looper.getMainLooper()).run { idle(); shadowOf(webView).lastLoadedUrl.orEmpty() }
            .substringAfter("atob('", "").substringBefore("')").let { String(Base64.getDecoder().decode(it)) }

        // The page call carries its data as a JSON string; the reply is dispatched under its id p1
        // and holds the cached uuid.
        bridge.page(JSONObject().put("id", "p1").put("data", """{"page_types":["category"],"is_login":false,"url":"https://shop/c"}""").toString())
        waitFor("page reply") { dispatched().startsWith("__zc.socket.dispatch('p1'") }
        assertTrue(dispatched().contains(cache.getString("aiDealUuid")!!))
        assertEquals("https://shop/c", recorded("init", from).single().getJSONObject("data").getString("url"))

        // An emit is recorded under its own event name with its data, and answered under its id
        // e1.
        bridge.emit("""{"id":"e1","event":"page_event","data":{"k":"v"}}""")
        waitFor("emit reply") { dispatched().startsWith("__zc.socket.dispatch('e1'") }
        assertEquals("v", recorded("page_event", from).single().getJSONObject("data").getString("k"))

        // A web conversion's totalPrice 10.5 is recorded as price.
        bridge.conversion(JSONObject().put("data", """{"id":"w1","totalPrice":10.5}""").toString())
        waitFor("web conversion") { recorded("conversion", from).isNotEmpty() }
        assertEquals(10.5, recorded("conversion", from).single().getJSONObject("data").getDouble("price"), 0.0)
    }

    @Test fun campaignModalBadgeCouponAndEvents() {
        val (activity, layout) = itemPageWithCampaign()
        val modal = layout.child(Modal::class.java)
        val js = shadowOf(modal).getJavascriptInterface("AiDeal") as Modal
        // Finishing the page load makes the modal inject the coupon code through loadUrl.
        shadowOf(modal).webViewClient.onPageFinished(modal, "")
        assertTrue(shadowOf(modal).lastLoadedUrl.contains("injectCouponCode('AIDEAL10')"))
        // onPageLoaded is what makes the modal and its close button visible.
        js.onPageLoaded()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, layout.modalVisibility())
        assertEquals(View.VISIBLE, layout.closeBtnVisibility())

        js.copyCode()
        js.sendCampaignEvent("click_copy")
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // copyCode puts the coupon on the clipboard and shows a toast.
        assertEquals("AIDEAL10", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Coupon code copied", ShadowToast.getTextOfLatestToast())

        // Closing the modal hides it, shows the badge and moves the state to OFFER.
        js.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, layout.modalVisibility())
        assertEquals(View.VISIBLE, layout.badgeIconVisibility())
        assertEquals(CampaignState.OFFER, cache.getState())
        val badgeText = layout.child(com.minevel.aideal.view.BadgeIcon::class.java).text.text.toString()
        // The countdown shows 30 min left, or 29 if a minute boundary passed since the close.
        assertTrue(badgeText, badgeText.matches(Regex("(29|30) min left")))
        waitFor("events") { recorded("campaign_event", from).size == 2 }
        // show_offerview is sent when the modal shows, before the click_copy sent by the test.
        assertEquals(listOf("show_offerview", "click_copy"), recorded("campaign_event", from).map { it.getJSONObject("data").getString("eventName") })
        // Stops the badge countdown so it does not run on after the test.
        layout.cancelCountDownCoroutine()
    }

    @Test fun hostLogsAddToCartConversionAndRedeem() {
        val (activity, layout) = itemPageWithCampaign()
        aiDeal.log(Action.DidAddToCart)
        aiDeal.log(Conversion.Builder("order-7").totalPrice(99.5).totalQuantity(2).currency(Currency.USD)
            .couponCodes(arrayListOf("AIDEAL10")).build())
        // DidAddToCart is recorded as cart_button_click; both records are awaited together.
        waitFor("conversion") { recorded("conversion", from).isNotEmpty() && recorded("cart_button_click", from).isNotEmpty() }
        val conversion = recorded("conversion", from).single().getJSONObject("data")
        assertEquals("order-7", conversion.getString("id"))
        // The currency is sent as a lower-case code, and totalQuantity 2 as item_count.
        assertEquals("usd", conversion.getString("currency"))
        assertEquals(2, conversion.getInt("item_count"))
        aiDeal.log(Conversion.Builder("order-8").totalPrice(20.0).currency(Currency.GBP).build())
        waitFor("conversion in pounds") { recorded("conversion", from).size == 2 }
        assertEquals("gbp", recorded("conversion", from)[1].getJSONObject("data").getString("currency"))

        aiDeal.log(Action.DidRedeemCoupon)
        // Redeeming disables the campaign at once: state and visibility are checked without
        // waiting.
        assertEquals(CampaignState.DISABLED, cache.getState())
        assertEquals(View.GONE, layout.visibility)
        aiDeal.stopLogging(activity)
    }

    @Test fun badgeConfiguration() {
        val (_, layout) = itemPageWithCampaign()
        val badge = layout.child(com.minevel.aideal.view.BadgeIcon::class.java)
        aiDeal.configuration.setBadgePosition(12f, 34f)
        // setBadgePosition moves the badge view to those x and y values.
        assertEquals(12f to 34f, badge.x to badge.y)
        aiDeal.configuration.badgePositionOverride(BadgePositionOverride.BottomLeft)
        assertEquals(BadgePositionOverride.BottomLeft, badge.badgePositionOverride)
        aiDeal.configuration.allowsBadgeDisplay = false
        assertEquals(View.GONE, badge.visibility)
        aiDeal.configuration.allowsBadgeDisplay = true
        assertEquals(View.VISIBLE, badge.visibility)
        aiDeal.configuration.resetBadgePosition()
        // Resetting the position also clears the override back to DEFAULT.
        assertEquals(BadgePositionOverride.DEFAULT, badge.badgePositionOverride)
    }

    @Test fun sessionAndPrivacyControls() {
        val (activity, layout) = itemPageWithCampaign()
        aiDeal.setOfferCountDownTime(90)
        val js = shadowOf(layout.child(Modal::class.java)).getJavascriptInterface("AiDeal") as Modal
        js.close()
        shadowOf(Looper.getMainLooper()).idle()
        val left = cache.getLong("aiDealOfferEndTime")!! - System.currentTimeMillis()
        // 90 seconds from the close; the lower bound of 60 seconds allows for time passed before
        // this check.
        assertTrue("$left", left in 60_000..90_000)
        layout.cancelCountDownCoroutine()

        aiDeal.setSessionExtendTime(1)
        // With a one second session extension, sleeping 1.1 seconds lets the session lapse: usid
        // goes, uuid stays.
        Thread.sleep(1100)
        assertNull(cache.getString("aiDealUsid"))
        assertTrue(cache.getString("aiDealUuid") != null)
        aiDeal.resetSessionState()
        assertEquals(CampaignState.DEFAULT, cache.getState())
        aiDeal.clearAttributes()
        assertNull(cache.getString("aiDealCampaignAttributes"))
        aiDeal.resetCampaignManager()

        aiDeal.setDataCollection(false)
        val before = recordCount()
        aiDeal.startLogging(activity, item)
        Thread.sleep(500)
        // With collection off, startLogging sends no init within half a second.
        assertTrue(recorded("init", before).isEmpty())
        // The host's choice outlives configure; the manifest only sets the default.
        assertFalse(cache.getBoolean("aprDataCollection")!!)
        cache.remove("aprDataCollection")
        // With the key removed, apr_data_collection false in the meta-data also keeps init from
        // being sent.
        configure(Bundle().apply { putBoolean("apr_data_collection", false) }).startLogging(activity, item)
        Thread.sleep(500)
        assertTrue(recorded("init", before).isEmpty())
        AiDeal.getInstance().setDataCollection(true)
        AiDeal.getInstance().startLogging(activity, item)
        // Turning collection on lets the next startLogging send init.
        waitFor("init once enabled") { recorded("init", before).isNotEmpty() }
    }

    @Test fun behaviourLoggingSendsScrollsAndVisibility() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val list = ListView(activity)
        activity.setContentView(list)
        aiDeal.startLogging(activity, list, item)
        waitFor("init") { recorded("init", from).isNotEmpty() }
        list.scrollTo(0, 120)
        // Pausing and stopping the activity flushes the behaviour log as user_behavior records.
        controller.pause().stop()
        waitFor("behaviour") { recorded("user_behavior", from).isNotEmpty() }
        // Each record's data is an array of strings, each holding one JSON array row.
        val rows = recorded("user_behavior", from).flatMap { r -> r.getJSONArray("data").let { a -> (0 until a.length()).map { JSONArray(a.getString(it)) } } }
        // A scroll row has a "scroll" key in its second element and the scroll offset 120 in its
        // seventh.
        assertTrue(rows.any { it.getJSONObject(1).has("scroll") && it.getInt(6) == 120 })
        // Stopping the activity yields a visibility row whose third element is "hidden".
        assertTrue(rows.any { it.getJSONObject(1).has("visibility") && it.getString(2) == "hidden" })
        aiDeal.stopLogging(activity)
    }

    @Test fun consoleShowsSessionIdsAndResetsCache() {
        // onReply stores the ids as if the server had answered, so the console has values to show.
        aiDeal.onReply(JSONObject().put("uuid", "u-1").put("usid", "us-1").put("sid", "s-1"))
        val console = Robolectric.buildActivity(ConsoleActivity::class.java).setup().get()
        console.findViewById<TextView>(R.id.txtSession)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("us-1", console.findViewById<TextView>(R.id.txtUsid)!!.text.toString())
        console.findViewById<View>(R.id.btnReset)!!.performClick()
        // Reset empties the cache: the console then shows (none) for the uuid and the sid is gone.
        assertEquals("(none)", console.findViewById<TextView>(R.id.txtUuid)!!.text.toString())
        assertNull(cache.getString("aiDealSid"))
    }
}
