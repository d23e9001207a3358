/*
 * Shows a creative studio web view inside a frame, over a touch-blocking overlay, and closes it
 * with the back key. A single web view is shared between instances through a weak reference in the
 * companion object. A new instance reuses it when it is already loaded with the same notification
 * id and creative; otherwise it destroys it and builds a fresh one. Reports from the web view
 * arrive through webViewCallback, and any report from a web view other than the cached one is
 * ignored. onStart reveals the views, the custom-view calls move a page-supplied view into this
 * frame, and onDestroyed clears the cache and forwards the exit to the listener.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import java.lang.ref.WeakReference

/**
 * Only a code constructor exists, because the view needs a host, content and listener, so it
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class CreativeStudioView(
    context: Context,
    private val creativeStudioHost: String,
    private val inAppContent: InAppContent,
    private val listener: InAppActionListener?
) : FrameLayout(context) {
    companion object {
        // the web view is kept and reused across instances while it is still alive
        private var cachedWebView: WeakReference<CreativeStudioWebView>? = null

        private fun onOverlayClicked(@Suppress("UNUSED_PARAMETER") v: View?) {
            // Ignore clicks on the overlay
        }

        /**
         * Consumes only the back key's key-down and destroys the web view; key-up and every other
         * key return false, so they are handled elsewhere.
         */
        private fun onBackKey(webView: CreativeStudioWebView, @Suppress("UNUSED_PARAMETER") v: View?, keyCode: Int, event: KeyEvent): Boolean {
            return if (KeyEvent.KEYCODE_BACK == keyCode && event.action == KeyEvent.ACTION_DOWN) {
                MinevelLogger.Loggers.d("back pressed: %d, %s", keyCode, event)
                webView.destroy()
                true
            } else {
                false
            }
        }
    }

    private val webViewCallback = object : CreativeStudioWebView.Listener {
        override fun onDestroyed(webView: CreativeStudioWebView, exit: String?) {
            MinevelLogger.Loggers.d("onExit: %s", webView)

            // The destroyed view is detached from whatever parent holds it, whether or not it is
            // the cached one.
            webView.parent.let { if (it is ViewGroup) it else null }?.removeView(webView)

            cachedWebView?.let {
                // Only the cached view clears the cache and reports its exit to the listener.
                if (webView == it.get()) {
                    cachedWebView = null
                    listener?.onExit(exit)
                }
            }
        }

        override fun onStart(webView: CreativeStudioWebView) {
            MinevelLogger.Loggers.d("onStart: %s", webView)
            // A start report from a web view that has since been replaced is ignored.
            if (webView != cachedWebView?.get()) return

            // When load returned true in init, the overlay and web view were left INVISIBLE; they
            // appear here.
            overlayView?.let { ov ->
                if (ov.visibility != VISIBLE) {
                    ov.visibility = VISIBLE
                }
            }

            cachedWebView?.get()?.let { wv ->
                if (wv.visibility != VISIBLE) {
                    wv.visibility = VISIBLE
                }
                wv.requestFocus()
            }

            listener?.onStart()
        }

        override fun onShowCustomView(webView: CreativeStudioWebView, customView: View?, callback: WebChromeClient.CustomViewCallback?) {
            cachedWebView?.let {
                if (webView == it.get()) {
                    MinevelLogger.Loggers.d("show custom view: %s", customView)

                    // A view can have only one parent, so it is detached first; added last, it is
                    // drawn above the overlay and the web view.
                    customView?.parent?.let { if (it is ViewGroup) it else null }?.removeView(customView)
                    this@CreativeStudioView.addView(customView)
                    // Both are kept so that onHideCustomView and onDetachedFromWindow can remove
                    // the view and notify the callback.
                    this@CreativeStudioView.customView = customView
                    this@CreativeStudioView.customViewCallback = callback
                }
            }
        }

        override fun onHideCustomView(webView: CreativeStudioWebView) {
            cachedWebView?.let {
                if (webView == it.get()) {
                    MinevelLogger.Loggers.d("hide custom view: %s", customView)

                    customView?.parent?.let { if (it is ViewGroup) it else null }?.removeView(customView)
                    customView = null
                    customViewCallback = null
                }
            }
        }
    }

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private var overlayView: View? = null

    /**
     * Content without a creative studio builds nothing, and the frame stays empty.
     */
    init {
        inAppContent.creativeStudio?.let { cs ->
            // allow wrapping the application context to activity context after view has been created.
            cachedWebView?.get().let { cv ->
                var webView: CreativeStudioWebView
                if (null == cv) {
                    MinevelLogger.Loggers.d("init (new): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context)
                    // The web view is built on a wrapper around the application context, so the
                    // cached view holds no shorter-lived context; its base is pointed at this
                    // view's context further down.
                    webView = CreativeStudioWebView(MutableContextWrapper(context.applicationContext))
                    cachedWebView = WeakReference(webView)
                } else {
                    webView = cv
                    // A reused view may still sit inside an older frame, so it is detached before
                    // being added here.
                    webView.parent.let { if (it is ViewGroup) it else null }?.removeView(webView)

                    // The view is reused only when it is loaded with this notification id and
                    // creative; otherwise it is destroyed and replaced, and the cache is updated.
                    if (webView.isLoadedWith(inAppContent.notificationId, cs)) {
                        MinevelLogger.Loggers.d("init (reuse): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context)
                    } else {
                        MinevelLogger.Loggers.d("init (remove and new): %s, %s, %s, %s", creativeStudioHost, inAppContent, listener, context)
                        webView.destroy()
                        webView = CreativeStudioWebView(MutableContextWrapper(context.applicationContext))
                        cachedWebView = WeakReference(webView)
                    }
                }

                webView.isFocusable = true
                webView.isFocusableInTouchMode = true
                // The callback is replaced on every init, so reports from the shared view reach
                // this instance's frame and listener.
                webView.callback = webViewCallback

                // Only views built here carry a MutableContextWrapper; swapping its base gives the
                // web view this view's context while it is shown.
                webView.context.let { if (it is MutableContextWrapper) it else null }?.setBaseContext(context)
                webView.hasOverlay = true

                // a simple overlay to block the touch events
                overlayView = View(context).also {
                    it.setBackgroundColor(0x80000000.toInt())
                    // Giving the overlay a click listener makes it consume taps, so they do not
                    // reach views beneath it.
                    it.setOnClickListener { v -> onOverlayClicked(v) }
                }

                // back key destroys the web view
                webView.setOnKeyListener { v, keyCode, event -> onBackKey(webView, v, keyCode, event) }

                // Adding in this order draws the web view above the overlay.
                addView(overlayView)
                addView(webView)

                // When load returns true, both views stay hidden until the web view's onStart
                // shows them; otherwise the overlay copies the web view's current visibility, and
                // a visible web view takes focus.
                if (webView.load(inAppContent.notificationId, cs, creativeStudioHost)) {
                    overlayView?.visibility = INVISIBLE
                    webView.visibility = INVISIBLE
                } else {
                    overlayView?.visibility = webView.visibility
                    if (webView.visibility == VISIBLE) {
                        webView.requestFocus()
                    }
                }
            }
        } ?: run {
            MinevelLogger.Loggers.d("init but no creative studio: %s, %s, %s", creativeStudioHost, inAppContent, listener)
        }
    }

    /**
     * On detach, a custom view that is still attached is removed and its callback is told it is
     * hidden; the references are cleared in every case.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        customView?.let { cv ->
            cv.parent.let { if (it is ViewGroup) it else null }?.let { vg ->
                MinevelLogger.Loggers.d("detached and remove custom view")
                vg.removeView(cv)
                customViewCallback?.onCustomViewHidden()
            }
        }
        customView = null
        customViewCallback = null
    }
}
