/*
 * Uncaught-exception handler that logs each crash, sends a fatal report through ErrorReporter when
 * the stack trace mentions SDK code, and then passes the crash on to the handler that was the
 * default before it.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.util.Log
import com.minevel.common.MinevelLogger.Loggers

internal class MinevelCrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {

    /**
     * Captured when this object is built, so it is whichever handler was the default at that
     * moment.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    // Text fragments whose presence in a stack trace marks it as coming from the SDK.
    companion object {
        private val sdkPackagePrefixes = arrayOf(
            "com.syleza.sdk",
            "com.minevel",
            "androidx.core.app.AiquaJobIntentService",
            "androidx.core.app.AiquaJobServiceEngineImpl"
        )
    }

    private fun isFromMinevel(t: Throwable): Boolean {
        // The text includes the cause chain, so an SDK frame in any cause counts; matching is by
        // plain substring.
        val stackTraceString = Log.getStackTraceString(t)
        sdkPackagePrefixes.forEach {
            if (stackTraceString.contains(it)) {
                return true
            }
        }

        return false
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            if (isFromMinevel(e)) {
                Loggers.e(e, "uncaught exception from Minevel")
                val reportThread = Thread { ErrorReporter.reportFatal(context, e) }
                reportThread.start()
                // Waits at most 3000 ms for the report; if it is slower, the previous handler runs
                // while the report is still in flight.
                reportThread.join(3000)
            } else {
                Loggers.e(e, "uncaught exception")
            }
        } catch (reportError: Throwable) {
            Loggers.d(reportError, "report exception failed")
        } finally {
            // Runs even when reporting throws, so the crash still reaches the earlier handler.
            defaultHandler?.uncaughtException(t, e)
        }
    }
}
