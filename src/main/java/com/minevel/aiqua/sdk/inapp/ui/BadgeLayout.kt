/*
 * Places one ExpandableBadgeView and the delete button in a drag layout. The badge starts at a
 * left or right edge X, with the campaign's margin as its Y translation. A badge click either
 * toggles the floating message, opening the deep link first when that click collapses it, or is
 * passed to the action listener. A side change moves the message to the opposite side and stores
 * the new corner on campaign.badge. After each layout pass the badge's y is pulled back between
 * the top and bottom margins, unless the view is hidden or being dragged.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import com.minevel.aiqua.sdk.InAppManager.CampaignType
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.InAppContent

/**
 * A layout that handles close buttons, expand/collapse, and delete target on a badge layout.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
internal class BadgeLayout(
    context: Context,
    val campaign: InAppContent,
    actionListener: InAppActionListener,
    recordImpression: Boolean
) : BaseDragLayout(context, actionListener), InAppActionListener {

    override val rightEdgeX: Float
    override val draggableView: BaseDraggableView
    override val leftEdgeX: Float
    private val layoutType: Int
    /**
     * The X edge is chosen by side; the Y translation is used as given and later bounded by
     * onLayout.
     */
    private fun setInitialPosition(position: BadgePosition, translationY: Float) {
        draggableView.translationY = translationY
        val edgeX = when (position) {
            BadgePosition.LEFT -> leftEdgeX
            BadgePosition.RIGHT -> rightEdgeX
        }
        draggableView.translationX = edgeX
    }

    override fun onDragDone() {}
    override fun onStart() {}
    override fun onExit(exit: String?) {
        actionListener.onExit(exit)
    }

    /**
     * For floating campaigns the click is handled here and not forwarded; it opens the deep link
     * when needed and then toggles with tracking.
     */
    override fun onBadgeClick() {
        if (layoutType == CampaignType.Floating.typeId) {
            // expanded is read before toggling, so the deep link opens only on the click that
            // collapses an expanded badge, and only when InAppTracker.opensDeepLinkOnCollapse
            // allows it.
            if ((draggableView as ExpandableBadgeView).expanded && InAppTracker.opensDeepLinkOnCollapse(campaign)) {
                InAppTracker.openDeepLink(context, campaign)
            }
            (draggableView as ExpandableBadgeView).toggleExpanded(true, false)
        } else {
            actionListener.onBadgeClick()
        }
    }

    fun getExpanded() = (draggableView as ExpandableBadgeView).expanded

    val topMargin: Int get() = draggableView.y.toInt()

    /**
     * The badge direction and stored corner are the opposite of the layout's direction: LEFT gives
     * RIGHT and "topRight", RIGHT gives LEFT and "topLeft".
     */
    override fun onDirectionChanged() {
        when (direction) {
            BadgePosition.LEFT -> {
                (draggableView as ExpandableBadgeView).setBadgeDirection(BadgePosition.RIGHT)
                campaign.badge?.updatePosition("topRight") ?: return
            }
            BadgePosition.RIGHT -> {
                (draggableView as ExpandableBadgeView).setBadgeDirection(BadgePosition.LEFT)
                campaign.badge?.updatePosition("topLeft") ?: return
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Skipped while hidden or during a drag, so clamping does not fight an active drag.
        if (visibility != VISIBLE) return
        if (draggableView.isDragging) return
        val minY = dimension.badgeMargin
        val maxY: Float
        // Example: viewHeight 1000, badgeMargin 20, badgeSize 60. Collapsed, maxY is 940 and the
        // bound is 920, so y 950 becomes 920 and y 5 becomes 20. Expanded with a height of 960 or
        // more, the badge is pinned at y 20.
        if ((draggableView as ExpandableBadgeView).expanded) {
            if ((draggableView as ExpandableBadgeView).height >= viewHeight - 2 * dimension.badgeMargin) {
                (draggableView as ExpandableBadgeView).y = dimension.badgeMargin.toFloat()
                return
            }
            maxY = (viewHeight.toFloat()) - (draggableView as ExpandableBadgeView).height
        } else {
            maxY = (viewHeight.toFloat()) - dimension.badgeSize
        }
        val maxBoundMargin = maxY - dimension.badgeMargin
        // There is no valid range when the view is too short for the badge plus both margins; the
        // error is logged and y is left as it is.
        if (maxBoundMargin <= minY) {
            logDragError("BadgeLayout")
            return
        }
        val y = (draggableView as ExpandableBadgeView).y
        if (y in minY.toFloat()..maxBoundMargin) {
            // ensure the draggableView is in the range
            return
        }
        val desireY = (draggableView as ExpandableBadgeView).y.coerceIn(minY, maxBoundMargin)
        (draggableView as ExpandableBadgeView).y = desireY
    }

    init {
        // layoutType is set first because onBadgeClick and the expanded start below depend on it.
        layoutType = campaign.type
        val badgePosition = InAppTracker.toPosition(campaign.badge)
        draggableView = ExpandableBadgeView(
            context, campaign, false, badgePosition, this, this
        )
        // Both edges use messageWidth, so draggableView must be created first. Example:
        // messageWidth 300, messageStartMargin 10, badgeMargin 16 gives -300 - 10 + 16 = -294;
        // with viewWidth 1080 and badgeSize 60, rightEdgeX = 1080 - 16 - 60 - 300 - 10 = 694.
        leftEdgeX = -(draggableView as ExpandableBadgeView).messageWidth - dimension.messageStartMargin + dimension.badgeMargin
        rightEdgeX = viewWidth.toFloat() - dimension.badgeMargin - dimension.badgeSize -
                (draggableView as ExpandableBadgeView).messageWidth - dimension.messageStartMargin

        setInitialPosition(badgePosition, campaign.margin)
        clipChildren = false
        // Added before the badge, so the badge is drawn above the delete button.
        addView(deleteButton)
        addView(draggableView)
        // Starts expanded when the campaign asks; recordImpression chooses the animated, tracked
        // toggle.
        if (layoutType == CampaignType.Floating.typeId && campaign.expanded) {
            (draggableView as ExpandableBadgeView).toggleExpanded(recordImpression, false)
        }
    }
}
