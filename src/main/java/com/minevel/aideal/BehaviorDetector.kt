/*
 * Feeds touch events into a gesture detector and a scale detector that share one BehaviorListener,
 * and attaches a scroll listener to a chosen view. That listener reports content height, width and
 * vertical offset to BehaviorLogger.scroll, which throttles and buffers them. Call
 * setScrollableView once the view exists; onTouchEvent can be called for each event independently.
 */
package com.minevel.aideal

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

/**
 * [BehaviorDetector] would detect the behavior of user. Call setScrollableView function to set the scroll view to detect scroll events.
 */

internal class BehaviorDetector(context: Context, private val behaviorLogger: BehaviorLogger) {
    /**
     * One instance serves both detectors and also holds the current scrollable view.
     */
    private val aidGestureListener = BehaviorListener()

    private val scaleGestureDetector = ScaleGestureDetector(context, aidGestureListener)
    private val gestureDetector = GestureDetector(context, aidGestureListener)

    /**
     * Both detectors see every event, and their return values are ignored.
     */
    fun onTouchEvent(ev: MotionEvent) {
        gestureDetector.onTouchEvent(ev)
        scaleGestureDetector.onTouchEvent(ev)
    }

    fun setScrollableView(scrollableView: View?) {
        // Kept even when null or of an unmatched type; in that case no scroll listener is
        // attached.
        aidGestureListener.view = scrollableView

        // ListView and GridView extend AbsListView, so they must be matched before the AbsListView
        // branch.
        when (scrollableView) {
            is RecyclerView -> {
                // addOnScrollListener appends, so each call for the same RecyclerView registers
                // one more listener. The other branches use setOnScrollChangeListener, which
                // replaces the previous listener.
                scrollableView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    // The first callback is skipped and not logged as a scroll.
                    var firstScrolledEvent = true

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (firstScrolledEvent) {
                            firstScrolledEvent = false
                            return
                        }

                        // The height passed here is the total scroll range, not the view height,
                        // and the offset stands in for scrollY.
                        behaviorLogger.scroll(
                            recyclerView.computeVerticalScrollRange(),
                            recyclerView.width,
                            recyclerView.computeVerticalScrollOffset()
                        )
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                    }
                })
            }
            is WebView -> {
                // View.setOnScrollChangeListener exists from API 23. For a WebView, the reported
                // height is its contentHeight.
                scrollableView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    val webView = v as WebView
                    behaviorLogger.scroll(
                        webView.contentHeight,
                        webView.width,
                        scrollY
                    )
                }
            }
            is ListView -> {
                scrollableView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    val listView = v as ListView
                    // The list branches pass the view's own height rather than a content height.
                    behaviorLogger.scroll(listView.height, listView.width, scrollY)
                }
            }
            is GridView -> {
                scrollableView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    val gridView = v as GridView
                    behaviorLogger.scroll(gridView.height, gridView.width, scrollY)
                }
            }
            is AbsListView -> {
                scrollableView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    val absListView = v as AbsListView
                    behaviorLogger.scroll(absListView.height, absListView.width, scrollY)
                }
            }
        }
    }
}
