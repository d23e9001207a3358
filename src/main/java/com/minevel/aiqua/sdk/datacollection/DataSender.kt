/*
 * Uploads a collected payload as a JSON POST to an endpoint built from the stored base URL and app
 * id. The request headers carry the package name and the value BundleUtil.hashWithAppSecret gives
 * for the app id. A request counts as successful only when the response body has "success" set to
 * true. Every failure path adds one to the error count in EndpointRepository and reports through
 * the error callback.
 */
package com.minevel.aiqua.sdk.datacollection

import android.content.Context
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.rest.RestClient
import org.json.JSONException
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL

class DataSender(private val context: Context, private val restClient: RestClient) {
    sealed class SendError : java.lang.Exception() {
        object MalformedUrl : SendError()
        object RequestFailed : SendError()
    }

    private val preferenceRepository = EndpointRepository(context)

    private fun getAppId(): String {
        return preferenceRepository.getAppId()
    }

    fun setErrorCount(newCount: Long) {
        preferenceRepository.setErrors(newCount)
    }

    fun getErrorCount(): Long {
        return preferenceRepository.getErrors()
    }

    /**
     * This returns an empty string when no endpoint or app id is stored; otherwise, a base E and
     * app id A give E/A/data/.
     */
    fun getServerUrl(): String {
        val url = preferenceRepository.getDbackEndpoint() ?: return ""
        return if (getAppId() != "") "${url}/${getAppId()}/data/" else ""
    }

    fun sendData(data: JSONObject, response: (Boolean) -> Unit, error: (Throwable) -> Unit) {
        try {
            // An empty string has no protocol, so URL throws MalformedURLException and the log
            // reads "Empty URL".
            URL(getServerUrl())
        } catch (e: MalformedURLException) {
            val reason = if (getServerUrl().isEmpty()) "Empty URL" else "Invalid URL"
            MinevelLogger.e(reason)
            setErrorCount(getErrorCount() + 1)
            error(SendError.MalformedUrl)
            return
        }

        val headers = mapOf(
            "Content-Type" to "application/json",
            "appSecret" to BundleUtil.hashWithAppSecret(getAppId()),
            "algorithm" to "SHA256",
            "Package-Name" to context.packageName
        )
        restClient.post(
            getServerUrl(),
            headers,
            data,
            {
                var success = true
                if (it == null) {
                    MinevelLogger.e("Null response")
                    success = false
                } else {
                    try {
                        // getBoolean throws JSONException when "success" is missing or cannot be
                        // read as a boolean, and that case is treated as a failure.
                        val done = it.getBoolean("success")
                        if (!done) {
                            MinevelLogger.e("Invalid response")
                            success = false
                        }
                    } catch (e: JSONException) {
                        MinevelLogger.e("Invalid response")
                        success = false
                    }
                }
                if (success) {
                    response(true)
                } else {
                    // Null bodies, false values and unreadable success values all end here with
                    // RequestFailed.
                    setErrorCount(getErrorCount() + 1)
                    error(SendError.RequestFailed)
                }
            },
            {
                MinevelLogger.w(it, "Failed to send data to server")
                setErrorCount(getErrorCount() + 1)
                error(it)
            },
            connectTimeout = 30,
            readTimeout = 30
        )
    }
}
