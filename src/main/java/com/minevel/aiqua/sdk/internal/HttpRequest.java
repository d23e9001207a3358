/*
 * Sends one GET, or one POST of a JSON body, and wraps the outcome in an HttpResponse. Builder
 * methods set headers, timeouts, retries and an optional SSL socket factory before execute.
 * execute repeats executeOnce while the answer is a failure or a 5xx, up to the retry count. Each
 * attempt opens, sends, reads and disconnects on its own. Any throwable becomes code -1, and read
 * drains a stream as UTF-8 text.
 */
package com.minevel.aiqua.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * One HTTP request: a GET, or a POST of a JSON body. {@link #execute()} never throws: a failure
 * gives code -1 with the simple class name of its cause as text.
 */
public final class HttpRequest {
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final String url;
    private final JSONObject body;
    /**
     * Headers are sent in the order set, and setting a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int retries;
    private int connectTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private int readTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private SSLSocketFactory sslSocketFactory;

    private HttpRequest(String url, JSONObject body) {
        this.url = url;
        this.body = body;
    }

    public static HttpRequest create(String url) {
        return new HttpRequest(url, null);
    }

    public static HttpRequest create(String url, JSONObject body) {
        return new HttpRequest(url, body);
    }

    public HttpRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** How many more times a transport failure or a 5xx answer is tried again. */
    public HttpRequest retries(int retries) {
        this.retries = retries;
        return this;
    }

    /** In seconds. */
    public HttpRequest setConnectTimeout(int seconds) {
        connectTimeoutSeconds = seconds;
        return this;
    }

    /** In seconds. */
    public HttpRequest setReadTimeout(int seconds) {
        readTimeoutSeconds = seconds;
        return this;
    }

    public HttpRequest setSslSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
        return this;
    }

    public HttpResponse execute() {
        HttpResponse response = executeOnce();
        // With retries 2 and answers -1, 503, 200, three attempts are made and 200 is returned.
        // Failures carry -1, below 500, so isError is checked as well. With retries 0 there is one
        // attempt.
        for (int i = 0; i < retries && (response.isError() || response.getStatusCode() >= 500); i++) {
            response = executeOnce();
        }
        return response;
    }

    private HttpResponse executeOnce() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            // The settings are in seconds, while the connection takes milliseconds.
            connection.setConnectTimeout(connectTimeoutSeconds * 1000);
            connection.setReadTimeout(readTimeoutSeconds * 1000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A request with a body becomes a POST; without one the connection keeps its default,
            // GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // From 400 upward the body is in the error stream, which may be null; that case gives
            // an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, in == null ? "" : read(in));
        } catch (Throwable e) {
            Throwable cause = e;
            // A certificate failure comes wrapped in the handshake exception: its deepest cause is named.
            while (cause.getCause() != null && e instanceof javax.net.ssl.SSLHandshakeException) {
                cause = cause.getCause();
            }
            return new HttpResponse(-1, failureName(cause));
        } finally {
            // Each attempt disconnects, so a retry opens a new connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The cause's simple name; other I/O failures (a refused connection, a timeout) as IOException. */
    private static String failureName(Throwable cause) {
        // A SocketTimeoutException or ConnectException is named "IOException", while
        // MalformedURLException and non-I/O causes keep their own names.
        if (cause instanceof java.io.IOException
                && !(cause instanceof java.net.MalformedURLException)) {
            return java.io.IOException.class.getSimpleName();
        }
        return cause.getClass().getSimpleName();
    }

    public static String read(InputStream in) throws java.io.IOException {
        // The stream is closed after reading, including on a read error.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
