package com.minevel.common

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

class JSONResponseParser : ResponseParser<JSONObject> {
    @Throws(IOException::class)
    override fun parse(inputStream: InputStream): JSONObject {
        return try {
            // Only the first line of the body is read, so a response must hold its JSON on one
            // line or parsing fails.
            JSONObject(BufferedReader(InputStreamReader(inputStream)).readLine())
        } catch (e: Exception) {
            // The cause is dropped; only this message reaches HTTPClient, which wraps it again.
            throw IOException("Response cannot be parsed to JSON")
        }
    }
}
