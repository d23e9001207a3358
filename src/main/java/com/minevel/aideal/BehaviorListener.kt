/*
 * Receives gesture and scale callbacks from the detectors in BehaviorDetector. It records nothing
 * and never reads the view field, so it only answers the detectors.
 */
package com.minevel.aideal

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class BehaviorListener : GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
    var view: View? = null

    override fun onShowPress(e: MotionEvent) = Unit

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = true

    /**
     * Returning true from onDown lets the gesture detector go on tracking the gesture.
     */
    override fun onDown(e: MotionEvent) = true

    override fun onDoubleTap(e: MotionEvent) = true

    override fun onDoubleTapEvent(e: MotionEvent) = true

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = true

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = true

    override fun onSingleTapUp(e: MotionEvent): Boolean = true

    override fun onLongPress(e: MotionEvent) = Unit

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

    /**
     * Returning false tells ScaleGestureDetector the event was not handled, so scale movement
     * keeps accumulating from the gesture start.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean = false

    override fun onScaleEnd(detector: ScaleGestureDetector) = Unit
}
