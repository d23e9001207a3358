/*
 * Moves a badge with the finger and tells its DragListener when a drag begins and ends. All state
 * lives in the touch fields: a down gesture records the finger's screen position and the view's
 * translation. Later moves offset that translation by the finger's travel once it exceeds the
 * touch slop. A release ends the drag or, with no drag, reports a badge click.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.minevel.aiqua.sdk.MediaCache
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import kotlin.math.hypot

/**
 * A badge that follows the finger once a move passes the touch slop; a touch without a drag is a
 * badge click.
 */
@SuppressLint("ViewConstructor")
internal abstract class BaseDraggableView(
    context: Context,
    val campaign: InAppContent,
    var direction: BadgePosition,
    val actionListener: InAppActionListener?,
    private val dragListener: DragListener
) : RelativeLayout(context) {

    interface DragListener {
        fun onDragStart()
        fun onDragRelease()
    }

    abstract val badgeView: AppCompatImageView
    val dimension = InAppDimensions(context)
    val notificationId: Long
        get() = campaign.notificationId
    var isDragging = false

    /**
     * This is the device's distance in pixels a finger may wander before the touch counts as a
     * drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var downX = 0f
    private var downY = 0f

    /**
     * Shows the icon cached by InAppManager.cacheCampaignImages and makes the badge draggable.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setBadgeView(campaign: InAppContent) {
        MediaCache.readCachedImage(context, campaign.icon, "qginapp")?.let { badgeView.setImageBitmap(it) }
        badgeView.setOnTouchListener { _, event -> onBadgeTouch(event) }
    }

    private fun onBadgeTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the view itself moves, which would shift
                // coordinates relative to the view.
                downRawX = event.rawX
                downRawY = event.rawY
                downX = translationX
                downY = translationY
                // Cleared on every down, so a new touch starts as a possible click.
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // With a slop of 24, a travel of 10 by 10 is about 14 pixels, still a click; 20 by
                // 20 is about 28, a drag.
                if (!isDragging && hypot(dx, dy) > touchSlop) {
                    isDragging = true
                    dragListener.onDragStart()
                }
                if (isDragging) {
                    translationX = downX + dx
                    // The view is placed by its translation at touch-down plus the finger's total
                    // travel, so no error builds up over moves.
                    translationY = downY + dy
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    dragListener.onDragRelease()
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    actionListener?.onBadgeClick()
                }
            }
        }
        // Every event is consumed, or the badge would not get the moves and release after the
        // touch-down.
        return true
    }
}
