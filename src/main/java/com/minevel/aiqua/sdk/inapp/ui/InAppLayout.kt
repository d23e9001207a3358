/*
 * Shows an HTML in-app campaign as a badge that expands into a WebView over a dim overlay, with an
 * optional close button. Construction builds all views hidden and loads the campaign HTML. When
 * the page finishes, PageFinishedClient injects a viewport tag and a click handler, then shows the
 * badge and expands it if the campaign says so. Badge, overlay, close-button and page clicks all
 * go through applyExpanded, which either animates with toggle tracking or switches visibility at
 * once. Page clicks reach JsBridge, which on the main thread collapses, logs events, dismisses
 * through the CustomActionListener and opens deep links.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.inapp.CustomActionListener
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import com.syleza.qg.R
import org.json.JSONException

/**
 * 1. show badge
 * 2. expand to show the creative studio, also tracking it
 * 3. close the creative studio and collapse to the badge
 * 4. deep-link click (listen through jsBridge)
 */
@SuppressLint("ViewConstructor", "AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface")
class InAppLayout(
    context: Context,
    private val campaign: InAppContent,
    private val customInAppActionListener: CustomActionListener,
    private val recordImpression: Boolean
) : RelativeLayout(context), InAppActionListener {
    internal val badge = BadgeLayout(context, campaign, this, false)
    private val dimOverlay = View(context)
    private val webView = WebView(context)
    private val closeButton = CloseButton(context)

    /**
     * True only while the web view is VISIBLE; during the collapse fade it stays VISIBLE until the
     * animation ends.
     */
    val expanded: Boolean
        get() = webView.visibility == View.VISIBLE

    val topMargin
        get() = badge.topMargin

    /**
     * Makes destroy run its body at most once.
     */
    private var destroyed = false

    /**
     * Animated paths also track the toggle; the others switch visibility at once.
     */
    private fun applyExpanded(animate: Boolean) {
        if (animate) {
            toggleExpanded()
        } else {
            switchView()
        }
    }

    fun destroy() {
        if (!destroyed) {
            destroyed = true

            // Failures are only logged; the flag is already set, so no second attempt happens.
            try {
                webView.destroy()
                MinevelLogger.Loggers.d("destroy")
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "destroy failed")
            }
        }
    }

    init {
        this.id = R.id.inapp_html
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Tapping the dim area toggles the layout, which collapses it while it is expanded.
        dimOverlay.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).also {
            dimOverlay.setOnClickListener {
                applyExpanded(true)
            }
        }
        clipToPadding = false

        if (campaign.showOverlay) {
            dimOverlay.setBackgroundColor(Color.BLACK).also {
                // An alpha of 128 out of 255 makes the black roughly half opaque.
                dimOverlay.background.alpha = 128
            }
        } else {
            dimOverlay.setBackgroundColor(Color.TRANSPARENT)
        }

        webView.also {
            it.id = R.id.inapp_custom
            it.isLongClickable = true
            // Long presses are consumed and do nothing.
            it.setOnLongClickListener { true }
            it.setBackgroundColor(Color.TRANSPARENT)
            it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also { llp ->
                val margin = context.resources.getDimension(R.dimen.web_view_margin).toInt()
                llp.setMargins(margin, margin, margin, margin)
                llp.addRule(CENTER_IN_PARENT)
            }
            it.settings.useWideViewPort = true
            it.settings.loadWithOverviewMode = true
            it.settings.javaScriptEnabled = true
            EventTracker.getInstance(context).bindWebView(it)

            // Exposes JsBridge to page scripts as aiqMobileSdk, the name that the injected click
            // handler calls.
            it.addJavascriptInterface(JsBridge(), "aiqMobileSdk")
            it.loadDataWithBaseURL("", campaign.htmlCreative, "text/html", "UTF-8", "")
            it.webChromeClient = WebChromeClient()
            // The page-finished hook drives the first visible step, showing the badge.
            it.webViewClient = PageFinishedClient(it, this)
        }

        closeButton.also {
            it.id = R.id.inapp_dismiss_button
            it.setDrawable(false)
            it.setOnClickListener {
                applyExpanded(true)
            }
            val inAppDimensions = InAppDimensions(context)
            val size = inAppDimensions.closeButtonSize.toInt()
            val lp = LayoutParams(size, size)
            // Anchored to the web view's top-end corner and inset by the margin from the top and
            // end only.
            lp.addRule(ALIGN_TOP, webView.id)
            lp.addRule(ALIGN_END, webView.id)
            val marginPx = context.resources.getDimension(R.dimen.creative_close_button_margin).toInt()
            lp.setMargins(0, marginPx, marginPx, 0)
            it.layoutParams = lp
        }

        // The order sets drawing order: overlay at the bottom, then the web view, then the close
        // button, with the full-size badge on top.
        addView(dimOverlay)
        addView(webView)
        addView(closeButton)
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Everything starts hidden; the badge appears only once the page has finished loading.
        closeButton.visibility = View.GONE
        dimOverlay.visibility = View.GONE
        webView.visibility = View.GONE
        badge.visibility = View.GONE
    }

    override fun onStart() {
    }

    /**
     * An exit report dismisses the in-app through the custom listener.
     */
    override fun onExit(exit: String?) {
        customInAppActionListener.dismiss()
    }

    override fun onBadgeClick() {
        // click on the badge
        applyExpanded(true)
    }

    inner class JsBridge {
        @JavascriptInterface
        fun sendData(deepLink: String, eventName: String, close: Boolean, closePermanent: Boolean) {
            // JavaScript interface calls do not arrive on the main thread, so the work is posted
            // to the main looper before any view is touched.
            val handler = Handler(context.mainLooper)
            handler.post {
                try {
                    // A close attribute or a deep link toggles the layout; while expanded, this
                    // collapses it with tracking.
                    if (close or (deepLink.isNotEmpty())) {
                        applyExpanded(true)
                    }
                    if (eventName.isNotEmpty()) {
                        InAppTracker.logEvent(context, eventName, campaign.notificationId)
                    }
                    // Example: with a deep link, killOnDeepLinkClick true and killOnCollapse
                    // false, it dismisses here; with killOnCollapse also true, the dismiss comes
                    // from the collapse in toggleExpanded instead; closePermanent always
                    // dismisses.
                    if ((deepLink.isNotEmpty() && campaign.killOnDeepLinkClick && !campaign.killOnCollapse) or closePermanent) {
                        customInAppActionListener.dismiss()
                    }
                    if (closePermanent) {
                        // The campaign is marked before the listener hears of the permanent
                        // dismissal.
                        campaign.closePermanent = true
                        customInAppActionListener.dismissPermanently()
                    }
                    // The deep link is stored and openDeepLink is called on every click, even when
                    // the link is empty.
                    campaign.deepLink = deepLink
                    InAppTracker.openDeepLink(context, campaign)
                } catch (e: JSONException) {
                    MinevelLogger.Loggers.e(e, "Send custom inApp data exception")
                }
            }
        }
    }

    class PageFinishedClient(private val webView: WebView, private val inAppLayout: InAppLayout) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Adds a viewport meta tag that sets the width to the device and fixes the scale at
            // 0.95, with zooming disabled.
            webView.loadUrl("javascript:var meta = document.createElement('meta');meta.setAttribute('name', 'viewport');meta.setAttribute('content', 'width=device-width, initial-scale=0.95, maximum-scale=0.95, user-scalable=no');document.getElementsByTagName('head')[0].appendChild(meta);")
            // A document-wide click handler cancels the default action and passes the clicked
            // element's aiq-deeplink, aiq-event-name, aiq-close and aiq-close-kill attributes to
            // sendData; only the target element itself is inspected, not its ancestors.
            webView.loadUrl("javascript:document.addEventListener('click',function(e) {e.preventDefault();var target = e.target || e.srcElement;var dl = \"\";if (target.hasAttribute(\"aiq-deeplink\")) {dl = target.getAttribute('aiq-deeplink');}var close = target.hasAttribute(\"aiq-close\");var closePermanent = target.hasAttribute('aiq-close-kill');var eventName = \"\";if (target.hasAttribute(\"aiq-event-name\")) {eventName = target.getAttribute(\"aiq-event-name\");}aiqMobileSdk.sendData(dl, eventName, close, closePermanent);},false);")
            // 1. Show badge
            inAppLayout.showBadge()
            super.onPageFinished(view, url)
        }
    }

    /**
     * VISIBLE means expanded, so it logs close and collapses; GONE means collapsed, so it logs
     * open and expands; INVISIBLE does nothing.
     */
    private fun toggleExpanded() {
        if (webView.visibility == View.VISIBLE) {
            InAppTracker.logToggled(context, campaign.notificationId, "close")
            collapse()

            // With both flags set, collapsing dismisses the in-app; JsBridge then skips its own
            // deep-link dismiss.
            if (campaign.killOnDeepLinkClick && campaign.killOnCollapse) {
                customInAppActionListener.dismiss()
            }
        } else if (webView.visibility == View.GONE) {
            InAppTracker.logToggled(context, campaign.notificationId, "open")
            expand()
        }
    }

    private fun collapse() {
        // Resetting to full alpha makes the fade always run from 1 to 0 over 250 ms.
        webView.alpha = 1.0f
        val animator = webView.animate()
        animator.alpha(0.0f)
        animator.duration = 250
        animator.interpolator = DecelerateInterpolator(1.0f)
        animator.withStartAction {
            onCollapseStart()
        }
        animator.withEndAction {
            onCollapseEnd()
        }
        animator.start()
    }

    private fun onCollapseStart() {
        closeButton.visibility = View.GONE
        val overlayAnimator = dimOverlay.animate()
        overlayAnimator.duration = 300
        overlayAnimator.alpha(0f)
        overlayAnimator.start()
    }

    private fun onCollapseEnd() {
        // Visibility flips only after the fade ends, so expanded stays true until then.
        webView.visibility = View.GONE
        dimOverlay.visibility = View.GONE

        badge.visibility = View.VISIBLE
    }

    private fun expand() {
        dimOverlay.visibility = View.VISIBLE
        // Both views are VISIBLE at alpha 0 from the start, so expanded is true immediately and a
        // toggle during the fade collapses the layout.
        dimOverlay.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.alpha = 0f
        val animator = webView.animate()
        animator.alpha(1.0f)
        animator.duration = 250
        animator.interpolator = DecelerateInterpolator(1.0f)
        animator.withStartAction {
            onExpandStart()
        }
        animator.start()
    }

    private fun onExpandStart() {
        badge.visibility = View.GONE
        val overlayAnimator = dimOverlay.animate()
        overlayAnimator.duration = 250
        overlayAnimator.alpha(1f)
        overlayAnimator.start()
        // Starting from alpha 0, alphaBy(1.0f) fades the close button to full alpha; a
        // ViewPropertyAnimator starts on its own, so no start call is needed.
        if (campaign.creativeCloseButton) {
            closeButton.alpha = 0f
            closeButton.visibility = View.VISIBLE
            val animator = closeButton.animate()
            animator.duration = 250
            animator.alphaBy(1.0f)
        }
    }

    /**
     *  1. Show badge
     */
    private fun showBadge() {
        // The badge shows first; a campaign flagged expanded then opens right away.
        badge.visibility = View.VISIBLE
        // 2. Expand in-app layout
        if (campaign.expanded) {
            // A campaign shown again, not as a new impression, switches at once instead of animating.
            applyExpanded(recordImpression)
        }
    }

    private fun switchView() {
        // Returns early when the web view is INVISIBLE, or when expanding without a close button,
        // since nothing more needs to be shown.
        val shownView = if (webView.visibility == View.VISIBLE) {
            webView.visibility = View.GONE
            dimOverlay.visibility = View.GONE
            badge
        } else if (webView.visibility == View.GONE) {
            badge.visibility = View.GONE
            dimOverlay.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
            if (campaign.creativeCloseButton) {
                closeButton
            } else {
                return
            }
        } else {
            return
        }
        // Shows the badge after collapsing, or the close button after expanding.
        shownView.visibility = View.VISIBLE
    }
}
