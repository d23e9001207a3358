/*
 * Runs GET and POST calls one at a time on a single background thread that starts as soon as the
 * client is constructed. get and post only wrap their arguments in a Request and add it to an
 * unbounded queue, which processQueue drains in arrival order. Each Request's execute builds an
 * HttpRequest, sorts the outcome by status code and hands the matching callback to dispatchResult.
 * Callbacks run on callbackExecutor when one is given and otherwise directly on the worker thread,
 * so a slow callback then delays later requests.
 */
package com.minevel.common.rest

import android.os.Build
import android.util.Log
import com.minevel.aiqua.sdk.internal.HttpRequest
import com.minevel.common.ssl.SslHelper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONException
import org.json.JSONObject

class QueuedRestClient(private val callbackExecutor: Executor? = null) : RestClient {
    private val logTag = "RESTClient"
    private val requestQueue = LinkedBlockingQueue<Request>()
    /**
     * The worker blocks in take while the queue is empty and wakes up when get or post offers a
     * request.
     */
    private val workerThread =
        Thread {
            processQueue()
        }.apply {
            name = logTag
            start()
        }

    private inner class Request(
        val method: String,
        val url: String,
        private val headers: Map<String, String>?,
        private val body: JSONObject?,
        val onResponse: (JSONObject?) -> Unit,
        val onError: (Throwable) -> Unit,
        private val connectTimeout: Int?,
        private val readTimeout: Int?,
    ) {
        /**
         * Limits the certificate retry to one attempt per Request.
         */
        private var retried = false

        /**
         * Maps a body that equals one of these four simple names, such as "IOException", to a new
         * instance of that type; any other text gives null.
         */
        private fun exceptionFor(text: String?): Throwable? {
            @Suppress("KotlinConstantConditions")
            return when (text) {
                IOException::class.java.simpleName -> IOException()
                MalformedURLException::class.java.simpleName -> MalformedURLException()
                CertPathValidatorException::class.java.simpleName -> CertPathValidatorException()
                OutOfMemoryError::class.java.simpleName -> OutOfMemoryError()
                else -> null
            }
        }

        private fun retryOnCertError(
            e: Throwable,
            request: HttpRequest,
        ): Boolean {
            // Only on API level 25 or lower is a certificate path failure retried, once, with
            // SslHelper's default socket factory; returning true tells the caller the retry has
            // taken over, so no error is dispatched for the first attempt.
            if (Build.VERSION.SDK_INT <= 25 && e is CertPathValidatorException && !retried) {
                retried = true
                request.setSslSocketFactory(SslHelper.defaultSocketFactory())
                execute(request)
                return true
            }
            return false
        }

        /**
         * With no request passed in, a null body builds a plain request and a non-null body builds
         * a JSON one; a retry passes the earlier request back, and the timeouts and headers are
         * applied to it again.
         */
        fun execute(request: HttpRequest? = null) {
            val req =
                request ?: (
                    if (body == null) {
                        HttpRequest.create(url)
                    } else {
                        HttpRequest.create(url, body).header("Content-Type", "application/json")
                    }
                )
            connectTimeout?.let { req.setConnectTimeout(it) }
            readTimeout?.let { req.setReadTimeout(it) }
            headers?.forEach { (k, v) -> req.header(k, v) }
            val response = req.execute()
            val code = response.statusCode
            val text = response.body
            when (code) {
                -1 -> {
                    // A status of -1 sends a recognised exception name to onError or to the retry,
                    // and wraps any other text in UnknownResponseException.
                    val exception = exceptionFor(text)
                    if (exception != null) {
                        if (retryOnCertError(exception, req)) return
                        dispatchResult { onError(exception) }
                    } else {
                        Log.e(logTag, "Unknown error: $text")
                        dispatchResult { onError(RestClient.UnknownResponseException(text ?: "")) }
                    }
                }
                HttpURLConnection.HTTP_OK -> {
                    when {
                        // A 200 with an empty or blank body counts as success with a null JSON
                        // object.
                        text == null || text.isBlank() -> {
                            dispatchResult { onResponse(null) }
                        }
                        // A 200 body equal to one of the exception names is still treated as that
                        // failure.
                        exceptionFor(text) != null -> {
                            dispatchResult { onError(exceptionFor(text)!!) }
                        }
                        else -> {
                            try {
                                val json = JSONObject(text)
                                dispatchResult { onResponse(json) }
                            } catch (e: JSONException) {
                                Log.e(logTag, "Invalid JSON response: $text")
                                dispatchResult { onError(e) }
                            }
                        }
                    }
                }
                else ->
                    {
                        // Every status other than -1 and 200, including other 2xx codes, becomes
                        // HttpStatusException carrying the code and the body text.
                        Log.e(logTag, "Unexpected HTTP status: $code $text")
                        dispatchResult { onError(RestClient.HttpStatusException(code, text ?: "")) }
                    }
            }
        }
    }

    override fun get(
        url: String,
        headers: Map<String, String>?,
        onResponse: (JSONObject?) -> Unit,
        onError: ((Throwable) -> Unit),
        connectTimeout: Int?,
        readTimeout: Int?,
    ) {
        // Only enqueues; the request runs later on the worker thread.
        requestQueue.offer(
            Request(
                method = "GET",
                url = url,
                headers = headers,
                body = null,
                onResponse = onResponse,
                onError = onError,
                connectTimeout = connectTimeout,
                readTimeout = readTimeout,
            ),
        )
    }

    override fun post(
        url: String,
        headers: Map<String, String>?,
        body: JSONObject?,
        onResponse: (JSONObject?) -> Unit,
        onError: (Throwable) -> Unit,
        connectTimeout: Int?,
        readTimeout: Int?,
    ) {
        requestQueue.offer(
            Request(
                method = "POST",
                url = url,
                headers = headers,
                body = body,
                onResponse = onResponse,
                onError = onError,
                connectTimeout = connectTimeout,
                readTimeout = readTimeout,
            ),
        )
    }

    /**
     * Errors thrown during the hand-off, or inside the callback when there is no executor, are
     * logged and swallowed so the worker keeps going; errors raised later inside executor-run
     * callbacks are not caught here.
     */
    private fun dispatchResult(block: () -> Unit) {
        try {
            callbackExecutor?.execute {
                block()
            } ?: block()
        } catch (e: Throwable) {
            Log.e(logTag, "Failed to dispatch result.", e)
        }
    }

    private fun processQueue() {
        while (true) {
            val request = requestQueue.take() ?: break
            try {
                Log.d(logTag, "Making request: ${request.method} ${request.url}")
                // Anything execute throws outside dispatchResult is routed to this request's
                // onError, and the loop then moves on to the next request.
                request.execute()
            } catch (e: Throwable) {
                Log.e(logTag, "Failed to request: ${request.method} ${request.url}", e)
                dispatchResult {
                    request.onError(e)
                }
            }
            Log.d(logTag, "Taking next session...")
        }
    }
}
