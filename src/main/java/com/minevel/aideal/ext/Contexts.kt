/*
 * Gives a Context a window: an Activity's own, a Fragment's host activity's; any other type throws
 * IllegalArgumentException naming its class.
 */
package com.minevel.aideal.ext

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.Window

internal val Context.window: Window get() = when (this) {
    is Activity -> window
    is Fragment -> activity.window
    else -> throw IllegalArgumentException("Unknown context type! ${this::class.java.simpleName}")
}
