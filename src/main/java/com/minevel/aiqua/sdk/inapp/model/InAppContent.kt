/*
 * Holds one in-app message's settings and display state, and converts it to and from a JSONObject
 * whose keys match the field names. fromJson fills each missing key with a default, and builds
 * each nested object through its own parser only when that key holds a JSON object. toJson writes
 * every field back under the same key, so clone can copy by serializing and parsing again. The var
 * fields and the mutable displayHistory list can be changed after parsing, and later toJson or
 * clone calls carry those changes.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.common.json.toLongList
import com.minevel.common.json.toMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come from fromJson, and clone also goes through
 * fromJson.
 */
@Suppress("MemberVisibilityCanBePrivate")
data class InAppContent private constructor(
    val notificationId: Long,
    val startTime: Long,
    val endTime: Long,
    val messageNo: Long,
    val showOnce: Boolean,
    val showOverlay: Boolean,
    var shown: Boolean,
    var expanded: Boolean,
    var closePermanent: Boolean,
    val badgeCloseButton: Boolean,
    var killOnCollapse: Boolean,
    var sendReceipt: Boolean,
    var killOnDeepLinkClick: Boolean,
    val creativeCloseButton: Boolean,
    val maxNumTimesToShow: Int,
    val cycle: Int,
    val msgInterval: Int,
    val frequency: Int,
    val type: Int,
    var margin: Float,
    val delayTime: Int,
    var deepLink: String,
    val qgTag: String,
    val icon: String,
    val text: String,
    val gravity: String,
    val variantName: String,
    val htmlCreative: String,
    val image: String,
    val title: String,
    val qgPayload: Map<String, Any?>?,
    val displayHistory: MutableList<Long>,
    val whenCond: WhenCondition,
    val fbCreative: FBCreative?,
    val preconditions: Precondition?,
    var badge: Badge?,
    var creativeStudio: CreativeStudio?,
) : Cloneable {

    /**
     * Writes all 37 fields. A null nested value is passed to put, which removes that key, so
     * fromJson later reads the missing key back as null.
     */
    fun toJson() = JSONObject().apply {
        put("notificationId", notificationId)
        put("startTime", startTime)
        put("endTime", endTime)
        put("messageNo", messageNo)
        put("showOnce", showOnce)
        put("showOverlay", showOverlay)
        put("shown", shown)
        put("expanded", expanded)
        put("closePermanent", closePermanent)
        put("badgeCloseButton", badgeCloseButton)
        put("killOnCollapse", killOnCollapse)
        put("sendReceipt", sendReceipt)
        put("killOnDeepLinkClick", killOnDeepLinkClick)
        put("creativeCloseButton", creativeCloseButton)
        put("maxNumTimesToShow", maxNumTimesToShow)
        put("cycle", cycle)
        put("msgInterval", msgInterval)
        put("frequency", frequency)
        put("type", type)
        put("delayTime", delayTime)
        // Stored as a Float; fromJson reads it with optDouble and narrows it back, so a value such
        // as 1.5f survives the clone round trip unchanged.
        put("margin", margin)
        put("deepLink", deepLink)
        put("qgTag", qgTag)
        put("icon", icon)
        put("text", text)
        put("gravity", gravity)
        put("variantName", variantName)
        put("htmlCreative", htmlCreative)
        put("image", image)
        put("title", title)
        // The map is wrapped in a JSONObject only when present; fromJson turns it back into a map
        // with toMap.
        put("qgPayload", qgPayload?.let { JSONObject(qgPayload) })
        // fromJson reads this array back with toLongList into a mutable list, and uses an empty
        // list when the key is absent.
        put("displayHistory", JSONArray(displayHistory.map { it }))
        put("whenCond", whenCond.toJson())
        put("fbCreative", fbCreative?.toJson())
        put("preconditions", preconditions?.toJson())
        put("badge", badge?.toJson())
        put("creativeStudio", creativeStudio?.toJson())
    }

    // Deep copy through a JSON round trip
    public override fun clone(): InAppContent =
        fromJson(toJson())

    /**
     * fromJson never leaves whenCond null: a missing or non-object "whenCond" is parsed from an
     * empty JSONObject instead, giving an empty event name, an empty operator and no conditions.
     */
    companion object {
        // Defaults for missing keys: notificationId, maxNumTimesToShow and type become -1,
        // showOverlay and sendReceipt become true, other booleans false, other numbers 0, and
        // strings empty. For example, {"notificationId":7} gives messageNo 0, showOverlay true,
        // deepLink "" and null badge, fbCreative, preconditions and creativeStudio.
        @JvmStatic
        fun fromJson(jsonObject: JSONObject) = InAppContent(
            notificationId = jsonObject.optLong("notificationId", -1L),
            startTime = jsonObject.optLong("startTime", 0L),
            endTime = jsonObject.optLong("endTime", 0L),
            messageNo = jsonObject.optLong("messageNo", 0L),
            showOnce = jsonObject.optBoolean("showOnce", false),
            showOverlay = jsonObject.optBoolean("showOverlay", true),
            shown = jsonObject.optBoolean("shown", false),
            expanded = jsonObject.optBoolean("expanded", false),
            closePermanent = jsonObject.optBoolean("closePermanent", false),
            badgeCloseButton = jsonObject.optBoolean("badgeCloseButton", false),
            killOnCollapse = jsonObject.optBoolean("killOnCollapse", false),
            sendReceipt = jsonObject.optBoolean("sendReceipt", true),
            killOnDeepLinkClick = jsonObject.optBoolean("killOnDeepLinkClick", false),
            creativeCloseButton = jsonObject.optBoolean("creativeCloseButton", false),
            maxNumTimesToShow = jsonObject.optInt("maxNumTimesToShow", -1),
            cycle = jsonObject.optInt("cycle", 0),
            msgInterval = jsonObject.optInt("msgInterval", 0),
            frequency = jsonObject.optInt("frequency", 0),
            type = jsonObject.optInt("type", -1),
            delayTime = jsonObject.optInt("delayTime", 0),
            margin = jsonObject.optDouble("margin", 0.0).toFloat(),
            deepLink = jsonObject.optString("deepLink", ""),
            qgTag = jsonObject.optString("qgTag", ""),
            icon = jsonObject.optString("icon", ""),
            text = jsonObject.optString("text", ""),
            gravity = jsonObject.optString("gravity", ""),
            variantName = jsonObject.optString("variantName", ""),
            htmlCreative = jsonObject.optString("htmlCreative", ""),
            image = jsonObject.optString("image", ""),
            title = jsonObject.optString("title", ""),
            qgPayload = jsonObject.optJSONObject("qgPayload")?.toMap(),
            displayHistory = (jsonObject.optJSONArray("displayHistory")?.toLongList() as MutableList<Long>?)
                ?: mutableListOf(),
            whenCond = jsonObject.optJSONObject("whenCond")?.let(WhenCondition::fromJson) ?: WhenCondition.fromJson(
                JSONObject()
            ),
            fbCreative = jsonObject.optJSONObject("fbCreative")?.let(FBCreative.Companion::parse),
            preconditions = jsonObject.optJSONObject("preconditions")?.let(Precondition.Companion::fromJson),
            badge = jsonObject.optJSONObject("badge")?.let(Badge.Companion::parse),
            creativeStudio = jsonObject.optJSONObject("creativeStudio")?.let(CreativeStudio.Companion::parse)
        )
    }
}
