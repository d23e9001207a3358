/*
 * A WebView that shows campaign HTML and connects it to native code. It exposes itself to page
 * scripts as AiDeal, injects bundled asset scripts when a page starts and finishes, and relays the
 * page's close, copy-code, page-loaded and event calls to its Listener on the main thread. When
 * the page finishes, it also injects the coupon code if there is one and takes its width from the
 * page. Visibility changes animate in the same way as CloseButton.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

@SuppressLint("ViewConstructor")
class Modal(context: Context, private val couponCode: String, private val listener: Listener) : WebView(context) {
    init {
        // Long clicks are enabled, but the listener returns true and consumes them, so the
        // WebView's default long-press handling never runs.
        this.isLongClickable = true
        configureWebView()
        setOnLongClickListener(OnLongClickListener {
            // Disable long click on WebView
            true
        })
        setBackgroundResource(R.drawable.bg_modal)
        clipToOutline = true
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun configureWebView() {
        // Page scripts can call only the @JavascriptInterface methods of this object, through
        // window.AiDeal.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)
        this.settings.useWideViewPort = true
        this.settings.loadWithOverviewMode = true
        this.settings.javaScriptEnabled = true

        this.webChromeClient = WebChromeClient()
        this.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // injectCouponCode and getOffsetWidth are not methods of this class; the
                // controller script is run before they are called.
                val inputStream = context.assets.open(JAVASCRIPT_FILE_NAME)
                view.loadUrl(
                    "javascript:" + inputStream.inputStreamToString()
                )

                // Escaping keeps the code inside the single-quoted literal; for example, it's
                // becomes it\'s.
                if (couponCode.isNotEmpty()) {
                    view.loadUrl(
                        "javascript: window.AiDeal" +
                                ".injectCouponCode('${couponCode.escapeSingleQuotes()}')"
                    )
                }

                // The width defaults to 280 dp. The asynchronous script result, when it is a
                // usable number string such as "320", replaces it as 320 dp. The cast requires the
                // parent to give RelativeLayout params, as CampaignLayout does.
                val params = this@Modal.layoutParams as RelativeLayout.LayoutParams
                params.width = 280.dpToPx()
                view.evaluateJavascript("window.AiDeal.getOffsetWidth()") { result ->
                    if (result != null && result.isNotEmpty() && result != "null") {
                        params.width = result.toInt().dpToPx()
                    }
                }
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The listener script is injected as soon as loading begins, ahead of the
                // controller script injected at finish.
                val inputStream = context.assets.open(LISTENER_FILE_NAME)
                view.loadUrl(
                    "javascript:" + inputStream.inputStreamToString()
                )
            }
        }
    }

    // Escapes backslashes and single quotes for use inside a single-quoted JavaScript string
    private fun String.escapeSingleQuotes(): String {
        return this.replace("\\", "\\\\").replace("'", "\\'")
    }

    /**
     * Reads the whole stream as UTF-8 text, and use closes the reader and the stream.
     */
    private fun InputStream.inputStreamToString(): String {
        return BufferedReader(InputStreamReader(this, Charsets.UTF_8)).use { it.readText() }
    }

    @JavascriptInterface
    fun close() {
        // Bridge methods are called off the main thread, so each one posts to the main looper
        // before reaching the listener, which touches views.
        Handler(context.mainLooper).post {
            listener.onClose()
        }
    }

    @JavascriptInterface
    fun copyCode() {
        Handler(context.mainLooper).post {
            listener.onCopyCode()
        }
    }

    /**
     * Called from JavaScript when the whole page got loaded.
     */
    @JavascriptInterface
    fun onPageLoaded() {
        Handler(context.mainLooper).post {
            listener.onPageFinished()
        }
    }

    @JavascriptInterface
    fun sendCampaignEvent(eventName: String) {
        Handler(context.mainLooper).post {
            listener.sendCampaignEvent(eventName)
        }
    }

    override fun setVisibility(visibility: Int) {
        // Returning early keeps the animation from replaying when the visibility is unchanged.
        if (visibility == getVisibility()) {
            return
        }
        when (visibility) {
            View.INVISIBLE, View.GONE -> startAnimation(
                AnimationUtils.loadAnimation(
                    getContext(),
                    R.anim.modal_hide
                )
            )

            View.VISIBLE -> startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.modal_show))
        }
        super.setVisibility(visibility)
    }

    interface Listener {
        fun onClose()
        fun onPageFinished()
        fun sendCampaignEvent(eventName: String)
        fun onCopyCode()
    }

    companion object {
        private const val JAVASCRIPT_FILE_NAME = "campaign-controller.js"
        private const val LISTENER_FILE_NAME = "onload-listener.js"
        private const val JAVASCRIPT_INTERFACE_NAME = "AiDeal"
    }
}
