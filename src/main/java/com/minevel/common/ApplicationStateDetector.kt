package com.minevel.common

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.minevel.aiqua.geofence.GeofenceMonitor
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.location.LocationProvider
import com.minevel.aiqua.sdk.repo.EndpointRepository
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

/**
 * Process-wide singleton that infers foreground or background from the count of started
 * activities.
 */
class ApplicationStateDetector {
    enum class AppState {
        BACKGROUND,
        FOREGROUND
    }

    private var registered = false
    private val lock = ReentrantLock()
    private val state = AtomicReference<AppState>()
    private val listeners = ConcurrentLinkedQueue<StateListener>()
    /**
     * Holds activity classes, not instances, so two started instances of one class take two
     * entries and each stop removes one.
     */
    private val startedActivities = ArrayDeque<Class<Activity>>()

    /**
     * Set the application lifecycle status callbacks and initial status.
     * Activity starts and stops are counted to track whether the app is in the foreground or background.
     *
     * @param application a referenced Application instance
     * @param initialState the initial state for the Application
     */
    private fun registerLifecycleCallbacks(application: Application, initialState: AppState) {
        lock.lock()
        try {
            // The registered flag and the callbacks are guarded by the same lock, so concurrent
            // initialize calls register only once.
            if (registered) {
                // avoid registering lifecycle callbacks more than once.
                return
            }
            // A listener added before this (a hybrid start whose remote config came first) is told
            // the initial state.
            dispatchState(initialState)
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStopped(activity: Activity) {
                    lock.lock()
                    try {
                        log("Activity stopped: " + activity.javaClass.name)
                        val size = startedActivities.size
                        // A stop without a matching start, for example from before registration,
                        // is ignored so the count never goes negative.
                        if (!startedActivities.remove(activity.javaClass)) {
                            log("Ignoring activity not in stack: " + activity.javaClass.name)
                            return
                        }
                        log("Number of started activities decreased from " + size + " to " + startedActivities.size)
                        // Background is reported only when the last started activity stops.
                        if (startedActivities.size == 0) {
                            dispatchState(AppState.BACKGROUND)
                        }
                    } finally {
                        lock.unlock()
                    }
                }

                override fun onActivityStarted(activity: Activity) {
                    lock.lock()
                    try {
                        log("Activity started: " + activity.javaClass.name)
                        val size = startedActivities.size
                        startedActivities.push(activity.javaClass)
                        log("Number of started activities increased from " + size + " to " + startedActivities.size)
                        // Foreground is reported on the transition from zero to one started
                        // activity, not on every start.
                        if (size == 0) {
                            dispatchState(AppState.FOREGROUND)
                        }
                        val intent: Intent? = activity.getIntent()
                        if (intent == null || intent.getData() == null) {
                            // ignore if there is no data string
                            return
                        }
                        val dataUri: String = intent.getData().toString().trim()
                        // A trimmed data string containing whitespace fails this match and is
                        // skipped.
                        if (!Regex("([A-Za-z]*://)?\\S*").matches(dataUri)) {
                            // assume the URI has invalid scheme, abort
                            return
                        }
                        // Marking the intent stops the same deep link from being handled again
                        // when the activity restarts with that intent.
                        if (!intent.getBooleanExtra("aiq_intent_handled", false)) {
                            intent.putExtra("aiq_intent_handled", true)
                            EventTracker.getInstance(activity.getApplication()).handleDeepLink(dataUri)
                        }
                    } finally {
                        lock.unlock()
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    lock.lock()
                    try {
                        // These objects are rebuilt on every resume while holding the lock.
                        val endpointRepo: EndpointRepository = EndpointRepository(activity)
                        val optedOut: Boolean = endpointRepo.isOptedOut()
                        val locationProvider = LocationProvider(activity)
                        val geofenceMonitor = GeofenceMonitor(activity, locationProvider)
                        if (geofenceMonitor.isEnabled() && !optedOut) {
                            // trigger impression only when enabled and the user has not opted out
                            EventTracker.getInstance(activity).fetchUserData(true, true, null)
                        }
                    } finally {
                        lock.unlock()
                    }
                }

                override fun onActivityPaused(activity: Activity) {
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                }
            })
            registered = true
        } finally {
            lock.unlock()
        }
    }

    /**
     * Add a listener that listens to the Application's lifecycle status change
     *
     * @param listener the listener
     * @return true if successfully added, false if not (e.g. the listener is already added)
     */
    fun addListener(listener: StateListener): Boolean {
        lock.lock()
        try {
            // The check and the add share the lock so two threads cannot both add the same
            // listener.
            if (listeners.contains(listener)) {
                log("Duplicated listener: $listener")
                return false
            }
            listeners.add(listener)
        } finally {
            lock.unlock()
        }
        return true
    }

    /**
     * Returns the current state of the application
     */
    fun getState(): AppState? {
        // Null until initialize sets the initial state.
        return state.get()
    }

    /**
     * Update the state, and dispatch it to all listeners
     *
     * @param newState the new state to dispatch
     */
    private fun dispatchState(newState: AppState) {
        // getAndSet returns the previous value, which listeners receive as oldState.
        val oldState = state.getAndSet(newState)
        log("App state changed: $oldState => $newState")
        // Listeners are called on the lifecycle thread with the lock held, so a listener that
        // blocks stalls activity callbacks.
        for (listener: StateListener in listeners) {
            log("Firing state changed: $listener")
            listener.onStateChanged(oldState, newState)
        }
    }

    interface StateListener {
        /**
         * Notify the subscriber when a state change occurs
         *
         * @param oldState the old state, null for the initial state
         * @param newState the new state
         */
        fun onStateChanged(oldState: AppState?, newState: AppState)
    }

    companion object {
        private val TAG: String = ApplicationStateDetector::class.java.simpleName

        @Volatile
        private var instance: ApplicationStateDetector? = null

        @JvmStatic
        fun getInstance(): ApplicationStateDetector {
            // Double-checked locking; the volatile field makes the published instance visible to
            // other threads.
            return instance ?: synchronized(this) {
                instance ?: ApplicationStateDetector().also { instance = it }
            }
        }

        @JvmStatic
        fun initialize(application: Application, initialState: AppState) {
            // Calling this again after the first time has no effect, including on the initial
            // state.
            start(application, initialState)
        }

        private fun start(application: Application, initialState: AppState) {
            getInstance().registerLifecycleCallbacks(application, initialState)
        }

        @Suppress("ConstantConditionIf")
        private fun log(message: String?) {
            // Messages are logged only in debug builds.
            if (BuildConfig.DEBUG) {
                MinevelLogger.d("%s: %s", TAG, message as String)
            }
        }
    }
}
