package com.example.aideal

import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.minevel.AiDeal
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.aideal.AiDealServer

/**
 * Runs the ItemActivity example under Robolectric against the AiDeal stand-in server
 * (stubs/aideal-server): configure, open the item page, receive and show a campaign, add to cart,
 * buy; prints the campaign shown and what the stand-in recorded.
 */
@RunWith(RobolectricTestRunner::class)
class RunAiDealExample {
    @Test
    fun run() {
        AiDealServer.start().use { server ->
            val app = RuntimeEnvironment.getApplication()
            // The host's manifest meta-data would name the servers; here they point at the stand-in.
            server.setHostMetaData(app, Bundle())
            // Configure before the activity is built, because its onResume already calls
            // startLogging.
            AiDeal.getInstance().configure(app, "demo")

            val activity = Robolectric.buildActivity(ItemActivity::class.java).setup().get()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            // Child 0 is ItemActivity's FrameLayout, so more than one child means a campaign
            // layout was added.
            waitFor { content.childCount > 1 }
            val layout = content.getChildAt(content.childCount - 1) as ViewGroup
            // first throws NoSuchElementException when the layout holds no WebView.
            val modal = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it is WebView }
            println("Campaign shown: ${layout.javaClass.simpleName}, creative:")
            println(shadowOf(modal as WebView).lastLoadDataWithBaseURL?.data)

            activity.addToCart()
            activity.purchase()
            waitFor { server.records().contains("\"conversion\"") }
            println("The stand-in recorded:")
            val records = JSONArray(server.records())
            for (i in 0 until records.length()) {
                val record = records.getJSONObject(i)
                println("  ${record.getString("event")}: ${record.opt("data")}")
            }
        }
    }

    /**
     * Runs pending main-looper work between polls, 50 ms apart, and throws IllegalStateException
     * after 15 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
