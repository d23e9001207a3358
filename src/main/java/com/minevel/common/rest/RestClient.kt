/*
 * Declares a callback-based client for JSON GET and POST calls, where a null timeout leaves the
 * implementation's default in place. HttpStatusException joins the code and status text into its
 * message, so (404, "missing") reads "404 missing".
 */
package com.minevel.common.rest

import org.json.JSONObject

interface RestClient {
    fun get(
        url: String,
        headers: Map<String, String>?,
        onResponse: (json: JSONObject?) -> Unit,
        onError: ((Throwable) -> Unit),
        connectTimeout: Int? = null,
        readTimeout: Int? = null,
    )

    fun post(
        url: String,
        headers: Map<String, String>?,
        body: JSONObject?,
        onResponse: (json: JSONObject?) -> Unit,
        onError: (Throwable) -> Unit,
        connectTimeout: Int? = null,
        readTimeout: Int? = null,
    )

    class UnknownResponseException(message: String) : Exception(message)

    class HttpStatusException(code: Int, status: String) : Exception("$code $status")
}
