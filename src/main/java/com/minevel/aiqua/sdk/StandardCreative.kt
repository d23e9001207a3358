/*
 * Reads a notification creative's fields once, when the object is built, from a JSON object. Each
 * field falls back to a fixed default when its key is missing. The whole JSON is logged at
 * construction. Because only jsonObject is in the primary constructor, the generated equality,
 * hashing and copy consider jsonObject alone and ignore the parsed fields.
 */
package com.minevel.aiqua.sdk

import com.minevel.common.MinevelLogger

import org.json.JSONObject

data class StandardCreative(val jsonObject: JSONObject) {
  /**
   * The only mutable field, so the channel can be reassigned after parsing.
   */
  var channelId: String = jsonObject.optString("channelId", "")
  val accentColor: String = jsonObject.optString("accentColor", "")
  val title: String = jsonObject.optString("title", "Empty title")
  val message: String = jsonObject.optString("message", "Empty message")
  val subText: String = jsonObject.optString("subText", "")
  val headsUp = jsonObject.optBoolean("headsUp", false)
  val bgColor: String = jsonObject.optString("bgColor", "")
  val textColor: String = jsonObject.optString("textColor", "")
  val imageUrl: String = jsonObject.optString("imageUrl", "")
  val q10CF = jsonObject.optBoolean("q10CF", false)
  /**
   * Uses a snake_case key, unlike its neighbours, and is the only flag here that defaults to true
   * except isCompatibleNetworkType.
   */
  val resizeImage = jsonObject.optBoolean("resize_image", true)
  val showTextOnly = jsonObject.optBoolean("showTextOnly", false)
  /**
   * -1 means the payload supplied no notification id.
   */
  val notificationId = jsonObject.optLong("notificationId", -1)
  val deepLink: String = jsonObject.optString("deepLink", "")
  /**
   * Null when "actions" is missing or is not a JSON array.
   */
  val actions = jsonObject.optJSONArray("actions")
  val poll = jsonObject.optBoolean("poll", false)
  val bigImageUrl: String = jsonObject.optString("bigImageUrl", "")
  val isCompatibleNetworkType = jsonObject.optBoolean("isCompatibleNetworkType", true)
  val soundUrl: String = jsonObject.optString("soundUrl", "")
  /**
   * Null when "qgPayload" is missing or is not a JSON object.
   */
  val qgPayload = jsonObject.optJSONObject("qgPayload")

  val pileUp = jsonObject.optBoolean("pileUp", false)
  val bgColor2: String = jsonObject.optString("bgColor2", "")
  val bgGif: String = jsonObject.optString("bgGif", "")

  init {
    MinevelLogger.Loggers.d("jsonObject: %s", jsonObject)
  }
}
