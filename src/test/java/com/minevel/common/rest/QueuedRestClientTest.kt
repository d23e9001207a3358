/*
 * Runs each client against a local HttpServer whose /echo handler records every request as method,
 * X-Key header and body, and answers with a JSON object holding the method. failuresLeft sets how
 * many of the next answers are 503 before they turn into 200. The tests cover the callback-based
 * QueuedRestClient, the suspending HTTPClient with JSONResponseParser, and HttpRequest with its
 * retry count.
 */
package com.minevel.common.rest

import com.minevel.aiqua.sdk.internal.HttpRequest
import com.minevel.common.HTTPClient
import com.minevel.common.JSONResponseParser
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueuedRestClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val failuresLeft = AtomicInteger()
    private val received = mutableListOf<String>()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which base then takes from the server's
        // address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // The handler runs on a server thread while the test reads received, so additions are
            // synchronized.
            synchronized(received) {
                received += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Key")} $body"
            }
            val answer = JSONObject().put("method", exchange.requestMethod).toString().toByteArray()
            // getAndDecrement tests the old value: with failuresLeft at 2 the first two requests
            // see 2 and 1 and get 503, the third sees 0 and gets 200, and later negative values
            // also give 200.
            val code = if (failuresLeft.getAndDecrement() > 0) 503 else 200
            exchange.sendResponseHeaders(code, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Each call uses a new QueuedRestClient; success and failure complete the same future, so the
     * result is either the parsed JSONObject or the Throwable, waited for at most 20 s.
     */
    private fun call(block: (RestClient, (JSONObject?) -> Unit, (Throwable) -> Unit) -> Unit): Any? {
        val result = CompletableFuture<Any?>()
        block(QueuedRestClient(), { result.complete(it) }, { result.complete(it) })
        return result.get(20, TimeUnit.SECONDS)
    }

    @Test
    fun getAndPostReachTheServerWithHeadersAndBody() {
        val got = call { client, ok, err -> client.get("$base/echo", mapOf("X-Key" to "k1"), ok, err) }
        val posted = call { client, ok, err -> client.post("$base/echo", null, JSONObject().put("a", 1), ok, err) }

        assertEquals("GET", (got as JSONObject).getString("method"))
        assertEquals("POST", (posted as JSONObject).getString("method"))
        // GET has no body, which leaves a trailing space, and POST with null headers sends no
        // X-Key, recorded as null.
        assertEquals(listOf("GET k1 ", "POST null {\"a\":1}"), received)
    }

    @Test
    fun httpClientPostsAnEmptyBodyAndParsesJsonOverSeveralLines() {
        // A null body still makes a POST, with an empty body.
        val posted = runBlocking { HTTPClient().post(URL("$base/echo"), null, null, JSONResponseParser()) }
        assertEquals("POST", posted.getString("method"))
        assertEquals(listOf("POST null "), received)
        // JSON spread over several lines is parsed as one object.
        assertEquals(1, JSONResponseParser().parse("{\n  \"a\": 1\n}".byteInputStream()).getInt("a"))
    }

    @Test
    fun serverErrorsAreRetriedThenReportedWithTheirStatus() {
        failuresLeft.set(2)
        // Two 503 answers and then a 200 within three retries: the final status is 200 and the
        // server saw three requests.
        val retried = HttpRequest.create("$base/echo").retries(3).execute()
        assertEquals(200, retried.statusCode)
        assertEquals(3, received.size)

        // Only one 503 this time, yet the error callback gets it, so this client reports the
        // status instead of trying again; the message starts with the code.
        failuresLeft.set(1)
        val error = call { client, ok, err -> client.get("$base/echo", null, ok, err) }
        assertTrue(error is RestClient.HttpStatusException)
        assertTrue((error as Exception).message!!.startsWith("503 "))
    }

    @Test
    fun refusedConnectionIsReportedAsIOException() {
        // Binding and closing a socket leaves a port with nothing listening, so connecting to it
        // is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val response = HttpRequest.create("http://127.0.0.1:$port/").execute()
        assertTrue(response.isError)
        // HttpRequest reports the refusal as an error response whose body is "IOException" rather
        // than throwing.
        assertEquals("IOException", response.body)

        // QueuedRestClient instead hands an IOException to the error callback.
        val error = call { client, ok, err -> client.get("http://127.0.0.1:$port/", null, ok, err) }
        assertTrue(error is IOException)
    }
}
