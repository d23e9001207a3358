package com.minevel.aiqua.sdk

import android.content.Context
import android.util.Log

/**
 * Keeps the session start and turns a crash from the SDK into a "qg_exception" event, stored at
 * once so the next upload sends it.
 */
object ErrorReporter {

    @JvmStatic
    fun startSession(context: Context) {
        BundleUtil.setLongPreference("sessionStartTime", System.currentTimeMillis(), context)
    }

    @JvmStatic
    fun reportFatal(context: Context, throwable: Throwable) {
        // No report is tracked when buildErrorJson gives null.
        val error = BundleUtil.buildErrorJson(context, throwable) ?: return
        error.put("stackTrace", Log.getStackTraceString(throwable))
        error.put("fatal", true)
        // 0 when startSession has not yet stored a start time.
        error.put("sessionStartTime", BundleUtil.getLongPreference(context, "sessionStartTime", 0))
        EventTracker.getInstance(context).trackException(error)
    }
}
