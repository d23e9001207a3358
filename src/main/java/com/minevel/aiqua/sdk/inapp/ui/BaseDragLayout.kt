/*
 * Hosts the badge and a delete target on one full-screen layer. Subclasses supply the draggable
 * view and the two edge positions the badge snaps to. The draggable view calls onDragStart and
 * onDragRelease as its DragListener. A release either exits the campaign or snaps the badge, then
 * calls onDirectionChanged on a side switch and onDragDone.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.common.MinevelLogger
import kotlin.math.hypot

/**
 * The full-screen layer that hosts a draggable badge and the delete target. A badge released near
 * the delete target closes the campaign; otherwise it snaps to the nearer screen side.
 */
@SuppressLint("ViewConstructor")
internal abstract class BaseDragLayout(
    context: Context,
    protected val actionListener: InAppActionListener
) : RelativeLayout(context), BaseDraggableView.DragListener {

    abstract val rightEdgeX: Float
    abstract val leftEdgeX: Float
    abstract val draggableView: BaseDraggableView

    protected val dimension = InAppDimensions(context)
    /**
     * The size comes from the display, not from this view's measured size.
     */
    val viewWidth: Int = resources.displayMetrics.widthPixels
    val viewHeight: Int = resources.displayMetrics.heightPixels
    protected val deleteButton = DeleteButton(context)

    val direction: BadgePosition
        get() = draggableView.direction

    open fun onDragDone() {}

    abstract fun onDirectionChanged()

    fun logDragError(tag: String) {
        MinevelLogger.Loggers.d("%s: the view (%dx%d) is too small for the badge", tag, viewWidth, viewHeight)
    }

    override fun onDragStart() {
        deleteButton.visibility = VISIBLE
    }

    override fun onDragRelease() {
        deleteButton.visibility = GONE
        val badge = draggableView.badgeView
        // The badge's centre in this layer's coordinates is the view's translation plus the
        // badge's offset plus half its size.
        val centerX = draggableView.translationX + badge.left + dimension.badgeSize / 2
        val centerY = draggableView.translationY + badge.top + dimension.badgeSize / 2
        val deleteX = viewWidth / 2f
        // The delete target is centred horizontally, resting above the bottom margin.
        val deleteY = viewHeight - dimension.deleteButtonBottomMargin - dimension.deleteButtonSize / 2
        if (hypot(centerX - deleteX, centerY - deleteY) < dimension.deleteDistance) {
            // dropped on the delete target: a forced close
            actionListener.onExit(null)
            return
        }
        // With a width of 1080, a centre at x 400 snaps left and one at 600 snaps right.
        val side = if (centerX < viewWidth / 2f) BadgePosition.LEFT else BadgePosition.RIGHT
        val maxY = viewHeight - dimension.badgeSize - dimension.badgeMargin
        // coerceIn throws when the minimum exceeds the maximum, so on a screen shorter than badge
        // plus margins the maximum is raised to the margin.
        draggableView.translationY = draggableView.translationY.coerceIn(dimension.badgeMargin, maxOf(dimension.badgeMargin, maxY))
        draggableView.translationX = if (side == BadgePosition.LEFT) leftEdgeX else rightEdgeX
        // direction still holds the old side here, so onDirectionChanged runs only on a real
        // switch.
        if (side != direction) {
            onDirectionChanged()
        }
        onDragDone()
    }
}
