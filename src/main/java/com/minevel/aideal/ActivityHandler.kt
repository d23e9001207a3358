/*
 * Tracks whether any activity of the app is on screen by counting start and stop callbacks. It
 * logs a visibility change to BehaviorLogger when the counts meet and flushes the buffer on going
 * hidden.
 */
package com.minevel.aideal

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityHandler(private val behaviorLogger: BehaviorLogger) :
    Application.ActivityLifecycleCallbacks {

    private var started = 0
    private var stopped = 0
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {
        // Equal counts after at least one start mean every activity had stopped, so this start is
        // a return from background; the very first launch logs nothing.
        if (started == stopped && started >= 1) {
            behaviorLogger.changeVisibility(VisibilityState.VISIBLE)
        }
        started += 1
    }

    override fun onActivityStopped(activity: Activity) {
        stopped += 1
        if (started == stopped) {
            behaviorLogger.changeVisibility(VisibilityState.HIDDEN)
            behaviorLogger.send()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

}
