/*
 * Shows an in-app interactive campaign in a transparent WebView. It loads an HTML page that pulls
 * a remote live.js script, and that script reports its events through a JavaScript interface named
 * "Android". load() resets per-campaign state, starts a 10-second start timeout and loads the
 * page. The "start" event cancels the timeout and schedules layout collection; "ready" injects the
 * layout-collection function. The layout callbacks fill rect lists that onTouchEvent uses to
 * decide whether a touch belongs to the campaign or falls through to the views beneath. Bridge
 * callbacks arrive off the main thread, so view and Listener work is posted to a main-looper
 * Handler, and destroy() reports to the Listener once before the WebView is torn down.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.inapp.InAppWebBridge
import com.minevel.aiqua.sdk.inapp.model.CreativeStudio
import com.minevel.common.MinevelLogger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Web view to load giosg live.js
 */
@SuppressLint("SetJavaScriptEnabled")
internal class CreativeStudioWebView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Runs every Listener notification and both timers; because the same Runnable instances are
     * posted, removeCallbacks cancels them exactly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * onStart, onChangeView, onReady and onDestroyed are called on the main thread through
     * handler; the custom-view callbacks come straight from the WebChromeClient. onDestroyed gets
     * the failure reason, which is null unless the start timed out.
     */
    interface Listener {
        fun onStart(view: CreativeStudioWebView)
        fun onChangeView(view: CreativeStudioWebView) {}
        fun onReady(view: CreativeStudioWebView) {}
        fun onDestroyed(view: CreativeStudioWebView, reason: String?)
        fun onShowCustomView(view: CreativeStudioWebView, customView: View?, callback: WebChromeClient.CustomViewCallback?)
        fun onHideCustomView(view: CreativeStudioWebView)
    }

    /**
     * Methods here are called by page JavaScript on the WebView's bridge thread, not the main
     * thread, which is why the rect lists are copy-on-write and the view size fields are volatile.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun onPresentationLayout(left: Int, top: Int, right: Int, bottom: Int) {
            // A rect is kept only when it has positive area: [10,20,10,80] has width 0 and is
            // dropped, so collapsed elements never become touch targets.
            val width = right - left
            val height = bottom - top
            if (width > 0 && height > 0) {
                MinevelLogger.d("presentation layout: [%d,%d,%d,%d], %dx%d", left, top, right, bottom, width, height)
                presentationRects.add(RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()))
            } else {
                MinevelLogger.d("presentation layout (ignore): [%d,%d,%d,%d], %dx%d", left, top, right, bottom, width, bottom - top)
            }
        }

        /**
         * Rects of div children of role="region" elements; these, not the region bounds, are
         * stored in regionRects for hit testing.
         */
        @JavascriptInterface
        fun onRegionChildLayout(left: Int, top: Int, right: Int, bottom: Int) {
            val width = right - left
            val height = bottom - top
            if (width > 0 && height > 0) {
                MinevelLogger.d("region child layout: [%d,%d,%d,%d], %dx%d", left, top, right, bottom, width, height)
                regionRects.add(RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()))
            } else {
                MinevelLogger.d("region child layout (ignore): [%d,%d,%d,%d], %dx%d", left, top, right, bottom, width, bottom - top)
            }
        }

        /**
         * Region bounds are only logged and never stored, so a region with no div children has no
         * touch area of its own.
         */
        @JavascriptInterface
        fun onRegionLayout(left: Int, top: Int, right: Int, bottom: Int) {
            val width = right - left
            val height = bottom - top
            if (width > 0 && height > 0) {
                MinevelLogger.d("region layout: [%d,%d,%d,%d], %dx%d", left, top, right, bottom, width, height)
            } else {
                MinevelLogger.d("region layout (ignore): [%d,%d,%d,%d], %dx%d", left, top, right, bottom, width, bottom - top)
            }
        }

        /**
         * The collection script calls this first in each pass, so the lists are emptied before
         * that pass's rects arrive. The size is the CSS viewport that isTouchInRegion divides rect
         * coordinates by.
         */
        @JavascriptInterface
        fun onWindowSize(width: Int, height: Int) {
            MinevelLogger.d("window size: %dx%d", width, height)
            viewWidth = width
            viewHeight = height

            // clear previous layout data
            regionRects.clear()
            presentationRects.clear()
        }

        /**
         * Drops events from any campaign other than the current one. When creativeStudio is null,
         * campaign?.interactionId is null while optString returns at least "", so every event is
         * dropped. Malformed JSON and handler errors end in the catch and are only logged.
         */
        @JavascriptInterface
        fun onGiosgInteractionEvent(eventString: String) {
            try {
                val event = JSONObject(eventString)
                val interactionId = event.optString("interactionId")
                val campaign = creativeStudio
                if (interactionId != campaign?.interactionId) {
                    MinevelLogger.d("giosg event but invalid id: %s, %s", interactionId, campaign)
                    return
                }
                // Dispatches on the event type string; unknown types are only logged.
                when (event.optString("type")) {
                    "interactiondesigner:changeview" -> onChangeView(event)
                    "interactiondesigner:exit" -> onExit(event)
                    "interactiondesigner:formdata" -> onFormData(event)
                    "interactiondesigner:click" -> onClick(event)
                    "interactiondesigner:ready" -> onReady(event)
                    "interactiondesigner:start" -> onStart(event)
                    else -> MinevelLogger.d("giosg event: %s", eventString)
                }
            } catch (e: Throwable) {
                MinevelLogger.d(e, "handle giosg event failed: %s", eventString)
            }
        }
    }

    var callback: Listener? = null
    /**
     * When true, onTouchEvent skips region hit testing and the WebView receives every touch.
     */
    var hasOverlay = false
    /**
     * Set by the first destroy() and never reset, so finishDestroy is posted only once.
     */
    private var destroyed = false
    /**
     * Attached to every logged event and saved click time; it stays 0 until the first load.
     */
    private var notificationId = 0L
    private var hostUri: Uri? = null // for external url checking
    private var creativeStudio: CreativeStudio? = null
    private var giosgJsUrl: String? = null
    /**
     * Set by runReady and cleared by load; onSizeChanged recollects layout only while it is true.
     */
    private var loaded = false
    /**
     * Stays 0 until the first onWindowSize; rects are added only after that call in each pass.
     */
    @Volatile private var viewWidth = 0
    @Volatile private var viewHeight = 0
    // Filled on the JavaScript bridge thread while touches read them on the main thread.
    private val regionRects = CopyOnWriteArrayList<RectF>()
    private val presentationRects = CopyOnWriteArrayList<RectF>()
    /**
     * Decided on ACTION_DOWN and kept for the rest of the gesture.
     */
    private var touchConsumed = false
    private var failureReason: String? = null

    init {
        MinevelLogger.d("init")
        // Transparent so that areas outside the campaign show the host content.
        setBackgroundColor(Color.TRANSPARENT)

        // Empties the cache so that live.js and its assets are fetched again, and turns on
        // JavaScript and DOM storage for the script; zoom stays off.
        clearCache(true)
        settings.apply {
            javaScriptEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            domStorageEnabled = true
        }

        // Registers the bridge under the name that the page template and the collection script
        // call.
        addJavascriptInterface(JsBridge(), "Android")
        InAppWebBridge.addInterface(this)

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                MinevelLogger.d("onPageStarted: %s", url)
                view?.let {
                    InAppWebBridge.inject(it)
                }
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                MinevelLogger.d("onPageFinished: %s", url)
            }

            // Always returns true, so the WebView never navigates by itself. Links to the script's
            // own host, or with no host, are swallowed; links to any other host are tracked,
            // stripped of tracking parameters and opened externally.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    val urlUri = Uri.parse(it)
                    val host = try {
                        Uri.parse(it)?.host
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "parse url failed: %s", it)
                        null
                    }
                    // An opaque URL such as "mailto:a@b" parses with a null host and is ignored,
                    // just like a same-host link.
                    if (host == null || host == hostUri?.host) {
                        MinevelLogger.d("shouldOverrideUrlLoading (ignore): %s", it)
                        return true
                    } else {
                        trackRecommendationClick(urlUri)
                        val newUri = stripTrackingParams(urlUri)

                        MinevelLogger.d("shouldOverrideUrlLoading (redirect): %s (%s)", newUri, urlUri)
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            // NEW_TASK is needed because the context may be the application
                            // context after onDetachedFromWindow rebases it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.data = newUri
                            context.startActivity(intent)
                        } catch (e: Throwable) {
                            MinevelLogger.d(e, "redirect failed")
                        }
                        return true
                    }
                } ?: kotlin.run {
                    MinevelLogger.d("shouldOverrideUrlLoading (ignore)")
                    return true
                }
            }
        }
        // Console messages are swallowed; custom views, such as fullscreen media, are handed to
        // the Listener to show and hide.
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                this@CreativeStudioWebView.callback?.onShowCustomView(
                    this@CreativeStudioWebView,
                    view,
                    callback
                )
            }

            override fun onHideCustomView() {
                this@CreativeStudioWebView.callback?.onHideCustomView(this@CreativeStudioWebView)
            }
        }
    }

    /**
     * Removing first keeps at most two pending passes: one now and one 1000 ms later, which picks
     * up layout that changed after the first pass. Calling it again restarts both.
     */
    private fun scheduleLayoutCheck() {
        handler.removeCallbacks(layoutRunnable)
        handler.post(layoutRunnable)
        handler.postDelayed(layoutRunnable, 1000)
    }

    /**
     * Tracks a click only when product, rec and scenario ids are non-empty and the model id parses
     * to a positive Long. A model id of "abc" throws and becomes -1, and "0" also fails the check,
     * so neither is tracked.
     */
    private fun trackRecommendationClick(uri: Uri) {
        val productId = uri.getQueryParameter("MinevelSdkProductId")
        val recId = uri.getQueryParameter("MinevelSdkRecId")
        val scenarioId = uri.getQueryParameter("MinevelSdkScenarioId")
        val modelId = try {
            uri.getQueryParameter("MinevelSdkModelId")?.toLong() ?: -1L
        } catch (e: Throwable) { -1L }
        if (!productId.isNullOrEmpty() && !recId.isNullOrEmpty() && !scenarioId.isNullOrEmpty() && modelId > 0L) {
            MinevelLogger.d("log recommendation click: %s, %s, %s, %d", productId, recId, scenarioId, modelId)
            EventTracker.getInstance(context).trackRecommendationClicked(scenarioId, modelId, productId, recId)
        } else {
            MinevelLogger.d("not recommendation click: %s, %s, %s, %d", productId, recId, scenarioId, modelId)
        }
    }

    /**
     * notificationId is put first, so a payload key of the same name overwrites it. Tracker
     * failures are only logged.
     */
    private fun logEvent(name: String, payload: Map<String, String>?) {
        try {
            EventTracker.getInstance(context).trackEventWithParams(name, JSONObject().apply {
                put("notificationId", notificationId)
                payload?.forEach { put(it.key, it.value) }
            })
        } catch (e: Throwable) {
            MinevelLogger.d(e, "log event failed: %s, %s", name, payload)
        }
    }

    /**
     * Called on the bridge thread. The Listener is notified only if one is set at that moment, and
     * notifyChangeView reads callback again on the main thread.
     */
    private fun onChangeView(event: JSONObject) {
        MinevelLogger.d("giosg change view: %s", event)

        // the view changed, collect the layout again
        scheduleLayoutCheck()

        callback?.let {
            handler.post { notifyChangeView() }
        }
    }

    private fun handleClickEvent(event: JSONObject) {
        try {
            val urlActions = event.optJSONArray("urlActions")
            if (urlActions != null && urlActions.length() > 0) {
                val length = urlActions.length()
                for (i in 0 until length) {
                    val action = urlActions.optJSONObject(i)
                    val type = action?.optString("type")?.lowercase()
                    val targetUrl = try {
                        val urlString = action?.optString("targetUrl")
                        if (!urlString.isNullOrEmpty()) Uri.parse(urlString) else null
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "parse target url failed: %s", action)
                        null
                    }
                    try {
                        if (targetUrl != null && CLICK_ACTION_TYPES.contains(type)) {
                            MinevelLogger.d("giosg click: %d, %s, %s, %s",notificationId, targetUrl, action, event)
                            BundleUtil.saveLastClickTime(context, notificationId)
                            logEvent("qg_inapp_clicked", mapOf(
                                "callToActionText" to event.optString("elementLabel")
                            ))
                            return
                        }
                    } catch (e: Throwable) {
                        MinevelLogger.d(e, "handle url override failed: %s", targetUrl)
                    }
                }
            }
        } catch (e: Throwable) {
            MinevelLogger.d(e, "handle click event failed: %s", event)
        }
        // Reached when no action matched or parsing failed.
        MinevelLogger.d("giosg click (not handle): %s", event)
    }

    private fun onClick(event: JSONObject) {
        handler.post {
            handleClickEvent(event)
        }
    }

    private fun onExit(payload: JSONObject) {
        MinevelLogger.d("giosg exit: %s", payload)
        handler.post {
            notifyExit()
        }
    }

    /**
     * Runs directly on the bridge thread. Locale.US keeps the timestamp digits ASCII, and XXX adds
     * an offset such as +09:00. The lead also counts as a click for the saved click time.
     */
    private fun onFormData(payload: JSONObject) {
        MinevelLogger.d("giosg form: %s", payload)

        val leadTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Calendar.getInstance().time)
        EventTracker.getInstance(context).setUserProperty("qg_lead_gen_datetime", leadTime)
        EventTracker.getInstance(context).setUserProperty("qg_lead_gen_notification_id", notificationId)
        BundleUtil.saveLastClickTime(context, notificationId)
        logEvent("qg_inapp_lead_gen", mapOf("leadType" to "creativeStudio"))
    }

    /**
     * Receiving start shows the script loaded, so the timeout is cancelled; layout collection
     * begins here.
     */
    private fun onStart(payload: JSONObject) {
        MinevelLogger.d("giosg start: %s", payload)
        handler.removeCallbacks(timeoutRunnable)
        scheduleLayoutCheck()
        callback?.let {
            handler.post { notifyStart() }
        }
    }

    /**
     * The JavaScript injection needs the main thread, hence the post.
     */
    private fun onReady(payload: JSONObject) {
        MinevelLogger.d("giosg ready: %s", payload)
        handler.post { runReady() }
    }

    /**
     * Calls the function that runReady attached to the Android object; the results come back
     * through the JsBridge layout methods.
     */
    private fun collectCampaignLayout() {
        evaluateJavascript("javascript:Android.collectCampaignLayout();", null)
    }

    /**
     * Runs 10 seconds after load unless onStart cancelled it. failureReason is set before destroy
     * so that onDestroyed reports it.
     */
    private fun onStartTimeout() {
        // no start event in time, fail the creative
        MinevelLogger.d("giosg start timeout: %s, %s", giosgJsUrl, creativeStudio)
        logEvent("qg_inapp_failed", mapOf(
            "reason" to "giosg_timed_out",
            "giosgJsUrl" to (giosgJsUrl ?: "")
        ))
        failureReason = "giosg_timed_out"
        destroy()
    }

    private fun notifyChangeView() {
        callback?.onChangeView(this)
    }


    private fun notifyExit() {
        // close the web-view
        destroy()
    }

    /**
     * Posted by destroy, so the Listener still sees a live view before super.destroy tears it
     * down.
     */
    private fun finishDestroy() {
        callback?.onDestroyed(this, failureReason)
        super.destroy()
    }

    /**
     * loaded is set only after the function is injected, so size changes before that do not try to
     * collect layout.
     */
    private fun runReady() {
        // inject the layout collection function
        evaluateJavascript(COLLECT_LAYOUT_JS, null)

        loaded = true
        callback?.onReady(this)
    }

    private fun notifyStart() {
        callback?.onStart(this)
    }

    fun isLoadedWith(id: Long, campaign: CreativeStudio): Boolean {
        // Compares CreativeStudio with ==, which uses its equals.
        return id == notificationId && campaign == creativeStudio
    }

    @Throws(UnsupportedEncodingException::class)
    fun load(id: Long, campaign: CreativeStudio, host: String): Boolean {
        if (isLoadedWith(id, campaign)) {
            MinevelLogger.d("load but loaded: %s, %s, %s", notificationId, creativeStudio, host)
            return false
        }
        val jsUrl = if (host.startsWith("https://")) host
        else if (host.startsWith("http://")) host.replace("http://", "https://")
        else "https://$host"

        val uri = try {
            // The URL that is loaded is parsed, so a host without a scheme still yields its host.
            Uri.parse(jsUrl)
        } catch (e: Throwable) {
            MinevelLogger.d(e, "load but invalid host: %s, %s, %s", notificationId, creativeStudio, host)
            return false
        }
        hostUri = uri

        // Cancels the previous load's timers before its state is replaced.
        handler.removeCallbacks(layoutRunnable)
        handler.removeCallbacks(timeoutRunnable)

        // URLEncoder does form encoding; the replacements turn it into percent-encoding where a
        // space is %20 rather than +, and !'()~ stay literal. For example, "1.2 beta" becomes
        // "1.2%20beta".
        val version = URLEncoder.encode(campaign.version, StandardCharsets.UTF_8.toString())
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")

        MinevelLogger.d("load: %s, %s, %s -> %s, %s -> %s",
            id, campaign, host, jsUrl, campaign.version, version)

        // State is replaced only after parsing succeeds; failureReason is reset so a later destroy
        // does not report the previous load's failure, and loaded and the collected rects so the
        // new campaign is not measured or hit-tested as the previous one.
        notificationId = id
        creativeStudio = campaign
        failureReason = null
        loaded = false
        regionRects.clear()
        presentationRects.clear()
        giosgJsUrl = jsUrl
        // Timeout for the start event; onStart removes it.
        handler.postDelayed(timeoutRunnable, 10000) // give it 10 seconds to send the start event
        // Using jsUrl as the base URL gives the page the script host's origin, which is also the
        // host that shouldOverrideUrlLoading treats as internal. The script src becomes
        // jsUrl/id/<interactionId>/live.js?aiq_v=<version>.
        loadDataWithBaseURL(
            jsUrl,
            HTML_TEMPLATE
                .replace("<host>", jsUrl)
                .replace("<interactionId>", campaign.interactionId)
                .replace("<version>", version),
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )
        return true
    }

    /**
     * Rebuilds the query without the four tracking keys while keeping the other keys in order.
     * Names come from a set and getQueryParameter returns the first value, so "a=1&a=2" becomes
     * "a=1".
     */
    fun stripTrackingParams(uri: Uri): Uri {
        val trackParams = listOf("MinevelSdkProductId", "MinevelSdkRecId","MinevelSdkScenarioId", "MinevelSdkModelId")
        val uriQueryKeys = uri.queryParameterNames
        val builder = uri.buildUpon().clearQuery()
        for (key in uriQueryKeys) {
            if (!trackParams.contains(key)) {
                builder.appendQueryParameter(key, uri.getQueryParameter(key))
            }
        }
        val newUri = builder.build()
        MinevelLogger.d("uri: %s -> %s", uri, newUri)
        return newUri
    }

    /**
     * Timers are cancelled on every call. Only the first call marks the view destroyed and posts
     * finishDestroy; later calls only log.
     */
    override fun destroy() {
        handler.removeCallbacks(layoutRunnable)
        handler.removeCallbacks(timeoutRunnable)

        if (destroyed) {
            MinevelLogger.d("destroy but already destroyed")
        } else {
            MinevelLogger.d("destroy")
            destroyed = true
            handler.post { finishDestroy() }
        }
    }

    /**
     * If the view was built on a MutableContextWrapper, its base is swapped to the application
     * context so the view stops holding the detached activity.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MinevelLogger.d("detached: %s", context)
        val cw = context
        if (cw is MutableContextWrapper) {
            cw.baseContext = context.applicationContext
        }
    }

    // collect the layout again when the view size changes
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        MinevelLogger.d("onSizeChanged: %dx%d, %b", w, h, loaded)
        if (loaded) {
            scheduleLayoutCheck()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (hasOverlay) {
            // with an overlay, every event goes to the WebView
            return super.onTouchEvent(event)
        }

        if (event?.action == MotionEvent.ACTION_DOWN) {
            // decide on touch down whether the touch is inside a campaign region
            touchConsumed = isTouchInRegion(event)
        } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            // The handled gesture ends on up or cancel, and the flag is reset for the next one.
            if (touchConsumed) {
                // the handled touch ends here
                touchConsumed = false
                return super.onTouchEvent(event)
            }
        }

        return if (touchConsumed) {
            // let WebView handle it
            super.onTouchEvent(event)
        } else {
            // the touch started outside the campaign regions, so it is not handled
            false
        }
    }

    /**
     * Normalizes both the touch and the rects to 0..1, because the view's pixel size and the CSS
     * viewport differ. With a 1080x1920 view and a 360x640 viewport, a touch at (540,960) becomes
     * (0.5,0.5) and rect [100,200,260,440] becomes [0.278,0.3125,0.722,0.6875], so it is a hit.
     * Edges count as inside, and the lists are copied so that bridge updates do not change the
     * loop.
     */
    private fun isTouchInRegion(event: MotionEvent): Boolean {
        // touch position relative to the view size
        val x = event.x / width
        val y = event.y / height

        val rects = mutableListOf<RectF>()
        rects.addAll(regionRects)
        rects.addAll(presentationRects)
        for (rect in rects) {
            val left = rect.left / viewWidth
            val top = rect.top / viewHeight
            val right = rect.right / viewWidth
            val bottom = rect.bottom / viewHeight
            if (left <= x && x <= right && top <= y && y <= bottom) {
                MinevelLogger.d("touch: %.2f, %.2f, [%.2f,%.2f,%.2f,%.2f], %.2fx%.2f, %dx%d", x, y, left, top, right, bottom, event.x, event.y, width, height)
                return true
            }
        }
        MinevelLogger.d("touch (ignore): %.2f, %.2f, %.2fx%.2f, %dx%d", x, y, event.x, event.y, width, height)
        return false
    }

    companion object {

        /**
         * Defines the global event handler before the live.js tag so the script finds it on load.
         * The handler forwards each event as a JSON string through the bridge and resolves at
         * once. load fills in the <host>, <interactionId> and <version> placeholders.
         */
        private val HTML_TEMPLATE =
            "<!--CreativeStudio-->\n<!DOCTYPE html>\n<html>\n<body>\n" +
            "    <script>\n" +
            "        window.onGiosgInteractionEvent = (event) => {\n" +
            "            return new Promise((resolve, reject) => {\n" +
            "                Android.onGiosgInteractionEvent(JSON.stringify(event));\n" +
            "                resolve();\n" +
            "            });\n" +
            "        };\n" +
            "    </script>\n" +
            "    <script src=\"<host>/id/<interactionId>/live.js?aiq_v=<version>\"></script>\n" +
            "</body>\n" +
            "</html>"

        // collect region and presentation layout via HTML role
        private val COLLECT_LAYOUT_JS = """
            javascript:
            Android.collectCampaignLayout = function() {
                Android.onWindowSize(window.innerWidth, window.innerHeight);
                var regions = document.querySelectorAll('[role=\"region\"]');
                if (regions) {
                    for (var regionIndex = 0; regionIndex < regions.length; regionIndex++) {
                        var regionRect = regions[regionIndex].getBoundingClientRect();
                        Android.onRegionLayout(regionRect.left, regionRect.top, regionRect.right, regionRect.bottom);

                        if (regions[regionIndex].children) {
                            for (var index = 0; index < regions[regionIndex].children.length; index++) {
                                var child = regions[regionIndex].children[index];
                                if (child.tagName.toLowerCase() === 'div') {
                                    var childRect = child.getBoundingClientRect();
                                    Android.onRegionChildLayout(childRect.left, childRect.top, childRect.right, childRect.bottom);
                                }
                            }
                        }
                    }
                }

                var presentations = document.querySelectorAll('[role=\"presentation\"]');
                if (presentations) {
                    for (var index = 0; index < presentations.length; index++) {
                        var presentationRect = presentations[index].getBoundingClientRect();
                        Android.onPresentationLayout(presentationRect.left, presentationRect.top, presentationRect.right, presentationRect.bottom);
                    }
                }
            }
        """.trimIndent()

        // click action types
        private val CLICK_ACTION_TYPES = arrayOf("opentab", "redirect", "get", "post")
    }

    /**
     * Single instances so that handler.removeCallbacks can cancel exactly these posts.
     */
    private val layoutRunnable = Runnable { collectCampaignLayout() }

    private val timeoutRunnable = Runnable { onStartTimeout() }
}
