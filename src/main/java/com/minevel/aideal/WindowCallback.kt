/*
 * Wraps a window's callback so touch input can be watched for behavior logging without changing
 * how the window handles events. At construction it captures the context's current window callback
 * and builds a BehaviorDetector from the context and logger, set up with the optional scroll view.
 * Every Window.Callback method forwards to the captured callback unchanged and returns its result.
 * dispatchTouchEvent first passes the event to the detector. The class does not install itself on
 * the window.
 */
package com.minevel.aideal

import android.content.Context
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.minevel.aideal.ext.window

/**
 * Wraps the original window callback of the context; touch events are also
 * passed to the behavior detector in [dispatchTouchEvent]
 */
internal class WindowCallback(
    context: Context,
    behaviorLogger: BehaviorLogger,
    scrollView: View?
) : Window.Callback {
    private val behaviorDetector = BehaviorDetector(context, behaviorLogger)
    /**
     * Captured once, so if the window's callback is replaced later this wrapper still forwards to
     * the one seen here.
     */
    private val originalCallback = context.window.callback

    init {
        // Scroll view may be null and is passed through as is.
        behaviorDetector.setScrollableView(scrollView)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return originalCallback.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return originalCallback.dispatchKeyEvent(event)
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return originalCallback.dispatchKeyShortcutEvent(event)
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return originalCallback.dispatchPopulateAccessibilityEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every touch before the original callback, and its return value is
        // ignored, so it can neither consume nor block touches.
        behaviorDetector.onTouchEvent(event)
        // Returning the original result keeps the window's own answer about whether the touch was
        // consumed.
        return originalCallback.dispatchTouchEvent(event)
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return originalCallback.dispatchTrackballEvent(event)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        originalCallback.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        originalCallback.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
        originalCallback.onAttachedToWindow()
    }

    override fun onContentChanged() {
        originalCallback.onContentChanged()
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return originalCallback.onCreatePanelMenu(featureId, menu)
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return originalCallback.onCreatePanelView(featureId)
    }

    override fun onDetachedFromWindow() {
        originalCallback.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return originalCallback.onMenuItemSelected(featureId, item)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return originalCallback.onMenuOpened(featureId, menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        originalCallback.onPanelClosed(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return originalCallback.onPreparePanel(featureId, view, menu)
    }

    override fun onSearchRequested(): Boolean {
        return originalCallback.onSearchRequested()
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return originalCallback.onSearchRequested(searchEvent)
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        originalCallback.onWindowAttributesChanged(params)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        originalCallback.onWindowFocusChanged(hasFocus)
    }

    /**
     * Each overload is forwarded to its own counterpart, so the type argument reaches the original
     * callback unchanged.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback)
    }

    override fun onWindowStartingActionMode(
        callback: ActionMode.Callback?,
        type: Int
    ): ActionMode? {
        return originalCallback.onWindowStartingActionMode(callback, type)
    }
}
