/*
 * Loads the remote config from "<baseUrl>/<appId>.json" through RestClient. It checks each answer
 * in order: data present, parseable, endpoints present, dback not blank. Any failure, including a
 * request error, schedules a retry on a java.util.Timer with exponential backoff until retryCount
 * is used up. Then the last error goes to the error callback. Each fetch replaces the timer, and
 * callbacks compare it with the one they captured, so answers from an earlier fetch are ignored.
 */
package com.minevel.aiqua.sdk.remoteconfig

import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.rest.RestClient
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class RemoteConfigLoader @JvmOverloads constructor(
    baseUrl: String,
    appId: String,
    private val restClient: RestClient,
    private var backoffBase: Double = 3.0
) : RemoteConfigSource {
    private var url: String = "$baseUrl/$appId.json"
    /**
     * With retryCount 3 and backoffBase 3.0, a failing fetch makes four requests. The waits are
     * 3000, 9000 and 27000 ms, and the error follows the fourth failure.
     */
    private var retryCount = 3
    private var timer = Timer()

    /**
     * An unparseable URL is reported at once as InvalidUrlError, with no request and no retry.
     */
    override fun fetch(response: (RemoteConfig) -> Unit, error: (Throwable) -> Unit) {
        try {
            URL(url)
        } catch (e: MalformedURLException) {
            error(FetchError.InvalidUrlError)
            return
        }
        // A cancelled Timer cannot schedule again, so a fresh one is made; this also drops pending
        // retries from an earlier fetch, and the answer to its request in flight (see
        // fetchWithRetry). The timer is cancelled again when the fetch ends, so its thread ends.
        timer.cancel()
        timer = Timer()
        fetchWithRetry(response, error, 0)
    }

    private fun fetchWithRetry(
        onResponse: (RemoteConfig) -> Unit, onError: (Throwable) -> Unit, attempt: Int,
    ) {
        // Captures the timer that was current when this request began. If fetch has since replaced
        // it, both callbacks return without acting.
        val fetchTimer = timer
        restClient.get(url, null, onResponse = { json ->
            if (fetchTimer !== timer) return@get
            if (json == null) {
                Loggers.d("No data for remote config")
                scheduleRetryOrFail(attempt, this, onError, onResponse, FetchError.NoDataError)
                return@get
            }
            val config = try {
                RemoteConfig.parse(json.toString())
            } catch (e: Exception) {
                Loggers.d(e, "Failed to decode remote config")
                scheduleRetryOrFail(attempt, this, onError, onResponse, FetchError.DecodeError)
                return@get
            }
            val endpoints = config.endpoints
            if (endpoints == null) {
                Loggers.d("Failed to decode endpoints")
                scheduleRetryOrFail(attempt, this, onError, onResponse, FetchError.NoEndpointsError)
                return@get
            }
            if (endpoints.dback.isNullOrBlank()) {
                Loggers.d("Failed to decode dback")
                scheduleRetryOrFail(attempt, this, onError, onResponse, FetchError.NoDbackError)
                return@get
            }
            timer.cancel()
            onResponse(config)
        }, onError = { error: Throwable ->
            if (fetchTimer !== timer) return@get
            Loggers.d(error, "Failed to request remote config")
            scheduleRetryOrFail(attempt, this, onError, onResponse, error)
        })
    }

    /**
     * Singleton errors, one per validation step, passed to the error callback once retries run
     * out.
     */
    sealed class FetchError : Exception() {
        object InvalidUrlError : FetchError()
        object NoDbackError : FetchError()
        object NoDataError : FetchError()
        object NoEndpointsError : FetchError()
        object DecodeError : FetchError()
    }

    companion object {
        private fun scheduleRetryOrFail(
            attempt: Int,
            loader: RemoteConfigLoader,
            onError: (Throwable) -> Unit,
            onResponse: (RemoteConfig) -> Unit,
            error: Throwable
        ) {
            // The attempt count starts at 0. Retries are scheduled while it is below retryCount.
            if (attempt < loader.retryCount) {
                // exponential backoff: backoffBase^(attempt + 1) seconds
                val backoffTime = (loader.backoffBase.pow(attempt + 1)) * 1000
                // The task runs on the timer's thread, so each retry request starts from there.
                loader.timer.schedule(object : TimerTask() {
                    override fun run() {
                        loader.fetchWithRetry(onResponse, onError, attempt + 1)
                    }
                }, backoffTime.toLong())
            } else {
                // Cancelling before reporting ends the timer thread once the fetch has failed for
                // good.
                loader.timer.cancel()
                onError(error)
            }
        }
    }
}
