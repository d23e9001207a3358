/*
 * Reports in-app message events through EventTracker and maps badge alignment to a screen side.
 * Each log function builds a JSON object that holds notificationId, adds the fields its event
 * needs and passes it to trackEventWithParams. A negative id skips the event, and a JSONException
 * is only logged. openDeepLink ties these together: it turns the campaign payload into extras,
 * records the click time, logs the click and then opens the link.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import android.os.Bundle
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.ui.BadgePosition
import com.minevel.common.MinevelLogger
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

object InAppTracker {

/**
 * Only "topRight" yields RIGHT; a null badge, "topLeft" and any other value fall back to LEFT.
 */
fun toPosition(badge: Badge?): BadgePosition =
        when {
            badge == null -> BadgePosition.LEFT
            badge.align == "topLeft" -> BadgePosition.LEFT
            badge.align == "topRight" -> BadgePosition.RIGHT
            else -> BadgePosition.LEFT
        }

fun logEvent(context: Context, event: String, notificationId: Long) {
    if (notificationId < 0) return

    try {
        val params = JSONObject()
        params.put("notificationId", notificationId)
        EventTracker.getInstance(context).trackEventWithParams(event, params)
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log JSONException")
    }
}

fun logToggled(context: Context, notificationId: Long, state: String) {
    if (notificationId < 0) return

    try {
        JSONObject().apply {
            put("notificationId", notificationId)
            put("state", state)
            EventTracker.getInstance(context).trackEventWithParams("qg_inapp_toggled", this)
        }
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log qg_inapp_toggled failed.")
    }
}

fun logClicked(context: Context, notificationId: Long, actionId: Int?, qgTag: String?) {
    if (notificationId < 0) return

    try {
        JSONObject().apply {
            put("notificationId", notificationId)
            // qgTag is left out when null or empty and actionId when null, so the click logged by
            // openDeepLink carries no actionId.
            if (!qgTag.isNullOrEmpty()) {
                put("qgTag", qgTag)
            }
            if (actionId != null) {
                put("actionId", actionId);
            }
            EventTracker.getInstance(context).trackEventWithParams("qg_inapp_clicked", this)
        }
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log qg_inapp_clicked failed.")
    }
}

fun logClosed(context: Context, notificationId: Long) {
    if (notificationId < 0) return

    try {
        JSONObject().apply {
            put("notificationId", notificationId)
            EventTracker.getInstance(context).trackEventWithParams("qg_inapp_closed", this)
        }
    } catch (e: JSONException) {
        MinevelLogger.Loggers.d(e, "Log qg_inapp_closed failed.")
    }
}

/**
 * True only when the campaign has a badge, killOnCollapse is set and that badge has asDeepLink.
 */
fun opensDeepLinkOnCollapse(campaign: InAppContent): Boolean {
    val killOnCollapse = campaign.killOnCollapse
    val badge = campaign.badge ?: return false

    return killOnCollapse && badge.asDeepLink
}

fun openDeepLink(context: Context, campaign: InAppContent) {
    // An empty deepLink returns before any click time is saved or any click is logged.
    if (campaign.deepLink.isEmpty()) return;

    val notificationId = campaign.notificationId
    val deepLink = campaign.deepLink
    val qgTag = campaign.qgTag
    val payload = campaign.qgPayload
    // The payload is copied into a plain map before it is turned into deep link extras
    val params: Bundle? = if (payload != null) {
        val map = HashMap<String, Any?>()
        payload.keys.forEach { key -> map[key] = payload[key] }
        // If the map cannot become a Bundle, the link still opens, with no extras.
        try {
            BundleUtil.mapToBundle(map)
        } catch (e: IllegalArgumentException) {
            MinevelLogger.Loggers.e(e, "Log displayDeepLink convertToBundle failed.")
            null
        }
    } else {
        null
    }

    BundleUtil.saveLastClickTime(context, notificationId);
    logClicked(context, notificationId, null, qgTag);
    BundleUtil.openDeepLink(context, deepLink, params);
}
}
