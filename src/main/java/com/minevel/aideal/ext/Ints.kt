/*
 * Converts between dp and px with the system display density, rounding to the nearest whole
 * number; 10 dp at density 1.5 gives 15 px.
 */
package com.minevel.aideal.ext

import android.content.res.Resources
import kotlin.math.roundToInt

internal val displayMetricDensity by lazy {
    Resources.getSystem().displayMetrics.density
}

internal fun Int.dpToPx() = (this * displayMetricDensity).roundToInt()

internal fun Int.pxToDp() = (this / displayMetricDensity).roundToInt()
