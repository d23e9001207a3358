/*
 * Shows a campaign badge and, for floating campaigns only, a message panel with an optional close
 * button on each side. The expanded flag and the direction kept by the base view decide which
 * side's panel can be visible. toggleExpanded treats the panel on the direction side as the one to
 * show or hide and keeps the opposite one hidden. It either sets end states at once, or animates
 * them and logs open and close through InAppTracker. An animated collapse can end the campaign
 * through the action listener once the message finishes hiding, and setBadgeDirection reapplies
 * panel visibility after the side changes.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.minevel.aiqua.sdk.InAppManager.CampaignType
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.syleza.qg.R
import kotlin.math.max

/**
 * A draggable badge which can expand to show a message on its side.
 */
@SuppressLint("ViewConstructor")
internal class ExpandableBadgeView(
    context: Context, campaign: InAppContent, var expanded: Boolean,
    direction: BadgePosition, actionListener: InAppActionListener,
    dragListener: BaseDraggableView.DragListener
) : BaseDraggableView(context,
    campaign, direction, actionListener, dragListener) {

    override val badgeView: AppCompatImageView
    private val badgeCloseButton: CloseButton?
    private val leftMessage: MessageView?
    private val rightMessage: MessageView?
    private val leftCloseButton: CloseButton?
    private val rightCloseButton: CloseButton?
    private val layoutType: Int

    /**
     * Intrinsic width of the left message drawable, or 0 when the campaign is not floating;
     * BadgeLayout uses it to compute its edge positions.
     */
    val messageWidth: Int
    private val messageHeight: Int
    /**
     * Restores the fully shown state: opaque, untranslated and unscaled.
     */
    private fun resetView(view: View): View {
        view.alpha = 1.0f
        view.translationX = 0.0f
        view.translationY = 0.0f
        view.scaleX = 1.0f
        view.scaleY = 1.0f
        return view
    }

    /**
     * Jumps to the hidden state, then animates to the shown state over 200 ms, so every expand
     * starts from the same small, faded pose.
     */
    private fun showView(view: View, translateX: Float, shiftY: Boolean) {
        view.visibility = VISIBLE
        setHiddenState(view, translateX, shiftY)
        view.animate().alpha(1.0f).translationX(0.0f).translationY(0.0f)
            .scaleX(1.0f).scaleY(1.0f).setDuration(200L)
            .setInterpolator(
                DecelerateInterpolator(1.0f)
            ).start()
    }

    /**
     * Made visible first so the shrink and fade can be seen. Its end pose matches setHiddenState,
     * and onHideEnd runs when the animation finishes.
     */
    private fun hideView(view: View, translateX: Float, shiftY: Boolean, shouldClose: Boolean) {
        view.visibility = VISIBLE
        resetView(view)
        // Shifts the message up by a quarter of its excess height. Example: messageHeight 120,
        // badgeSize 60 gives -(60) / 4 = -15; a message no taller than the badge is not shifted.
        val translationY = if (shiftY && messageHeight > dimension.badgeSize) {
            -(messageHeight - dimension.badgeSize) / 4
        } else 0.0f
        view.animate().alpha(0.3f).translationX(translateX).translationY(translationY.toFloat())
            .scaleX(0.5f).scaleY(0.5f).setDuration(200L).withEndAction(
                Runnable { onHideEnd(view, shouldClose, shiftY, this@ExpandableBadgeView) }
            ).setInterpolator(AccelerateInterpolator(1.0f)).start()
    }

    private fun onHideEnd(
        view: View,
        shouldClose: Boolean,
        shiftY: Boolean,
        that: ExpandableBadgeView
    ) {
        view.visibility = INVISIBLE
        // Only the message animation passes shiftY true, so one collapse calls onExit at most
        // once, even when its close button is also hiding. The call happens when closing was asked
        // for or the campaign kills on collapse.
        if (shiftY && (shouldClose || that.campaign.killOnCollapse)) {
            that.actionListener!!.onExit()
        }
    }

    /**
     * Instant toggle without tracking. outView has its transform reset or hidden to match, but on
     * expand its visibility is left as it was.
     */
    private fun toggleMessages(
        inView: MessageView, outView: MessageView,
        closeIn: CloseButton?, closeOut: CloseButton?,
        translationX: Float
    ) {
        if (expanded) {
            // collapse
            setHiddenState(inView, translationX, true)
            setHiddenState(outView, -translationX, true)
            inView.visibility = INVISIBLE
            if (closeIn != null && closeOut != null) {
                setHiddenState(closeIn, translationX, false)
                setHiddenState(closeOut, -translationX, false)
                closeIn.visibility = INVISIBLE
            }
            expanded = false
        } else {
            // expand
            resetView(inView)
            resetView(outView)
            inView.visibility = VISIBLE
            if (closeIn != null && closeOut != null) {
                resetView(closeIn)
                resetView(closeOut)
                closeIn.visibility = VISIBLE
            }
            expanded = true
        }
    }

    private fun toggleMessagesWithTracking(
        inView: MessageView, outView: MessageView,
        closeIn: CloseButton?, closeOut: CloseButton?,
        translationX: Float, onExpandedClosed: Boolean
    ) {
        // expanded flips right away, before the 200 ms animation ends. A collapse passes
        // onExpandedClosed to the hiding message, so any exit happens only after that animation.
        if (expanded) {
            // collapse
            hideView(inView, translationX, true, onExpandedClosed)
            setHiddenState(outView, -translationX, true)
            if (closeIn != null && closeOut != null) {
                hideView(closeIn, translationX, false, onExpandedClosed)
                setHiddenState(closeOut, -translationX, false)
            }
            InAppTracker.logToggled(
                context, notificationId, "close"
            )
            expanded = false
        } else {
            // expand
            showView(inView, translationX, true)
            resetView(outView)
            if (closeIn != null && closeOut != null) {
                showView(closeIn, translationX, false)
                resetView(closeOut)
            }
            InAppTracker.logToggled(
                context, notificationId, "open"
            )
            expanded = true
        }
    }

    /**
     * Ends the campaign whether or not the message is expanded.
     */
    private fun onBadgeCloseClick(that: ExpandableBadgeView, view: View?) {
        that.actionListener!!.onExit()
    }

    private fun setupCloseButton(): CloseButton? {
        if (badgeCloseButton != null) {
            badgeCloseButton.setDrawable(true)
            badgeCloseButton.setOnClickListener { view: View? ->
                onBadgeCloseClick(
                    this@ExpandableBadgeView, view
                )
            }
            badgeCloseButton.visibility = VISIBLE
        }
        return badgeCloseButton
    }

    /**
     * Uses the same values as hideView's end pose, so instant and animated collapses leave the
     * views alike.
     */
    private fun setHiddenState(view: View, translationX: Float, shiftY: Boolean) {
        val translationY = if (shiftY && messageHeight > dimension.badgeSize) {
            -(messageHeight - dimension.badgeSize) / 4
        } else 0.0f
        view.alpha = 0.3f
        view.translationX = translationX
        view.translationY = translationY.toFloat()
        view.scaleX = 0.5f
        view.scaleY = 0.5f
    }

    private fun createMessageDrawable(): MessageDrawable? {
        // Only the message layout has message drawables
        if (layoutType != CampaignType.Floating.typeId) {
            return null
        }

        // Remember to subtract margins between drawable bounds and drawing bounds
        val availableWidth = resources.displayMetrics.widthPixels - dimension.badgeMargin -
                dimension.badgeSize -
                dimension.messageStartMargin - dimension.messageEndMargin
        val text = campaign.text
        val leftDrawable = MessageDrawable(context, text, availableWidth, BadgePosition.LEFT)
        val rightDrawable = MessageDrawable(context, text, availableWidth, BadgePosition.RIGHT)

        // The drawing offset has to be calculated by the visible part of the frame
        val messageOffset = max(dimension.badgeSize.toInt() - leftDrawable.intrinsicHeight, 0) / 2

        val bind = object : (MessageView, MessageDrawable) -> Unit {
            override fun invoke(messageView: MessageView, drawable: MessageDrawable) {
                messageView.setImageDrawable(drawable)
                messageView.text = text
                messageView.contentDescription = text

                val params = messageView.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(0, messageOffset, 0, 0)

                // The message is only made visible while expanded, so this toggle normally
                // collapses it with tracking. It closes the campaign only when a deep link exists
                // and killOnDeepLinkClick is set.
                messageView.setOnClickListener { view: View? ->
                    InAppTracker.openDeepLink(context, campaign)

                    val shouldKillOnDeepLink = campaign.deepLink.isNotEmpty() && campaign.killOnDeepLinkClick
                    toggleExpanded(true, shouldKillOnDeepLink)
                }
            }
        }

        // leftMessage and rightMessage must be assigned before this runs, which init does.
        leftMessage?.let { bind.invoke(it, leftDrawable) }
        rightMessage?.let { bind.invoke(it, rightDrawable) }
        // Only the left drawable is returned; init reads its size for both messageWidth and
        // messageHeight.
        return leftDrawable
    }

    /**
     * Does nothing for non-floating campaigns. fromClick selects the animated, tracked path. The
     * slide distance is a third of messageWidth, negative on the left side, so a width of 300
     * moves the left panel toward -100.
     */
    fun toggleExpanded(fromClick: Boolean, shouldClose: Boolean) {
        if (layoutType != CampaignType.Floating.typeId) {
            return
        }
        if (leftMessage != null && rightMessage != null) {
            when (direction) {
                BadgePosition.LEFT -> {
                    val translationX = -messageWidth.toFloat()
                    if (fromClick) {
                        toggleMessagesWithTracking(
                            leftMessage, rightMessage, leftCloseButton, rightCloseButton,
                            translationX / 3, shouldClose
                        )
                    } else {
                        toggleMessages(
                            leftMessage, rightMessage, leftCloseButton, rightCloseButton,
                            translationX / 3
                        )
                    }
                }
                BadgePosition.RIGHT -> {
                    val translationX = messageWidth.toFloat()
                    if (fromClick) {
                        toggleMessagesWithTracking(
                            rightMessage, leftMessage, rightCloseButton, leftCloseButton,
                            translationX / 3, shouldClose
                        )
                    } else {
                        toggleMessages(
                            rightMessage, leftMessage, rightCloseButton, leftCloseButton,
                            translationX / 3
                        )
                    }
                }
            }
            // Raising the badge, and its visible close button, keeps them drawn above the message
            // panels after the toggle.
            badgeView.bringToFront()
            if (badgeCloseButton != null && badgeCloseButton.visibility == VISIBLE) {
                badgeCloseButton.bringToFront()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing 0 for both specs measures with UNSPECIFIED mode, so the view takes its content
        // size and ignores the parent's limits.
        super.onMeasure(0, 0)
    }

    /**
     * Only the panel and close button on the new side may be visible, and only while expanded. For
     * non-floating campaigns just the direction is stored.
     */
    fun setBadgeDirection(direction: BadgePosition) {
        this.direction = direction
        when (layoutType) {
            CampaignType.Floating.typeId -> when (direction) {
                BadgePosition.LEFT -> {
                    if (expanded) {
                        leftMessage?.visibility = VISIBLE
                        leftCloseButton?.visibility = VISIBLE
                    } else {
                        leftMessage?.visibility = INVISIBLE
                        leftCloseButton?.visibility = INVISIBLE
                    }
                    rightMessage?.visibility = INVISIBLE
                    rightCloseButton?.visibility = INVISIBLE
                }
                BadgePosition.RIGHT -> {
                    leftMessage?.visibility = INVISIBLE
                    leftCloseButton?.visibility = INVISIBLE
                    if (expanded) {
                        rightMessage?.visibility = VISIBLE
                        rightCloseButton?.visibility = VISIBLE
                    } else {
                        rightMessage?.visibility = INVISIBLE
                        rightCloseButton?.visibility = INVISIBLE
                    }
                }
            }
        }
    }

    init {
        // layoutType is set first because createMessageDrawable and toggleExpanded check it.
        layoutType = campaign.type
        clipChildren = false
        clipToPadding = false
        inflate(context, R.layout.inapp_badge, this)
        badgeView = findViewById<AppCompatImageView>(R.id.badgeView)!!
        setBadgeView(campaign)
        // The badge close button is found and wired only when the campaign asks for it; it exits
        // the campaign on click.
        if (campaign.badgeCloseButton) {
            badgeCloseButton = findViewById(R.id.badgeCloseButton)
            setupCloseButton()
        } else {
            badgeCloseButton = null
        }
        if (layoutType == CampaignType.Floating.typeId) {
            leftMessage = findViewById<MessageView>(R.id.leftMessage)!!
            leftMessage.visibility = INVISIBLE
            rightMessage = findViewById<MessageView>(R.id.rightMessage)!!
            rightMessage.visibility = INVISIBLE
            val messageDrawable = createMessageDrawable()
            if (messageDrawable == null) {
                messageHeight = 0
                messageWidth = 0
            } else {
                messageHeight = messageDrawable.intrinsicHeight
                messageWidth = messageDrawable.intrinsicWidth
            }
            // Message close buttons collapse the message with tracking and do not close the
            // campaign themselves.
            if (campaign.creativeCloseButton) {
                leftCloseButton = findViewById<CloseButton>(R.id.leftMsgCloseButton)!!
                leftCloseButton.visibility = INVISIBLE
                rightCloseButton = findViewById<CloseButton>(R.id.rightMsgCloseButton)!!
                rightCloseButton.visibility = INVISIBLE

                val bindClose = object : (CloseButton) -> Unit {
                    override fun invoke(closeButton: CloseButton) {
                        closeButton.setDrawable(true)
                        closeButton.setOnClickListener {
                            toggleExpanded(true, false)
                        }
                    }
                }
                bindClose(leftCloseButton)
                bindClose(rightCloseButton)
            } else {
                leftCloseButton = null
                rightCloseButton = null
            }
            // An instance created expanded shows the panel for its starting direction right away.
            if (expanded) {
                setBadgeDirection(direction)
            }
        } else {
            leftMessage = null
            rightMessage = null
            messageHeight = 0
            messageWidth = 0
            leftCloseButton = null
            rightCloseButton = null
        }
    }
}
