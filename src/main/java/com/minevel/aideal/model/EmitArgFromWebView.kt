/*
 * Turns a JSON message from a web view into an optional id, a required event name and a data
 * payload. The private constructor leaves fromString as the only builder, and fromString passes
 * the data text through parseJSON.
 */
package com.minevel.aideal.model

import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EmitArgFromWebView private constructor(
  val id: String? = null,
  val event: String,
  val data: Any? = null
) {

  companion object {
    // Tries a JSON object first, then a JSON array, and falls back to the raw string.
    private fun parseJSON(json: String?): Any? {
      if (json == null || json.isEmpty()) {
        return null
      }
      return try {
        JSONObject(json)
      } catch (e: JSONException) {
        try {
          JSONArray(json)
        } catch (e: JSONException) {
          json
        }
      }
    }

    fun fromString(argString: String): EmitArgFromWebView? {
      return try {
        val argJSON = JSONObject(argString)
        val id: String? = argJSON.optString("id", null)
        // A missing event throws here, so the catch logs the message and returns null.
        val event: String = argJSON.getString("event")
        // A missing data key yields an empty string, which parseJSON turns into null.
        val data = parseJSON(argJSON.optString("data"))
        EmitArgFromWebView(id, event, data)
      } catch (e: Exception) {
        MinevelLogger.w("AiDeal", e.message)
        null
      }
    }
  }

}
