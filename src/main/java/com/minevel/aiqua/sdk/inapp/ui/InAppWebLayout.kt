/*
 * Shows a campaign as a badge and, when expanded, a dimmed overlay with a web card and close
 * button. This class is the badge's action listener: a badge click expands it, while exits go on
 * to the outer listener. Expanded state is nothing but the web view's visibility, and setExpanded
 * switches all four views together. Card links carry only an action index; tapping one tracks the
 * click, opens the action's url, and exits.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.syleza.qg.R

/**
 * Sized campaign: a badge that expands to the FB push card (hero, body and action buttons) drawn
 * in a web view. An action opens its url and ends the campaign through the listener's onExit.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
internal class InAppWebLayout(
    context: Context,
    private val campaign: InAppContent,
    private val actionListener: InAppActionListener,
    recordImpression: Boolean
) : android.widget.RelativeLayout(context), InAppActionListener {
    /**
     * This layout passes itself as the badge's listener, to take the badge click.
     */
    val badge = BadgeLayout(context, campaign, this, false)
    private val dimOverlay = View(context)
    private val webView = WebView(context)
    private val closeButton = CloseButton(context)

    /**
     * Expansion is read from the web view, so setExpanded's visibility changes are the only state
     * to keep in step.
     */
    val expanded: Boolean
        get() = webView.visibility == View.VISIBLE

    val topMargin
        get() = badge.topMargin

    fun destroyWebView() {
        webView.destroy()
    }

    private fun cardHtml(): String {
        val card = campaign.fbCreative?.fbPushCard
        val html = StringBuilder("<html><body style=\"margin:0;background:#FFFFFF;font-family:sans-serif\">")
        val hero = card?.hero
        val heroUrl = hero?.background?.url
        // The hero image is used only when its background type is "Image", in any case, and its
        // url is not empty.
        if (hero?.background?.type.equals("Image", true) && !heroUrl.isNullOrEmpty()) {
            html.append("<img style=\"width:100%\" src=\"").append(TextUtils.htmlEncode(heroUrl)).append("\"/>")
        }
        hero?.content?.let { html.append("<h3>").append(TextUtils.htmlEncode(it.text)).append("</h3>") }
        card?.body?.content?.let { html.append("<p>").append(TextUtils.htmlEncode(it.text)).append("</p>") }
        // Links carry the action's index, e.g. "qgaction:1" for the second button, never its url.
        // Each text is HTML-encoded, and a missing label falls back to the url.
        card?.actions?.actions?.forEachIndexed { index, action ->
            html.append("<p><a href=\"qgaction:").append(index).append("\">")
                .append(TextUtils.htmlEncode(action.content?.text ?: action.url)).append("</a></p>")
        }
        return html.append("</body></html>").toString()
    }

    private fun onActionClick(index: Int) {
        // An index outside the action list is ignored.
        val action = campaign.fbCreative?.fbPushCard?.actions?.actions?.getOrNull(index) ?: return
        BundleUtil.saveLastClickTime(context, campaign.notificationId)
        InAppTracker.logClicked(context, campaign.notificationId, index, action.qgTag)
        BundleUtil.openDeepLink(context, action.url, null)
        actionListener.onExit(action.url)
    }

    private fun setExpanded(expand: Boolean, track: Boolean) {
        // Asking for the current state does nothing, so no toggle event is logged twice.
        if (expand == expanded) return
        if (track) {
            InAppTracker.logToggled(context, campaign.notificationId, if (expand) "open" else "close")
        }
        val visibility = if (expand) View.VISIBLE else View.GONE
        webView.visibility = visibility
        dimOverlay.visibility = visibility
        // The close button appears only while expanded and only when the campaign asks for one.
        closeButton.visibility = if (expand && campaign.creativeCloseButton) View.VISIBLE else View.GONE
        badge.visibility = if (expand) View.GONE else View.VISIBLE
    }

    init {
        // A half-transparent black dims the screen when showOverlay is set. Either way the overlay
        // takes taps outside the card to collapse it.
        dimOverlay.setBackgroundColor(if (campaign.showOverlay) 0x80000000.toInt() else Color.TRANSPARENT)
        dimOverlay.setOnClickListener { setExpanded(false, true) }

        // An id is set so the close button can align to the web view.
        webView.id = R.id.inapp_custom
        webView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also {
            val margin = context.resources.getDimension(R.dimen.web_view_margin).toInt()
            it.setMargins(margin, margin, margin, margin)
            it.addRule(CENTER_IN_PARENT)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // "qgaction:2" yields index 2. Any other url, or a non-number after the colon, is
                // dropped.
                url?.takeIf { it.startsWith("qgaction:") }?.substringAfter(':')?.toIntOrNull()?.let { onActionClick(it) }
                // Returning true keeps every link from loading inside the card.
                return true
            }
        }
        webView.loadDataWithBaseURL(null, cardHtml(), "text/html", "UTF-8", null)

        closeButton.setDrawable(false)
        closeButton.setOnClickListener { setExpanded(false, true) }
        val size = InAppDimensions(context).closeButtonSize.toInt()
        closeButton.layoutParams = LayoutParams(size, size).also {
            it.addRule(ALIGN_TOP, webView.id)
            it.addRule(ALIGN_END, webView.id)
        }

        // Views added later draw above earlier ones: overlay, card, close button, then the
        // full-screen badge layer.
        addView(dimOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(webView)
        addView(closeButton)
        addView(badge, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // A new web view starts visible, so this hides it once without logging a toggle.
        setExpanded(false, false)
        // A new impression opens with tracking; a rebuild on another activity restores it silently.
        if (campaign.expanded) {
            setExpanded(true, recordImpression)
        }
    }

    override fun onStart() {}

    override fun onExit(exit: String?) {
        actionListener.onExit(exit)
    }

    override fun onBadgeClick() {
        setExpanded(true, true)
    }
}
