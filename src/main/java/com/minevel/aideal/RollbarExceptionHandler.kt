/*
 * Reports uncaught crashes whose stack trace mentions the SDK package to a remote error-tracking
 * endpoint, then hands every crash on to the handler that was the default when this object was
 * built. uncaughtException turns the throwable into text and filters it by package. sendException
 * then builds a nested JSON payload from package info, device build fields and identifiers held in
 * the cache storage, and queues it as a POST through the shared RequestManager. The report is only
 * enqueued: sendException returns before any response, and the response callbacks just log.
 */
package com.minevel.aideal

import android.app.Application
import android.os.Build
import android.util.Log
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

internal class RollbarExceptionHandler(
    private var application: Application,
    private var apikey: String,
    private var aiDealCacheStorage: AiDealCacheStorage,
    private var requestManager: RequestManager,
    private var rollbarUrl: String
) : Thread.UncaughtExceptionHandler {

    companion object {
        private const val PLATFORM = "android"
        private const val CONTEXT = "refer_to_the_message"
        private const val LANGUAGE = "java"
        private const val LEVEL = "error"
        private const val PACKAGE = "com.minevel.aideal"
    }

    /**
     * Read once at construction, so this holds whichever handler was the default at that moment;
     * uncaughtException always delegates to it after reporting.
     */
    private var defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    private fun sendException(body: String) {
        try {
            val info = application.packageManager.getPackageInfo(application.packageName, 0)
            // Seconds since the epoch, sent as a string, e.g. 1700000000123 ms becomes
            // "1700000000".
            val timestamp = System.currentTimeMillis() / 1000
            val postData = JSONObject().apply {
                put("access_token", "")
                put("data", JSONObject().apply {
                    put("environment", "release")
                    put("body", JSONObject().apply {
                        put("message", JSONObject().apply {
                            put("body", body)
                        })
                        put("level", LEVEL)
                        put("timestamp", timestamp.toString())
                        put("code_version", info.versionCode)
                        put("platform", PLATFORM)
                        put("language", LANGUAGE)
                        put("context", CONTEXT)
                        put("client", JSONObject().apply {
                            put("model", Build.MANUFACTURER + " " + Build.MODEL)
                            put("os_version", Build.VERSION.SDK_INT.toString())
                            put("app_version", info.versionName)
                            put("identifier", application.packageName)
                            put("build_number", Build.VERSION.RELEASE)
                        })
                        put("custom", JSONObject().apply {
                            put("apikey", apikey)
                            // The two identifiers are read from the cache storage under these keys
                            // at crash time, so their values are the last ones stored.
                            put("uuid", aiDealCacheStorage.getString("aiDealUuid"))
                            put("usid", aiDealCacheStorage.getString("aiDealUsid"))
                        })
                    })
                })
            }

            val request = JsonObjectRequest(
                Request.Method.POST,
                rollbarUrl,
                postData,
                { Log.w("AID", "Send exception succeeded!") },
                { error -> Log.e("AID", "Send exception failed!", error) }
            )
            // The request only goes onto the shared queue here.
            requestManager.add(request)
        } catch (e: Exception) {
            // Any failure while building or queueing, such as the package lookup throwing, is
            // printed and swallowed, so uncaughtException still reaches the default handler.
            e.printStackTrace()
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val exceptionStr = Log.getStackTraceString(e)
        // Plain substring match over the whole trace text, so any frame or message containing the
        // package name qualifies; a crash with no such text is not sent.
        if (exceptionStr.contains(PACKAGE)) {
            sendException(exceptionStr)
        }

        // pass the exception on to the default handler (important)
        defaultExceptionHandler.uncaughtException(t, e)
    }
}
