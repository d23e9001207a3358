/*
 * Runs blocking HttpURLConnection GET and POST requests on a coroutine dispatcher (IO by default)
 * and hands a 200 response body to the caller's ResponseParser. Each call opens its own
 * connection, applies the optional headers and fixed timeouts, and disconnects in finally after
 * parsing, so the parser must finish reading the stream before it returns.
 */
package com.minevel.common

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HTTPClient(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    suspend fun <T> get(url: URL, headers: Map<String, String>?, responseParser: ResponseParser<T>): T {
        return withContext(dispatcher) {
            var connection: HttpURLConnection? = null
            try {
                connection = url.openConnection() as HttpURLConnection
                headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                connection.requestMethod = "GET"
                connection.connectTimeout = CONN_TIMEOUT_MILLIS
                connection.readTimeout = READ_TIMEOUT_MILLIS
                connection.connect()
                // Only 200 counts as success; a 201 or 204 falls to the else branch and throws.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    responseParser.parse(connection.inputStream)
                } else {
                    throw IOException("RESTClient request error")
                }
            } catch (e: Exception) {
                throw IOException("HTTPClient request error", e)
            } finally {
                connection?.disconnect()
            }
        }
    }

    suspend fun <T> post(
        url: URL,
        headers: Map<String, String>?,
        request: JSONObject?,
        responseParser: ResponseParser<T>
    ): T {
        return withContext(dispatcher) {
            var connection: HttpURLConnection? = null
            try {
                connection = url.openConnection() as HttpURLConnection
                headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = CONN_TIMEOUT_MILLIS
                connection.readTimeout = READ_TIMEOUT_MILLIS
                // Writing the body opens the connection implicitly, so no connect() call is needed
                // here; a null request sends an empty body.
                connection.outputStream?.use { os ->
                    os.write(request?.toString().orEmpty().toByteArray(Charsets.UTF_8))
                }
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    responseParser.parse(connection.inputStream)
                } else {
                    throw IOException("HTTPClient request error")
                }
            } catch (e: Exception) {
                throw IOException("HTTPClient request error", e)
            } finally {
                connection?.disconnect()
            }
        }
    }

    companion object {
        /**
         * The read timeout bounds each wait for data, not the whole response.
         */
        private const val CONN_TIMEOUT_MILLIS = 10000 // 10 sec
        private const val READ_TIMEOUT_MILLIS = 30000 // 30 sec
    }
}
