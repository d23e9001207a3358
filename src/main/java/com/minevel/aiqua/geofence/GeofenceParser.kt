/*
 * Turns a server JSON config into CircularGeofence models and maps Play services geofence status
 * codes to readable names. GeofenceManager uses these names in logs and failure events. Parsing
 * reads the "geofences" array inside the "geofencing" object and skips entries that fail.
 */
package com.minevel.aiqua.geofence

import com.minevel.aiqua.geofence.model.CircularGeofence
import com.minevel.common.MinevelLogger
import com.google.android.gms.location.GeofenceStatusCodes
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GeofenceParser {

    fun errorCodeToString(errorCode: Int): String {
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
            GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
            GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> "GEOFENCE_REQUEST_TOO_FREQUENT"
            else -> "GEOFENCE_UNKNOWN_ERROR"
        }
    }

    fun parseGeofences(jsonObject: JSONObject): List<CircularGeofence>? {

        // Null is returned only when "geofencing" is absent. A missing array yields an empty list,
        // so {"geofencing":{}} makes the manager remove all geofences and register none.
        val geofencingJson = jsonObject.optJSONObject("geofencing") ?: return null

        val jsonArray = geofencingJson
            .optJSONArray("geofences") ?: JSONArray()
        val geofences = mutableListOf<CircularGeofence>()

        for (i in 0 until jsonArray.length()) {
            // An entry that is not an object, or one for which fromJson throws a JSONException, is
            // logged and skipped. For example, [obj, 5, obj] yields two geofences.
            try {
                val geofenceJson = jsonArray.getJSONObject(i)
                geofences.add(CircularGeofence.fromJson(geofenceJson))
            } catch (e: JSONException) {
                MinevelLogger.e(
                    e,
                    "Failed to parse json to circular geofence: ${e.message}"
                )
            }
        }

        return geofences
    }
}
