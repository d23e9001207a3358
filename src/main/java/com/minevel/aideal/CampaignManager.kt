package com.minevel.aideal

import android.content.Context
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignData
import com.minevel.common.json.serialization.serialize
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * Handles interaction and communication between socket and campaign players.
 * Facilitate campaign management and initiate start, hide, or terminate actions on campaigns.
 */
internal class CampaignManager : Observer {
    private val aiDealCacheStorage: AiDealCacheStorage
    private val socket: SocketClient
    /**
     * Keyed by element id, so each campaign element gets at most one player, reused across start,
     * hide and count-down calls.
     */
    private val campaignPlayers: HashMap<Int, CampaignPlayer> // K is elementID, V is CampaignPlayer
    /**
     * Insertion-ordered and deduplicated; only membership is read, to decide whether a newly
     * created player starts disabled.
     */
    private val pageVisitedHistory: MutableSet<PageType> by lazy { LinkedHashSet<PageType>() }

    constructor(aiDealCacheStorage: AiDealCacheStorage, socket: SocketClient) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.socket = socket
        this.campaignPlayers = HashMap()
    }

    internal constructor(
        aiDealCacheStorage: AiDealCacheStorage,
        socket: SocketClient,
        campaignPlayers: HashMap<Int, CampaignPlayer>
    ) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.socket = socket
        this.campaignPlayers = campaignPlayers
    }

    fun storeVisitedPage(pageTypes: ArrayList<PageType>) {
        pageVisitedHistory.addAll(pageTypes)
    }

    fun onCampaignReceived(
        contextWeakReference: WeakReference<Context>?,
        pageTypes: ArrayList<PageType>,
        attributes: CampaignAttributes
    ) {
        // Cart form and conversion pages never store or start a campaign; the attributes are
        // dropped.
        if (pageTypes.contains(PageType.CART_FORM) || pageTypes.contains(PageType.CONVERSION)) {
            return
        }
        // Only the first campaign received while in DEFAULT is stored; later ones are ignored
        // until the state is reset elsewhere.
        if (aiDealCacheStorage.getState() != CampaignState.DEFAULT) {
            return
        }

        aiDealCacheStorage.putString("aiDealCampaignAttributes", serialize(attributes))
        aiDealCacheStorage.setState(CampaignState.READY)

        // On a cart page the campaign is cached and marked READY but not displayed.
        if (pageTypes.contains(PageType.CART)) {
            return
        }
        // Skips starting when no reference is given or the context has already been collected; the
        // stored READY state remains.
        contextWeakReference?.get()?.let { context ->
            startCampaign(
                context,
                pageTypes
            )
        }
    }

    // Loads the cached campaign data and returns the player for its element id,
    // creating and registering a new one if none exists yet
    private fun ensureCampaignPlayer(): CampaignPlayer? {
        val campaignData = CampaignData.load(aiDealCacheStorage) ?: return null

        // An existing player wins even if its data is stale; fresh cached data is only used when
        // creating one.
        if (campaignPlayers[campaignData.elementId] != null) return campaignPlayers[campaignData.elementId]

        if (campaignData.stateTemplate == null) return null

        // Once a cart form or conversion page has been visited, a new player begins in DISABLED
        // instead of the cached state.
        if (pageHistoryDisablesCampaign()) {
            campaignData.currentState = CampaignState.DISABLED
        }

        val currentPlayer = CampaignPlayer(aiDealCacheStorage, socket, campaignData)
        campaignPlayers[campaignData.elementId] = currentPlayer
        return currentPlayer
    }

    private fun pageHistoryDisablesCampaign(): Boolean {
        return pageVisitedHistory.contains(PageType.CART_FORM) || pageVisitedHistory.contains(PageType.CONVERSION)
    }

    /**
     * Initiates starting the campaign associated with the provided PageType(s).
     *
     * @param context The associated context that the campaign will present in.
     * @param pageTypes The PageType(s) that match one of the registered campaign triggers.
     */
    fun startCampaign(context: Context, pageTypes: ArrayList<PageType>) {
        val campaignPlayer = ensureCampaignPlayer() ?: return

        campaignPlayer.start(context, pageTypes)
    }

    /**
     * Hides the currently displayed campaign.
     *
     * @param context The associated context whose campaign will be hidden.
     */
    fun hideAll(context: Context) {
        val campaignPlayer = ensureCampaignPlayer() ?: return

        campaignPlayer.hideAll(context)
    }

    /**
     * Terminates the running campaign associated with the provided context, if any.
     *
     * @param context The associated context whose campaign will be terminated.
     */
    fun terminateCampaign(context: Context) {
        // Terminates every registered player, not just the one for the cached element id.
        for (currentPlayer in campaignPlayers) {
            currentPlayer.value.terminateCampaign(context)
        }
    }

    /**
     * Cancels the campaign's counter coroutine.
     *
     * @param context The associated context whose campaign coroutine will be cancelled.
     */
    fun cancelCountDownCoroutine(context: Context) {
        val campaignPlayer = ensureCampaignPlayer() ?: return

        campaignPlayer.cancelCountDownCoroutine(context)
    }

    /**
     * Sets the offer countdown time for the campaign.
     *
     * @param offerCountDownTime The offer countdown time in seconds.
     */
    fun setOfferCountDownTime(offerCountDownTime: Int) {
        val campaignPlayer = ensureCampaignPlayer() ?: return

        // Seconds to milliseconds, for example 90 becomes 90000; widened to Long first so large
        // values don't overflow Int.
        campaignPlayer.offerCountDownTime = offerCountDownTime.toLong() * 1000
    }

    /**
     * Updates the campaign configuration when there is a change in badge configuration.
     *
     * @param o The associated badge configuration.
     * @param arg The argument associated with the configuration change.
     */
    override fun update(o: Observable, arg: Any?) {
        val campaignPlayer = ensureCampaignPlayer() ?: return

        // Any Observable other than BadgeConfiguration throws ClassCastException here.
        campaignPlayer.badgeConfigurationChanged(o as BadgeConfiguration)
    }
}
