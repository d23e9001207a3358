/*
 * Checks that log calls are formatted and handed to the logger set with setLogger, that replacing
 * a logger destroys the old one, and that the default logger for one flag value writes to files.
 * Planted records each call as its priority, message and throwable message.
 */
package com.minevel.common

import android.util.Log
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MinevelLoggerTest {
    private class Planted : MinevelLogger.ShareLogger() {
        val lines = mutableListOf<String>()
        var destroyed = false

        override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
            lines += "$priority $message${throwable?.let { " " + it.message } ?: ""}"
        }

        override fun destroy() {
            destroyed = true
        }
    }

    private val planted = Planted()

    /**
     * Puts back a plain ShareLogger so no later test logs into this test's logger.
     */
    @After
    fun reset() = MinevelLogger.setLogger(MinevelLogger.ShareLogger())

    @Test
    fun messagesAreFormattedAndHandedToPlantedLoggers() {
        MinevelLogger.setLogger(planted)
        // With arguments the message is formatted, so this arrives as "sent 3 events to dback".
        MinevelLogger.d("sent %d events to %s", 3, "dback")
        MinevelLogger.Loggers.w(IllegalStateException("boom"), "failed")
        // With no arguments the text is passed as is, so the bare % is neither read as a format
        // sign nor raises an error.
        MinevelLogger.e("100% done")

        assertEquals(
            listOf("${Log.DEBUG} sent 3 events to dback", "${Log.WARN} failed boom", "${Log.ERROR} 100% done"),
            planted.lines,
        )
        // Setting a new logger calls destroy on the one it replaces.
        MinevelLogger.setLogger(Planted())
        assertTrue(planted.destroyed)
    }

    @Test
    fun defaultLoggerForLocalDebugWritesALogFile() {
        val context = RuntimeEnvironment.getApplication()
        val logger = MinevelLogger.getDefaultLogger(context, false) as FileLogger
        MinevelLogger.setLogger(logger)
        MinevelLogger.i("written to file")
        MinevelLogger.setLogger(MinevelLogger.ShareLogger()) // destroying the file logger closes its file

        // Polls for up to 20 s, since the line can reach the file after setLogger returns.
        val deadline = System.currentTimeMillis() + 20_000
        var text = ""
        while (!text.contains("written to file") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            text = logger.logFolder.listFiles().orEmpty().joinToString { it.readText() }
        }
        assertTrue(text, text.contains("INFO   [") && text.contains("written to file"))
        // With the flag set to true the default logger is not a FileLogger.
        assertTrue(MinevelLogger.getDefaultLogger(context, true) !is FileLogger)
    }
}
