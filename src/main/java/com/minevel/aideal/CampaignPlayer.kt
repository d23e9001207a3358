/*
 * Drives one campaign's display across Android screens. start asks the state template for the next
 * state from the current page types, stores it in the shared CampaignData, and updateUI turns that
 * state into hiding everything, showing the modal web view, or showing only the badge. Each
 * context gets its own CampaignLayout, found by the context's hash code and held weakly. The
 * layout calls back through the listener methods when the modal closes, the countdown ends or the
 * user interacts, and those callbacks advance the state and report events over the socket.
 */
package com.minevel.aideal

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import com.minevel.aideal.ext.window
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignConfig
import com.minevel.aideal.model.CampaignCreative
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.CampaignStateTemplate
import com.minevel.aideal.model.OneStepTemplate
import com.minevel.aideal.model.StandardTemplate
import com.minevel.aideal.view.CampaignLayout
import java.lang.ref.WeakReference

/**
 * Facilitates campaign functionality when triggered by an associated PageType(s).
 */
internal open class CampaignPlayer : CampaignLayout.LayoutEventListener {
    private val aiDealCacheStorage: AiDealCacheStorage
    private val socket: SocketClient
    private val campaignData: CampaignData
    /**
     * Keyed by context.hashCode(). Entries are never removed here, so a cleared reference just
     * reads as null, and ensureCampaignLayout builds a new layout in its place.
     */
    private val campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>>
    private val stateTemplate: CampaignStateTemplate

    /**
     * This constructor builds CampaignData from its parts, always uses StandardTemplate whatever
     * the campaign says, and shares the caller's layout map.
     */
    internal constructor(
        aiDealCacheStorage: AiDealCacheStorage,
        socket: SocketClient,
        attributes: CampaignAttributes,
        config: CampaignConfig,
        campaign: CampaignCreative,
        campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>>
    ) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.socket = socket
        this.campaignData = CampaignData(aiDealCacheStorage, attributes, config, campaign)
        this.campaignLayouts = campaignLayouts
        this.stateTemplate = StandardTemplate()
    }

    constructor(
        aiDealCacheStorage: AiDealCacheStorage,
        socket: SocketClient,
        campaignData: CampaignData
    ) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.socket = socket
        this.campaignData = campaignData
        this.campaignLayouts = HashMap()
        // Throws if the campaign data has no state template, so callers must check stateTemplate
        // for null before constructing.
        this.stateTemplate = campaignData.stateTemplate!!
    }

    /**
     * On a page that is not silenced, the state may always change. On a silenced page, it may
     * change only if one of the page types is CART, CART_FORM or CONVERSION; any other silenced
     * page keeps the old state.
     */
    private fun canUpdateState(pageTypes: ArrayList<PageType>): Boolean {
        return if (!isSilencedPage(pageTypes)) {
            true
        } else {
            pageTypes.any {
                listOf(PageType.CART, PageType.CART_FORM, PageType.CONVERSION).contains(it)
            }
        }
    }

    fun badgeConfigurationChanged(badgeConfiguration: BadgeConfiguration) {
        campaignLayouts.forEach { (_, weakRef) ->
            val layout = weakRef.get()
            layout?.changeBadgePositionByConfiguration(badgeConfiguration)
        }
    }

    fun cancelCountDownCoroutine(context: Context) {
        val layout = campaignLayouts[context.hashCode()]?.get()
        layout?.cancelCountDownCoroutine()
    }

    private fun ensureCampaignLayout(context: Context): CampaignLayout {
        val existingLayout = campaignLayouts[context.hashCode()]?.get()
        if (existingLayout != null) {
            return existingLayout
        }
        val campaignLayout = CampaignLayout(context, campaignData, this)
        campaignLayouts[context.hashCode()] = WeakReference(campaignLayout)
        // The new layout is added on top of the window's content root (android.R.id.content). The
        // !! throws if that view cannot be found.
        context.window
            .decorView
            .findViewById<ViewGroup>(android.R.id.content)!!
            .addView(campaignLayout)
        return campaignLayout
    }

    /**
     * Held in milliseconds in CampaignData. onModalClosed reads it to work out offerEndTime.
     */
    var offerCountDownTime: Long
        get() = campaignData.offerCountDownTime
        set(value) {
            campaignData.offerCountDownTime = value
        }

    /**
     * True if any given page type is in the campaign's silenced set. An empty list gives false.
     */
    private fun isSilencedPage(pageTypes: ArrayList<PageType>): Boolean {
        return pageTypes.any {pageType ->
            campaignData.silencedPageTypeSet.contains(pageType)
        }
    }

    fun hideAll(context: Context) {
        val layout = campaignLayouts[context.hashCode()]?.get()
        layout?.updateCreativeDisplay(showBadge = false, showModal = false)
    }

    /**
     * The flag is written into the attributes before sending, so the saved record carries whether
     * this is a control campaign.
     */
    private fun saveCampaign(isControl: Boolean) {
        campaignData.attributes.isControl = isControl
        socket.sendSaveCampaign(campaignData.attributes)
    }

    private fun sendCampaignInteractionEvent(interactionEventName: String) {
        val campaignInteractionEvent = CampaignInteractionEvent(
            campaignData.attributes.campaignId,
            campaignData.attributes.elementId,
            interactionEventName
        )
        socket.sendCampaignInteractionEvent(campaignInteractionEvent)
    }

    private fun showBadgeIcon(context: Context) {
        val layout = ensureCampaignLayout(context)
        layout.updateCreativeDisplay(
            showBadge = true,
            showModal = false
        )
    }

    private fun showWebView(context: Context) {
        val layout = ensureCampaignLayout(context)
        layout.updateCreativeDisplay(
            showBadge = false,
            showModal = true
        )
    }

    /**
     * The FIRST_ states open the modal and report a show event on every call. OFFER and PRESENT
     * show only the badge. The remaining states hide this context's layout.
     */
    private fun updateUI(context: Context, state: CampaignState) {
        when (state) {
            CampaignState.DEFAULT, CampaignState.READY, CampaignState.DISABLED, CampaignState.UNKNOWN -> {
                hideAll(context)
            }
            CampaignState.FIRST_OFFER -> {
                showWebView(context)
                sendCampaignInteractionEvent(CampaignInteractionEvent.Name.SHOW_OFFER_VIEW.event)
            }
            CampaignState.OFFER -> {
                showBadgeIcon(context)
            }
            CampaignState.FIRST_PRESENT -> {
                showWebView(context)
                sendCampaignInteractionEvent(
                    CampaignInteractionEvent.Name.SHOW_PRESENT_VIEW.event
                )
            }
            CampaignState.PRESENT -> {
                showBadgeIcon(context)
            }
        }
    }

    /**
     * When canUpdateState is false the page is silenced, so the branch below hides everything and
     * the unstored newState never reaches updateUI.
     */
    fun start(context: Context, pageTypes: ArrayList<PageType>) {
        val oldState = campaignData.currentState
        val newState = stateTemplate.getNewState(oldState, pageTypes)

        if (canUpdateState(pageTypes)) {
            if (oldState != newState) {
                campaignData.currentState = newState
            }
        }

        val isControl = campaignData.isControl

        // The save is sent for control campaigns too, with isControl recorded, even though nothing
        // is shown to them.
        if (newState == CampaignState.FIRST_OFFER) {
            saveCampaign(isControl = isControl)
        }

        if (isControl || isSilencedPage(pageTypes)) {
            hideAll(context)
        } else {
            updateUI(context, newState)
        }
    }

    /**
     * DISABLED maps to hiding, so this hides only the layout of the given context while the stored
     * state becomes DISABLED.
     */
    fun terminateCampaign(context: Context) {
        campaignData.currentState = CampaignState.DISABLED
        updateUI(context, campaignData.currentState)
    }

    /**
     * Only one-step templates react to a tap. They broadcast the element id under action
     * "aideal_offer_tapped" for receivers in the app.
     */
    override fun onOfferTapped(context: Context) {
        // This is one step campaign tap
        if (campaignData.stateTemplate !is OneStepTemplate) return
        val intent = Intent()
        intent.putExtra("element_id", campaignData.elementId)
        intent.action = "aideal_offer_tapped"
        context.sendBroadcast(intent)
    }

    /**
     * Closing the first modal drops to the badge state. For offers it also starts the deadline:
     * with offerCountDownTime 30000 ms and the modal closed at time T, offerEndTime becomes T +
     * 30000. The first branch sets OFFER, so the second branch cannot also match.
     */
    override fun onModalClosed() {
        if (campaignData.currentState == CampaignState.FIRST_OFFER) {
            campaignData.currentState = CampaignState.OFFER
            campaignData.offerEndTime = System.currentTimeMillis() + campaignData.offerCountDownTime
        }
        if (campaignData.currentState == CampaignState.FIRST_PRESENT) {
            campaignData.currentState = CampaignState.PRESENT
        }
    }

    /**
     * This only marks the campaign disabled and reports the timeout. It does not hide any layout
     * here.
     */
    override fun onCountDownCompleted() {
        campaignData.currentState = CampaignState.DISABLED
        sendCampaignInteractionEvent(CampaignInteractionEvent.Name.TIME_OUT.event)
    }

    override fun onCampaignInteraction(interactionEventName: String) {
        sendCampaignInteractionEvent(interactionEventName)
    }
}
