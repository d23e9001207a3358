/*
 * Buffers visibility and scroll events as JSON rows. A timer sends the rows to SocketClient every
 * 3000 ms, and ActivityHandler also sends them when the app goes hidden. The mutating methods are
 * synchronized on the instance, so timer sends and UI-thread scrolls do not interleave.
 */
package com.minevel.aideal

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

internal class BehaviorLogger(private val systemTimer: SystemTimer, private val socket: SocketClient) {
    private val NAME = "behaviorLogger"
    private var timer: Timer? = null

    // detection
    private var lastTimestamp = 0L
    private var lastHeight = 0
    private var lastWidth = 0
    private var lastScrollY = 0

    private val SCROLL_X = 0
    private val DIFF_X = 0

    private var behaviors: JSONArray = JSONArray()

    /**
     * Row layout: timestamp, {eventName: true}, visibility, height, width, 0, y, 0, diffY.
     */
    private fun compact(
        timeStamp: Long,
        eventName: EventName,
        visibilityState: VisibilityState,
        height: Int,
        width: Int,
        y: Int,
        diffY: Int
    ): JSONArray {
        val data = JSONArray()
        data.put(timeStamp)

        val eventNameJObj = JSONObject()
        eventNameJObj.put(eventName.toString(), true)

        data.put(eventNameJObj)
        data.put(visibilityState.toString())
        data.put(height)
        data.put(width)
        data.put(SCROLL_X)
        data.put(y)
        data.put(DIFF_X)
        data.put(diffY)

        return data
    }

    @Synchronized
    private fun reset() {
        lastTimestamp = 0L
        lastHeight = 0
        lastWidth = 0
        lastScrollY = 0
        behaviors = JSONArray()
    }

    @Synchronized
    fun changeVisibility(visibilityState: VisibilityState) {
        // This advances the throttle clock, so a scroll within 50 ms afterwards is dropped.
        lastTimestamp = systemTimer.timeInMillis

        val data = compact(lastTimestamp, EventName.VISIBILITY, visibilityState, lastHeight, lastWidth, lastScrollY, 0)

        // Each row is added as a string, so the sent array holds strings rather than nested
        // arrays.
        behaviors.put(data.toString())
    }

    @Synchronized
    fun scroll(height: Int, width: Int, scrollY: Int) {
        val timestamp = systemTimer.timeInMillis

        // With the last row at 1000 ms, a scroll at 1030 is dropped without updating lastScrollY.
        // A scroll at 1200 gets diffY = scrollY − lastScrollY. A scroll at 1700 or later gets
        // diffY 0.
        if (timestamp - lastTimestamp < 50) {
            return
        }

        var diffY = 0

        if (timestamp - lastTimestamp < 500) {
            diffY = scrollY - lastScrollY
        }

        lastTimestamp = timestamp
        lastHeight = height
        lastWidth = width
        lastScrollY = scrollY

        val data = compact(lastTimestamp, EventName.SCROLL, VisibilityState.VISIBLE, height, width, scrollY, diffY)

        behaviors.put(data.toString())
    }

    @Synchronized
    fun send() {
        if (behaviors.length() == 0) {
            return
        }

        // The buffer is replaced after sending, so rows are not resent; rows added meanwhile wait
        // for the lock and go into the new buffer.
        socket.sendBehavior(behaviors)

        behaviors = JSONArray()
    }

    fun start() {
        reset()

        // Cancelling first stops repeated start calls from leaving two timers running.
        timer?.cancel()
        timer = Timer(NAME, false)

        // A delay of 0 sends once at start, then every 3000 ms, on a non-daemon thread.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                send()
            }
        }, 0, 3000)
    }

    fun stop() {
        // Buffered rows are not flushed here; the reset in the next start clears them.
        timer?.cancel()
        timer = null
    }
}
