/*
 * Checks the campaign rules both in isolation and through a live AiDeal: template state
 * transitions, countdown text, config parsing, cache expiry, page type handling, the 180 s receive
 * window, late campaigns and image loading. Each test starts from storage that setUp seeds with
 * the demo config and campaign JSON, and tests that need other settings overwrite those keys
 * afterwards. Screen tests build an AiDeal through page on a settable Clock and then deliver a
 * campaign through receive. receive runs the main looper and reads the resulting state back
 * through the test's own AiDealCacheStorage, so it relies on AiDeal writing to the same storage.
 */
package com.minevel.aideal

import android.app.Activity
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.minevel.AiDeal
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.ext.escapeForJavascript
import com.minevel.aideal.ext.loadImageByUrl
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.OneStepTemplate
import com.minevel.aideal.model.StandardTemplate
import com.minevel.aideal.view.BadgeIcon
import com.minevel.aideal.view.CampaignLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: states, countdown text, parsing, cache expiry, page types, the 180 s window. */
@RunWith(RobolectricTestRunner::class)
class AiDealRulesTest {
    /**
     * A timer whose timeInMillis returns the settable now, so tests move time by changing now.
     * When one Clock is passed to several pages, every AiDeal built on it reads the same time.
     */
    private class Clock : SystemTimer() {
        var now = 1_000_000L
        override val timeInMillis get() = now
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var cache: AiDealCacheStorage
    /**
     * A relative path, resolved against the working directory the tests run in. It holds
     * config.json and campaign.json.
     */
    private val data = File("stubs/aideal-server/data/demo")

    /**
     * Runs before every test, so the config and campaign keys are written afresh even after a test
     * replaced the config.
     */
    @Before fun setUp() {
        cache = AiDealCacheStorage(app)
        cache.putString("aiDealConfig", File(data, "config.json").readText())
        cache.putString("aiDealCampaign", File(data, "campaign.json").readText())
    }

    /**
     * Copies the given page types into an ArrayList, the list form that getNewState and the
     * Attributes builder take here.
     */
    private fun pages(vararg types: PageType) = arrayListOf(*types)

    /**
     * The campaignId is elementId minus 90, so element 101 gives campaign 11 and element 102 gives
     * campaign 12. Every result carries the coupon "C".
     */
    private fun attributes(elementId: Int) = CampaignAttributes(elementId, elementId - 90, couponCode = "C")

    /**
     * Under the standard template an item page starts the offer from READY, while a cart page
     * leaves READY alone. Under the one-step template a cart page both starts and advances the
     * offer.
     */
    @Test fun stateTransitionsUnderBothTemplates() {
        val standard = StandardTemplate()
        assertEquals(CampaignState.FIRST_OFFER, standard.getNewState(CampaignState.READY, pages(PageType.ITEM)))
        assertEquals(CampaignState.READY, standard.getNewState(CampaignState.READY, pages(PageType.CART)))
        assertEquals(CampaignState.FIRST_PRESENT, standard.getNewState(CampaignState.OFFER, pages(PageType.CART_FORM)))
        assertEquals(CampaignState.PRESENT, standard.getNewState(CampaignState.FIRST_PRESENT, pages(PageType.TOP)))
        assertEquals(CampaignState.DISABLED, standard.getNewState(CampaignState.PRESENT, pages(PageType.CONVERSION)))
        val oneStep = OneStepTemplate()
        assertEquals(CampaignState.FIRST_OFFER, oneStep.getNewState(CampaignState.READY, pages(PageType.CART)))
        assertEquals(CampaignState.OFFER, oneStep.getNewState(CampaignState.FIRST_OFFER, pages(PageType.CART)))
        // A template's own transitions hold even right after the other template ran.
        assertEquals(CampaignState.FIRST_PRESENT, standard.getNewState(CampaignState.FIRST_OFFER, pages(PageType.CART)))
        // States outside a template's flow move on instead of spinning.
        assertEquals(CampaignState.DISABLED, standard.getNewState(CampaignState.UNKNOWN, pages(PageType.ITEM)))
        assertEquals(CampaignState.DISABLED, oneStep.getNewState(CampaignState.FIRST_PRESENT, pages(PageType.CONVERSION)))
        // The state round-trips through the cache storage unchanged.
        cache.setState(CampaignState.FIRST_PRESENT)
        assertEquals(CampaignState.FIRST_PRESENT, cache.getState())
        assertEquals(CampaignState.UNKNOWN, CampaignState.valueOf("READY"))
    }

    @Test fun countdownTextPerLanguage() {
        // Builds a badge for the given language string and renders the given remaining
        // milliseconds. The icon URL points at port 1 on the loopback address, where nothing
        // answers.
        fun text(lang: String, millis: Long) =
            BadgeIcon(app, "#000000", null, "http://127.0.0.1:1/icon.png", ConfigLang.fromString(lang))
                .apply { updateCountdown(millis) }.text.text.toString()
        // 3_725_000 ms is 3725 s, so the clock format reads 1 h 2 min 5 s. The worded formats show
        // whole minutes, 3725 / 60 = 62, and drop the 5 seconds.
        assertEquals("01:02:05", text("universal", 3_725_000))
        // An empty language string also gets the clock format, and under an hour the hours field
        // is left out.
        assertEquals("00:45", text("", 45_000))
        // "EN" and "en" both give English, so the language code is matched regardless of case.
        assertEquals("62 min left", text("EN", 3_725_000))
        assertEquals("45 sec left", text("en", 45_000))
        assertEquals("残り62分", text("jp", 3_725_000))
        assertEquals("残り45秒", text("jp", 45_000))
    }

    @Test fun configAndCampaignParsing() {
        // Element 101 is stored as serialized attributes. The demo config gives it the standard
        // template, a top-right badge and a 30-minute countdown, and it silences mypage.
        cache.putString("aiDealCampaignAttributes", com.minevel.common.json.serialization.serialize(attributes(101)))
        val standard = CampaignData.load(cache)!!
        assertEquals(BadgePositionOverride.TopRight, standard.campaignConfig.variables.badgePosition)
        assertEquals(true, standard.stateTemplate is StandardTemplate)
        assertEquals(30 * 60_000L, standard.offerCountDownTime)
        assertEquals(setOf(PageType.MYPAGE), standard.silencedPageTypeSet)
        assertEquals("C", standard.attributes.couponCode)

        // These attributes are written as raw JSON. Element 102 picks a config entry with the
        // one-step template, a bottom-left badge and a 60-minute countdown, and campaignArmMeta
        // keeps its nested JSON text.
        cache.putString("aiDealCampaignAttributes", """{"elementId":102,"campaignId":12,"campaignArmMeta":{"a":[1]}}""")
        val oneStep = CampaignData.load(cache)!!
        assertEquals(true, oneStep.stateTemplate is OneStepTemplate)
        assertEquals(BadgePositionOverride.BottomLeft, oneStep.campaignConfig.variables.badgePosition)
        assertEquals(60 * 60_000L, oneStep.offerCountDownTime)
        assertEquals("{\"a\":[1]}", oneStep.attributes.campaignArmMeta.toString())

        // Element 102's limit of "60" stood for minutes, 60 × 60_000 ms. Replacing it with a
        // non-numeric value makes load give 7_200_000 ms, which is two hours.
        cache.putString("aiDealConfig", File(data, "config.json").readText()
            .replace("\"limit\": \"60\", \"countdownLang\": \"jp\"", "\"limit\": \"soon\", \"countdownLang\": \"universal\""))
        assertEquals(7_200_000L, CampaignData.load(cache)!!.offerCountDownTime)
        // When the config does not list the element id, load returns null instead of a campaign.
        cache.putString("aiDealCampaignAttributes", """{"elementId":999,"campaignId":1}""")
        assertNull(CampaignData.load(cache))
    }

    @Test fun cacheExpiry() {
        // The third argument sets an expiry. With -1 the uuid counts as expired at once and can be
        // read only with force = true.
        cache.putString("aiDealUsid", "us", 1)
        cache.putString("aiDealUuid", "u", -1)
        assertNull(cache.getString("aiDealUuid"))
        assertEquals("u", cache.getString("aiDealUuid", force = true))
        cache.setSessionExpires(3600)
        assertNull(cache.getString("aiDealSid"))
        Thread.sleep(1100)
        assertEquals("us", cache.getString("aiDealUsid"))
    }

    /** An AiDeal on [clock] whose servers are unreachable, logging [types] on a new screen. */
    private fun page(clock: Clock, vararg types: PageType): Pair<AiDeal, Activity> {
        // The server hosts come from manifest metadata. Both point at port 1 on the loopback
        // address, so no request reaches a server.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("apr_http_host", "http://127.0.0.1:1/")
                putString("apr_socket_host", "http://127.0.0.1:1/")
            }
        // configure runs before startLogging. The clock passed in here is the one the 180 s window
        // is measured against.
        val aiDeal = AiDeal(clock).apply { configure(app, "demo") }
        // setup() takes the activity through create, start and resume, so it is on screen when
        // logging starts.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        aiDeal.startLogging(activity, Attributes.Builder().pageTypes(pages(*types)).build())
        return aiDeal to activity
    }

    /**
     * onCampaignReceived leaves its work on the main looper. The idle call runs that work before
     * the state is read back.
     */
    private fun receive(aiDeal: AiDeal, elementId: Int = 101): CampaignState {
        aiDeal.onCampaignReceived(attributes(elementId))
        shadowOf(Looper.getMainLooper()).idle()
        return cache.getState()
    }

    /**
     * Searches only the direct children of the content view. single() throws if there is no
     * CampaignLayout or more than one, so a second layout added to the same screen fails the test.
     */
    private fun layoutOn(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!
        .let { content -> (0 until content.childCount).map { content.getChildAt(it) } }.filterIsInstance<CampaignLayout>().single()

    @Test fun rightSideBadgeFromTheConfigIsOnScreen() {
        val (aiDeal, activity) = page(Clock(), PageType.ITEM)
        receive(aiDeal)
        val layout = layoutOn(activity)
        val badge = (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<BadgeIcon>().single()
        assertEquals(BadgePositionOverride.TopRight, badge.badgePositionOverride)
        // The badge's x is the screen width minus 70 dp converted to pixels, which puts it 70 dp
        // in from the right edge.
        assertEquals((Resources.getSystem().displayMetrics.widthPixels - 70.dpToPx()).toFloat(), badge.x)
    }

    @Test fun campaignShownAgainOnTheSameScreenIsVisible() {
        val (aiDeal, activity) = page(Clock(), PageType.ITEM)
        receive(aiDeal)
        // Resetting the session hides the existing layout rather than removing it, as the GONE
        // check on the one layout shows.
        aiDeal.resetSessionState()
        assertEquals(View.GONE, layoutOn(activity).visibility)
        // The state starts over at FIRST_OFFER, and the same layout becomes visible again.
        assertEquals(CampaignState.FIRST_OFFER, receive(aiDeal))
        assertEquals(View.VISIBLE, layoutOn(activity).visibility)
    }

    @Test fun pageTypeMatching() {
        // Known names match only in lower case, so "CART" in capitals becomes a custom type.
        assertEquals(PageType.CART_FORM, PageType.fromString("cart_form"))
        assertEquals(PageType.CUSTOM("CART"), PageType.fromString("CART"))
        val clock = Clock()
        // Each page call builds a new AiDeal and a new screen on the same clock. A conversion page
        // leaves the state at DEFAULT, while a cart page moves it to READY.
        assertEquals(CampaignState.DEFAULT, receive(page(clock, PageType.CONVERSION).first))
        assertEquals(CampaignState.READY, receive(page(clock, PageType.CART).first))
        // Setting DEFAULT before each case keeps the state from one case from steering the next.
        cache.setState(CampaignState.DEFAULT)
        // A silenced page keeps the campaign hidden and its state unchanged.
        assertEquals(CampaignState.READY, receive(page(clock, PageType.MYPAGE).first))
        cache.setState(CampaignState.DEFAULT)
        // A custom type listed next to ITEM does not stop the item page from starting the offer.
        assertEquals(CampaignState.FIRST_OFFER, receive(page(clock, PageType.CUSTOM("sale"), PageType.ITEM).first))
        // A custom page type the config silences is found in the silenced set.
        cache.setState(CampaignState.DEFAULT)
        // Adding "sale" to ignorePagetypes silences that custom type, so the state ends at READY
        // as it did for mypage.
        cache.putString("aiDealConfig", File(data, "config.json").readText()
            .replace("\"ignorePagetypes\": \"mypage\"", "\"ignorePagetypes\": \"mypage,sale\""))
        assertEquals(CampaignState.READY, receive(page(clock, PageType.CUSTOM("sale")).first))
    }

    @Test fun campaignsAreTakenOnlyWithin180sOfThePageStart() {
        val clock = Clock()
        val (aiDeal, _) = page(clock, PageType.ITEM)
        // 180_001 ms after the page start falls outside the window. The campaign is dropped and
        // the state stays DEFAULT.
        clock.now += 180_001
        assertEquals(CampaignState.DEFAULT, receive(aiDeal))
        // Going back 2 ms gives 179_999 ms, which is inside the window, so the same AiDeal now
        // takes the campaign.
        clock.now -= 2
        assertEquals(CampaignState.FIRST_OFFER, receive(aiDeal))
    }

    @Test fun campaignReceivedAsThePageStopsIsDropped() {
        val (aiDeal, activity) = page(Clock(), PageType.ITEM)
        // The campaign is handed over, but stopLogging runs before it is processed. Only the idle
        // call afterwards runs the queued work, which by then finds the page stopped.
        aiDeal.onCampaignReceived(attributes(101))
        aiDeal.stopLogging(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CampaignState.DEFAULT, cache.getState())
    }

    @Test fun textWithWindowsLineEndsIsEscapedForScripts() {
        // A carriage return becomes \r, a line feed becomes \n and a single quote becomes \', each
        // written as a backslash sequence.
        assertEquals("a\\r\\nb \\'c\\'", "a\r\nb 'c'".escapeForJavascript())
    }

    @Test fun placeholderStaysWhileTheImageLoads() {
        val view = ImageView(app)
        // star_on is the placeholder and star_off is the error image. The load fails because
        // nothing listens on port 1.
        view.loadImageByUrl("http://127.0.0.1:1/bell.png", android.R.drawable.star_on, android.R.drawable.star_off)
        // This check runs before the looper does, so the placeholder must be set synchronously.
        assertNotNull("placeholder bitmap", (view.drawable as BitmapDrawable).bitmap)
        // The failed load answers here (after the loader's 100 ms batching), not in the next test.
        AiDealJobsTest.waitFor("error image") {
            // Each check advances the main looper by 100 ms and then asks which resource the
            // current drawable came from.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(view.drawable).createdFromResId == android.R.drawable.star_off
        }
    }
}
