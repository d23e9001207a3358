/*
 * Holds one circular geofence (id, name, center latitude and longitude, integer radius) and
 * converts it to and from a JSONObject under the keys id, name, latitude, longitude and radius.
 * The private constructor leaves fromJson as the only way to build one outside the class, and
 * toJson writes the same keys, so an object round-trips through JSON. Equality and hashing cover
 * all five fields.
 */
package com.minevel.aiqua.geofence.model

import org.json.JSONObject

class CircularGeofence private constructor(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int
) {

    companion object {
        /**
         * Each getter throws JSONException when its key is missing or not convertible, so partial
         * input fails instead of taking defaults.
         */
        fun fromJson(jsonObject: JSONObject): CircularGeofence {
            val id = jsonObject.getInt("id")
            val name = jsonObject.getString("name")
            val latitude = jsonObject.getDouble("latitude")
            val longitude = jsonObject.getDouble("longitude")
            val radius = jsonObject.getInt("radius")

            return CircularGeofence(id, name, latitude, longitude, radius)
        }
    }

    fun toJson() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("latitude", latitude)
        put("longitude", longitude)
        put("radius", radius)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CircularGeofence) return false

        if (id != other.id) return false
        if (name != other.name) return false
        // compareTo keeps equals consistent with Double.hashCode: NaN equals NaN, while 0.0 and
        // -0.0 differ.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (radius != other.radius) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + radius.hashCode()
        return result
    }

    override fun toString(): String {
        return "CircularGeofence(id=$id, name=$name, latitude=$latitude, longitude=$longitude, radius=$radius)"
    }
}
