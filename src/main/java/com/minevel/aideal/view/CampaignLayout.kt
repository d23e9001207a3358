/*
 * Hosts one campaign's creative: a web-based modal, a close button pinned to the modal's top-right
 * corner, and a badge icon, all switched through updateCreativeDisplay. The constructor adds all
 * three views hidden. Showing the modal loads the campaign HTML and dims the background, but the
 * modal and close button appear only once the page reports it has loaded through the
 * Modal.Listener callbacks. Background or close-button taps collapse to the badge, badge taps
 * reopen the modal, and each interaction is forwarded to LayoutEventListener. In an offer state
 * with the timer enabled, a coroutine ticks the badge countdown and hides everything at expiry.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import com.minevel.aideal.BadgeConfiguration
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.Variables
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CampaignLayout is the layout for a campaign which includes modal view, close button and badge icon for that campaign
 */
@SuppressLint("ViewConstructor")
internal class CampaignLayout(context: Context, private val campaignData: CampaignData, private val campaignEventListener: LayoutEventListener) :
    RelativeLayout(context), Modal.Listener {
    /**
     * Timer flag and badge appearance are read once here, so later changes to the campaign config
     * do not reach an existing layout.
     */
    private val variables: Variables = campaignData.campaignConfig.variables
    private val enablesTimer = variables.enablesTimer
    /**
     * A missing coupon code becomes empty, which makes Modal skip coupon injection and makes
     * onCopyCode only log.
     */
    private val couponCode = campaignData.attributes.couponCode?: ""

    /**
     * The modal reports back to this layout, so page-script calls end up in onClose, onCopyCode,
     * onPageFinished and sendCampaignEvent below.
     */
    private val modal = Modal(context, couponCode, this)
    private val closeButton = CloseButton(context)
    /**
     * Handle of the countdown coroutine started by showBadgeIcon; it is cancelled by hideBadgeIcon
     * and cancelCountDownCoroutine, and outside code can only read it.
     */
    var job: Job? = null
        private set
    /**
     * Created on first access, which happens during init in hideViews, before the badge is added
     * to the layout.
     */
    private val badgeIcon: BadgeIcon by lazy {
        BadgeIcon(
            context,
            variables.baseColor,
            variables.notice,
            variables.badgeIconUrl,
            ConfigLang.fromString(variables.countdownLang)
        )
    }

    /**
     * setViewId must run before addViews because the close button's layout rules refer to the
     * modal's generated id.
     */
    init {
        setViewId()
        hideViews()
        addViews()
        // After addViews, so that the badge's layout params give its width to the right-side positions.
        badgeIcon.badgePositionOverride = variables.badgePosition
        listenClicks()
    }

    private fun addBadgeIcon() {
        // The badge gets a fixed 60 x 80 dp box with no alignment rules; its placement comes from
        // BadgeIcon.setPosition when the badge is shown.
        val width = 60.dpToPx()
        val height = 80.dpToPx()
        val layoutParams = LayoutParams(width, height)
        this.addView(this.badgeIcon, layoutParams)
    }

    private fun addCloseButton() {
        val width = 36.dpToPx()
        val layoutParams = LayoutParams(width, width)
        // RIGHT_OF puts the button's left edge on the modal's right edge. The negative margins of
        // half its width (36 dp gives -18 dp on both) then shift it left and up, so its centre
        // sits on the modal's top-right corner.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, modal.id)
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, modal.id)
        layoutParams.leftMargin = - (layoutParams.width / 2)
        layoutParams.topMargin = layoutParams.leftMargin
        this.addView(this.closeButton, layoutParams)
    }

    private fun addModal() {
        // The modal is centred and wraps its content; Modal later overwrites its width once the
        // page has finished loading.
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        this.addView(this.modal, layoutParams)
    }

    private fun addViews() {
        addModal()
        addCloseButton()
        addBadgeIcon()
    }

    /**
     * Every dismissal path goes through this method: it leaves only the badge showing and then
     * notifies the listener.
     */
    private fun dismissModal() {
        updateCreativeDisplay(showBadge = true, showModal = false)
        campaignEventListener.onModalClosed()
    }

    private fun hideBadgeIcon() {
        // Stops any running countdown before hiding the badge, so the coroutine cannot keep
        // updating it or fire completion.
        job.run {
            job?.cancel()
        }
        this.badgeIcon.visibility = View.GONE
    }

    private fun hideViews() {
        this.modal.visibility = View.GONE
        this.closeButton.visibility = View.GONE
        this.badgeIcon.visibility = View.GONE
    }

    /**
     * Clearing isClickable turns off background-tap dismissal and also tells onPageFinished to
     * keep a late-loading page hidden.
     */
    private fun hideWebView() {
        this.modal.visibility = View.GONE
        this.closeButton.visibility = View.GONE
        this.setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
    }

    private fun listenClicks() {
        // A tap on the dimmed area around the modal counts as a filter click and dismisses the
        // modal just like the close button.
        this.setOnClickListener {
            dismissModal()
            this.isClickable = false
            campaignEventListener.onCampaignInteraction(CampaignInteractionEvent.Name.CLICK_FILTER.event)
        }

        this.closeButton.setOnClickListener {
            dismissModal()
            this.isClickable = false
            campaignEventListener.onCampaignInteraction(CampaignInteractionEvent.Name.CLICK_CLOSE.event)
        }

        // Reopening from the badge hides the badge, which cancels its countdown, and loads the
        // modal again.
        this.badgeIcon.setOnClickListener(View.OnClickListener {
            updateCreativeDisplay(showBadge = false, showModal = true)
            campaignEventListener.onCampaignInteraction(CampaignInteractionEvent.Name.CLICK_BADGE.event)
        })
    }

    private fun setBadgeIconPosition() {
        val badgeIconPosition = this.badgeIcon.badgeIconPosition
        this.badgeIcon.setPosition(badgeIconPosition)
    }

    private fun setViewId() {
        // A generated id is needed because RelativeLayout rules can only reference siblings by id.
        modal.id = View.generateViewId()
    }

    /**
     * Shows badge icon according to the current campaign state.
     * @see updateCreativeDisplay
     */
    private fun showBadgeIcon() {
        setBadgeIconPosition()
        this.badgeIcon.visibility = View.VISIBLE
        val currentState = campaignData.currentState

        if ((currentState == CampaignState.FIRST_OFFER || currentState == CampaignState.OFFER) && enablesTimer) {
            // Runs on the main dispatcher because it updates views. timeLeft is recomputed from
            // the clock on each pass instead of being decremented, so a late delay does not add
            // up. Example: with 3 500 ms left, the badge shows about 3 500, 2 500, 1 500 and 500
            // ms, and then the loop ends.
            job = GlobalScope.launch(Dispatchers.Main) {
                val endTime = campaignData.offerEndTime
                var timeLeft = endTime - System.currentTimeMillis()

                while (timeLeft > 0) {
                    // If the state leaves the offer states, the loop breaks with time still left,
                    // so completion is not reported.
                    if (campaignData.currentState == CampaignState.OFFER || campaignData.currentState == CampaignState.FIRST_OFFER) {
                        badgeIcon.updateCountdown(timeLeft)
                        delay(1000L)
                        timeLeft = endTime - System.currentTimeMillis()
                    } else {
                        break
                    }
                }

                // Reached only at real expiry, including when the end time had already passed
                // before the first pass; the listener is told and then badge and modal are both
                // hidden.
                if (timeLeft <= 0) {
                    this@CampaignLayout.campaignEventListener.onCountDownCompleted()
                    updateCreativeDisplay(false, false)
                }
            }
        } else if (currentState == CampaignState.FIRST_OFFER || currentState == CampaignState.OFFER
            || currentState == CampaignState.PRESENT
            || currentState == CampaignState.FIRST_PRESENT) {
            this.badgeIcon.text.setText(badgeIcon.presentText)
        } else {
            updateCreativeDisplay(false, false)
        }
    }

    private fun showWebView() {
        val html = campaignData.html
        // An empty base URL and history URL are used. Loading triggers Modal's script injection
        // and, later, the onPageFinished callback that makes the modal visible.
        this.modal.loadDataWithBaseURL("", html, MIME_TYPE, ENCODING, "")
        this.setBackgroundColor(Color.BLACK)
        // An alpha of 128 out of 255 gives a roughly half-transparent black dim behind the modal.
        this.background.alpha = 128
        // Marks the modal as open, which enables background-tap dismissal and lets onPageFinished
        // reveal the modal.
        isClickable = true
    }

    fun badgeIconVisibility(): Int {
        return badgeIcon.visibility
    }

    fun cancelCountDownCoroutine() {
        job?.cancel()
    }

    /**
     * Sets badge visibility directly, without going through updateCreativeDisplay, so the
     * countdown job, the modal and this layout's own visibility are left untouched.
     */
    fun changeBadgePositionByConfiguration(badgeConfiguration: BadgeConfiguration) {
        badgeIcon.visibility = if (badgeConfiguration.allowsDisplay) {
            VISIBLE
        } else {
            GONE
        }
        badgeIcon.badgePositionOverride = badgeConfiguration.positionOverride
    }

    fun closeBtnVisibility(): Int {
        return closeButton.visibility
    }

    fun modalVisibility(): Int {
        return modal.visibility
    }

    /**
     * Called when the page's script invokes close. It reports an offer tap rather than an
     * interaction event, then collapses to the badge.
     */
    override fun onClose() {
        campaignEventListener.onOfferTapped(context)
        dismissModal()
    }

    /**
     * Copies the code under CLIP_DATA_LABEL and confirms with a short toast.
     */
    override fun onCopyCode() {
        if (couponCode.isEmpty()){
            Log.d("CampaignLayout", "No Coupon Code")
        }else {
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(CLIP_DATA_LABEL, couponCode)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context,
                context.getString(R.string.campaign_coupon_code_is_copied),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onPageFinished() {
        // A modal dismissed while its page loaded (the layout no longer takes background taps)
        // stays hidden.
        if (!isClickable) return
        modal.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    /**
     * Event names sent by the page are passed through unchanged.
     */
    override fun sendCampaignEvent(eventName: String) {
        campaignEventListener.onCampaignInteraction(eventName)
    }

    fun updateCreativeDisplay(
        showBadge: Boolean,
        showModal: Boolean
    ) {
        // With neither part shown, the whole layout goes GONE and the badge position is reset;
        // showing either part makes it visible again.
        if (!showBadge && !showModal) {
            this.badgeIcon.resetBadgeIconPosition()
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }

        // The badge is handled before the modal. (true, false) is the dismissed state, (false,
        // true) the open modal, and (false, false) hides everything. Each call with showBadge
        // starts a new countdown when the timer applies.
        if (showBadge) {
            showBadgeIcon()
        } else {
            hideBadgeIcon()
        }

        if (showModal) {
            showWebView()
        } else {
            hideWebView()
        }
    }

    /**
     * onCampaignInteraction receives both CampaignInteractionEvent names and raw names sent by the
     * page; onModalClosed follows each dismissal.
     */
    interface LayoutEventListener {
        fun onCampaignInteraction(eventName: String)
        fun onModalClosed()
        fun onCountDownCompleted()
        fun onOfferTapped(context: Context)
    }

    companion object {
        private const val CLIP_DATA_LABEL = "aiDealCouponCode"
        private const val BADGE_MARGIN_TOP = 20
        const val DEFAULT_ICON_URL = "https://publish.cdn.example/assets/campaigns/coupon/icons/bell.png"
        const val DEFAULT_BADGE_POSITION = "left_bottom"
        const val DEFAULT_NOTICE = "NOTICE"
        const val DEFAULT_BASE_COLOR = "#ff4646"
        const val DEFAULT_COUNTDOWN_LANG = "universal"
        /**
         * Encoding and MIME type passed to loadDataWithBaseURL for the campaign HTML.
         */
        private const val ENCODING = "UTF-8"
        private const val MIME_TYPE = "text/html"
    }
}
