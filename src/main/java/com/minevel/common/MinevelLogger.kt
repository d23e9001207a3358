package com.minevel.common

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log: each message is formatted once and handed to every planted [ShareLogger].
 * Nothing is planted by default, so the SDK is silent until a logger is added.
 */
open class MinevelLogger {

    /** A plantable logger. It writes to logcat; subclasses such as [FileLogger] add a sink. */
    open class ShareLogger {
        open fun wtf(message: String, vararg args: Any?) = log(Log.ASSERT, TAG, format(message, args), null)

        open fun wtf(throwable: Throwable) = log(Log.ASSERT, TAG, throwable.toString(), throwable)

        open fun wtf(throwable: Throwable, message: String, vararg args: Any?) =
            log(Log.ASSERT, TAG, format(message, args), throwable)

        open fun destroy() {}

        open fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
            // The stack trace goes on the lines after the message, in the same logcat entry.
            val text = if (throwable == null) message else message + '\n' + Log.getStackTraceString(throwable)
            Log.println(priority, tag ?: TAG, text)
        }
    }

    companion object Loggers {
        private const val TAG = "MinevelSDK"
        /**
         * Copy-on-write, so dispatch iterates a snapshot without a lock while loggers are added or
         * replaced.
         */
        private val loggers = CopyOnWriteArrayList<ShareLogger>()

        @JvmStatic
        fun addLogger(logger: ShareLogger) {
            // Planting the same logger twice still logs each message once.
            loggers.addIfAbsent(logger)
        }

        /** Replaces every planted logger with [logger]; the old ones are destroyed. */
        @JvmStatic
        fun setLogger(logger: ShareLogger) {
            // Copied before clearing, so the replaced loggers can still be destroyed.
            val old = loggers.toList()
            loggers.clear()
            loggers.add(logger)
            // The new logger is not destroyed even when it was already planted.
            old.filter { it !== logger }.forEach { it.destroy() }
        }

        /** A logger that keeps to logcat when [logcatOnly], else one that also writes log files. */
        @JvmStatic
        fun getDefaultLogger(context: Context, logcatOnly: Boolean): ShareLogger =
            if (logcatOnly) ShareLogger() else FileLogger(context)

        @JvmStatic
        fun d(message: String?, vararg args: Any?) = dispatch(Log.DEBUG, null, message, args)

        @JvmStatic
        fun d(throwable: Throwable?, message: String?, vararg args: Any?) = dispatch(Log.DEBUG, throwable, message, args)

        @JvmStatic
        fun i(message: String?, vararg args: Any?) = dispatch(Log.INFO, null, message, args)

        @JvmStatic
        fun w(message: String?, vararg args: Any?) = dispatch(Log.WARN, null, message, args)

        @JvmStatic
        fun w(throwable: Throwable?, message: String?, vararg args: Any?) = dispatch(Log.WARN, throwable, message, args)

        @JvmStatic
        fun e(message: String?, vararg args: Any?) = dispatch(Log.ERROR, null, message, args)

        @JvmStatic
        fun e(throwable: Throwable?, message: String?, vararg args: Any?) = dispatch(Log.ERROR, throwable, message, args)

        @JvmStatic
        fun e(throwable: Throwable?) = dispatch(Log.ERROR, throwable, null, emptyArray())

        private fun dispatch(priority: Int, throwable: Throwable?, message: String?, args: Array<out Any?>) {
            // With no logger planted, the message is not even formatted.
            if (loggers.isEmpty()) return
            // With no message, the throwable's text is logged, as e(throwable) does; with neither,
            // an empty line.
            val text = message?.let { format(it, args) } ?: throwable?.toString() ?: ""
            for (logger in loggers) {
                logger.log(priority, TAG, text, throwable)
            }
        }

        /** printf-style when arguments are given; a message with a stray '%' is kept as it is. */
        private fun format(message: String, args: Array<out Any?>): String =
            if (args.isEmpty()) message else try {
                String.format(message, *args)
            } catch (e: java.util.IllegalFormatException) {
                // For example, "%d items" with "x" throws IllegalFormatConversionException and is
                // logged as "%d items x".
                message + " " + args.joinToString()
            }
    }
}
