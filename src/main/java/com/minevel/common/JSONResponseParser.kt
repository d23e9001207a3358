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
            // The whole body is read, so JSON spread over several lines parses too.
            JSONObject(BufferedReader(InputStreamReader(inputStream)).readText())
        } catch (e: Exception) {
            // The cause is dropped; only this message reaches HTTPClient, which wraps it again.
            throw IOException("Response cannot be parsed to JSON")
        }
    }
}
