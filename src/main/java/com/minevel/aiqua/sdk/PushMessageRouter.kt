/*
 * Routes incoming push data to one of two paths. Data arrives either as a string map from native
 * messaging or as a JSON string from a hybrid layer. A silent push passes its "events" string to
 * the injected SilentPushHandler, which by default is the JobScheduler-backed one. A normal push
 * is queued to NotificationJobIntentService with action "QG" and the payload in a "message" extra.
 * The canHandle methods run the same checks in the same order as the handle methods, but start
 * nothing.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.minevel.common.MinevelLogger

import org.json.JSONException
import org.json.JSONObject

class PushMessageRouter @JvmOverloads constructor(
    private val context: Context,
    private val silentPushHandler: SilentPushHandler = JobSchedulerSilentPushHandler(context)
) {

  private fun startNormalPushService(data: String) {
    MinevelLogger.Loggers.d("Handle normal push data: $data")
    val extras = Bundle()
    extras.putString("message", data)
    val intent = Intent(context, NotificationJobIntentService::class.java)
    intent.action = "QG"
    intent.putExtras(extras)
    NotificationJobIntentService.enqueueWork(context, intent)
  }

  /**
   * The outer source and type must be missing or empty, because the "QG" marker is read from
   * inside the payload JSON; for example, a message of {"source":"QG"} with no outer fields
   * qualifies.
   */
  private fun isNormalPush(source: String?, type: String?, payload: String?): Boolean {
    return isQgNormalPushPayload(payload) &&
        source.isNullOrEmpty() &&
        type.isNullOrEmpty()
  }

  /**
   * A non-empty message rules out silent routing even when source is "minevel" and type is
   * "silent".
   */
  private fun isSilentPush(source: String?, type: String?, payload: String?): Boolean {
    return payload.isNullOrEmpty() &&
        source != null &&
        type != null &&
        source == "minevel" &&
        type == "silent"
  }

  private fun forwardSilentEvents(events: String?) {
    MinevelLogger.Loggers.d("Handle silent push events: $events")
    silentPushHandler.handleSilentPush(events)
  }

  /**
   * optString returns "" for a missing key, so a payload with source "QG" and no "type" still
   * counts as normal; input that is not JSON returns false.
   */
  private fun isQgNormalPushPayload(data: String?): Boolean {
    if (data.isNullOrEmpty()) {
      return false
    }
    return try {
      val dataJson = JSONObject(data)
      val source = dataJson.optString("source")
      val type = dataJson.optString("type")
      source == "QG" && type != "silent"
    } catch (e: JSONException) {
      MinevelLogger.Loggers.d("Failed to decode push message")
      false
    }
  }

  private fun parseJsonObject(pushData: String): JSONObject? {
    return try {
      JSONObject(pushData)
    } catch (e: JSONException) {
      MinevelLogger.Loggers.d("Remote message data from hybrid SDK is not a valid JSON")
      null
    }
  }

  /**
   * Returns true only when a service was started or events were forwarded; silent is checked
   * before normal.
   */
  fun handleNativeMessage(data: Map<String, String>): Boolean {
    MinevelLogger.Loggers.d("remote message data from native: $data")
    val source = data["source"]
    val type = data["type"]
    val message = data["message"]
    if (isSilentPush(source, type, message)) {
      forwardSilentEvents(data["events"])
      return true
    }
    // The null check narrows message to a non-null String for startNormalPushService.
    if (message != null && isNormalPush(source, type, message)) {
      startNormalPushService(message)
      return true
    }
    return false
  }

  /**
   * Missing fields become "" through optString, so an absent message still passes the silent check
   * and an absent source or type passes the outer test in isNormalPush.
   */
  fun handleHybridMessage(data: String): Boolean {
    val jsonObject = parseJsonObject(data) ?: return false

    val source = jsonObject.optString("source")
    val type = jsonObject.optString("type")
    val events = jsonObject.optString("events")
    val message: String = jsonObject.optString("message")

    return when {
      isSilentPush(source, type, message) -> {
        forwardSilentEvents(events)
        true
      }
      // The whole hybrid string can itself be the QG payload, e.g. {"source":"QG","type":"x"}; in
      // that case the entire string is forwarded rather than a nested message.
      isQgNormalPushPayload(data) -> {
        startNormalPushService(data)
        true
      }
      isNormalPush(source, type, message) -> {
        startNormalPushService(message)
        true
      }
      else -> false
    }
  }

  fun canHandleNativeMessage(data: Map<String, String>): Boolean {
    return isSilentPush(data["source"], data["type"], data["message"]) ||
        isNormalPush(data["source"], data["type"], data["message"])
  }

  fun canHandleHybridMessage(data: String): Boolean {
    val jsonObject = parseJsonObject(data) ?: return false
    val source = jsonObject.optString("source")
    val type = jsonObject.optString("type")
    val message: String = jsonObject.optString("message")

    return when {
      isSilentPush(source, type, message) -> true
      isQgNormalPushPayload(data) -> true
      isNormalPush(source, type, message) -> true
      else -> false
    }
  }
}
